// Stand-in for the measurement service behind AnalyticsConnectorImpl: s(...) gives the one
// instance, p() its MeasurementApi, which keeps the events and the data collection flag it is given.
package com.google.android.gms.internal.measurement;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import measurement.MeasurementApi;

public class v2_2 implements MeasurementApi {

    private static v2_2 instance;

    public final List<String> events = new ArrayList<>();

    public final Bundle options;

    public Boolean dataCollectionEnabled;

    private v2_2(Bundle options) {
        this.options = options;
    }

    public static synchronized v2_2 s(Context context, String origin, String name, String appId, Bundle options) {
        if (instance == null) {
            instance = new v2_2(options);
        }
        return instance;
    }

    public MeasurementApi p() {
        return this;
    }

    @Override
    public synchronized void logEvent(String origin, String name, Bundle params) {
        events.add(origin + ":" + name + ":" + params);
    }

    @Override
    public synchronized void setDataCollectionEnabled(boolean enabled) {
        dataCollectionEnabled = enabled;
    }
}
