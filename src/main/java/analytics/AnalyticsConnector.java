/*
 * Contract for attaching an event listener under an origin string and logging named events with a
 * Bundle of parameters.
 */
package analytics;

import android.os.Bundle;

public interface AnalyticsConnector {

  interface ListenerRegistration {
  }

  interface AnalyticsListener {
    void onEvent(int id, Bundle extras);
  }

  ListenerRegistration registerListener(String origin, AnalyticsConnector.AnalyticsListener listener);

  void logEvent(String origin, String name, Bundle params);
}
