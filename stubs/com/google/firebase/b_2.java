// Stand-in for the event payload that tells a change of the data collection default.
package com.google.firebase;

public class b_2 {
    public final boolean a;

    public b_2(boolean enabled) {
        this.a = enabled;
    }
}
