// Stand-in for the deployment platform's Strings utility, which can't be had outside the platform.
package com.torrotro.deployit.booter.local.utils;

public final class Strings {
    private Strings() {
    }

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
