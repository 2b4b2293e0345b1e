package measurement;

import android.os.Bundle;

/**
 * The measurement service that AnalyticsConnectorImpl hands checked events to.
 */
public interface MeasurementApi {
    void logEvent(String origin, String name, Bundle params);

    void setDataCollectionEnabled(boolean enabled);
}
