// Stand-in for the maker's clock helpers, which can't be had; only the member this library calls.
package org.jalrenor.common;

public final class ClockUtils {

    private ClockUtils() {
    }

    public static long epochMillis() {
        return System.currentTimeMillis();
    }
}
