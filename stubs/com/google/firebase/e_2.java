// Stand-in for the Firebase app object that AnalyticsConnectorImpl reads: whether the data
// collection default is set (t) and its value (s).
package com.google.firebase;

public class e_2 {
    private final boolean defaultSet;
    private final boolean defaultEnabled;

    public e_2(boolean defaultSet, boolean defaultEnabled) {
        this.defaultSet = defaultSet;
        this.defaultEnabled = defaultEnabled;
    }

    public boolean t() {
        return defaultSet;
    }

    public boolean s() {
        return defaultEnabled;
    }
}
