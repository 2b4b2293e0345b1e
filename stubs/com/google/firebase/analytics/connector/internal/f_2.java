// Stand-in for the connector that AnalyticsConnectorImpl registers for the "clx" origin: it keeps the
// measurement service and the listener.
package com.google.firebase.analytics.connector.internal;

import analytics.AnalyticsConnector;
import measurement.MeasurementApi;

public final class f_2 {
    public final MeasurementApi analytics;
    public final AnalyticsConnector.AnalyticsListener listener;

    public f_2(MeasurementApi analytics, AnalyticsConnector.AnalyticsListener listener) {
        this.analytics = analytics;
        this.listener = listener;
    }
}
