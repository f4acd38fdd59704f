// Stand-in for the maker's path helpers, which can't be had; only the member this library calls.
package org.jalrenor.client.util;

public final class PathUtils {

    private PathUtils() {
    }

    /**
     * @return the last segment of a '/'-separated path, or null for a null path
     */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
