// Stand-in for the checks AnalyticsConnectorImpl makes before it passes an event on.
package com.google.firebase.analytics.connector.internal;

import android.os.Bundle;

public final class b_2 {

    /** An origin is accepted when it is a non-empty run of lowercase letters. */
    public static boolean d(String origin) {
        return origin != null && origin.matches("[a-z]+");
    }

    /** An event needs a name of 1 to 40 characters and a parameter bundle. */
    public static boolean b(String name, Bundle params) {
        return name != null && !name.isEmpty() && name.length() <= 40 && params != null;
    }

    /** Names that start with "_" are reserved: only the "clx" origin may log them. */
    public static boolean a(String origin, String name, Bundle params) {
        return !name.startsWith("_") || "clx".equals(origin);
    }
}
