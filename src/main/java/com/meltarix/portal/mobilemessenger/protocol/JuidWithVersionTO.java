/*
 * Pairs a fixed juid with a version that stays null until setVersion assigns it; the boxed Long
 * lets null mean no version.
 */
package com.meltarix.portal.mobilemessenger.protocol;

public class JuidWithVersionTO {
    private final String juid;
    private Long version;

    public JuidWithVersionTO(String juid) {
        this.juid = juid;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }

    public String getJuid() {
        return juid;
    }
}
