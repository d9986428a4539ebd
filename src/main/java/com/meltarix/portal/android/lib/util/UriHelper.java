package com.meltarix.portal.android.lib.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves server references the way a browser resolves a relative link.
 */
public final class UriHelper {

    private UriHelper() {
    }

    /**
     * Resolves relative against basePath and returns the resulting path. The last segment of
     * basePath is replaced unless basePath ends with "/", "." and ".." segments are applied. An
     * absolute reference (with scheme or leading "/") gives its own path. Example: "a/b/c" and
     * "../d" give "a/d".
     */
    public static String mergeRelativePath(String basePath, String relative) {
        int scheme = relative.indexOf("://");
        if (scheme >= 0) {
            int pathStart = relative.indexOf('/', scheme + 3);
            return pathStart < 0 ? "/" : relative.substring(pathStart);
        }
        if (relative.startsWith("/")) {
            return relative;
        }
        List<String> segments = new ArrayList<>();
        String base = basePath == null ? "" : basePath;
        int lastSlash = base.lastIndexOf('/');
        if (lastSlash >= 0) {
            for (String s : base.substring(0, lastSlash).split("/", -1)) {
                segments.add(s);
            }
        }
        for (String s : relative.split("/", -1)) {
            if ("..".equals(s)) {
                if (!segments.isEmpty()) {
                    segments.remove(segments.size() - 1);
                }
            } else if (!".".equals(s)) {
                segments.add(s);
            }
        }
        return UiStringUtils.join(segments, "/");
    }
}
