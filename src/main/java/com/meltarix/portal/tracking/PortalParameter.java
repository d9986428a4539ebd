/*
 * Maps a numeric portal id to a fixed portal parameter string, using the sub-site code as well for
 * ids 0, 5 and 6. Any other id falls back to the generic value.
 */
package com.meltarix.portal.tracking;

public class PortalParameter {
    private static final String GMXDE = "m-gmxde";
    private static final String MAILCOM = "m-mailcom";
    private static final String GMXCH = "m-gmxch";
    private static final String WEBDE = "m-webde";
    private static final String GMXAT = "m-gmxat";
    private static final String ONEANDONE = "m-1und1";
    private static final String GENERIC = "m-generic";

    private PortalParameter() {
    }

    public static String getPortalParameter(int portalId, String subSite) {
        String portal;
        if (1 == portalId) {
            portal = WEBDE;
        } else if (0 == portalId || 6 == portalId || 5 == portalId) {
            // subSite must be non-null here, because a switch on a null String throws
            // NullPointerException. Other ids never read it. Example: (6, "ch") gives "m-gmxch",
            // and (0, "de") falls to the default "m-gmxde".
            switch (subSite) {
                case "at":
                    portal = GMXAT;
                    break;
                case "ch":
                    portal = GMXCH;
                    break;
                default:
                    portal = GMXDE;
            }
        } else if (2 == portalId) {
            portal = MAILCOM;
        } else if (3 == portalId) {
            portal = ONEANDONE;
        } else {
            portal = GENERIC;
        }
        return portal;
    }
}
