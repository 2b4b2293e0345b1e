/*
 * Process-wide connector that forwards events to a MeasurementApi delegate. getInstance builds the
 * single instance once, under double-checked locking on the class, and when app.t() is true it
 * subscribes to b_2 events that switch data collection on the delegate. registerListener stores a
 * wrapper object per accepted origin in a concurrent map and refuses an origin that is already
 * present. logEvent passes each event through three b_2 checks before it reaches the delegate.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.v2_2;
import com.google.firebase.analytics.connector.internal.f_2;
import com.google.firebase.e_2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import common.Checks;

import events.EventSubscriber;

import measurement.MeasurementApi;

public class AnalyticsConnectorImpl implements AnalyticsConnector {

    /**
     * volatile lets a thread that sees a non-null value without taking the lock also see the fully
     * built object, which the unlocked first check in getInstance relies on.
     */
    private static volatile AnalyticsConnector instance;

    final MeasurementApi delegate;

    /**
     * Maps an origin string to the wrapper built for it in registerListener; ConcurrentHashMap
     * allows lookups from many threads without external locking.
     */
    final Map listeners;

    AnalyticsConnectorImpl(MeasurementApi delegate) {
        Checks.checkNotNull(delegate);
        this.delegate = delegate;
        this.listeners = new ConcurrentHashMap();
    }

    /**
     * Every argument and the application context go through Checks.checkNotNull before any shared
     * state is read or written; later calls return the existing instance and ignore their
     * arguments.
     */
    public static AnalyticsConnector getInstance(e_2 app, Context context, EventSubscriber subscriber) {
        Checks.checkNotNull(app);
        Checks.checkNotNull(context);
        Checks.checkNotNull(subscriber);
        Checks.checkNotNull(context.getApplicationContext());
        if (instance == null)
            synchronized(AnalyticsConnectorImpl.class)
        {
            // Rechecked inside the lock so that a second thread, which passed the first check
            // before the instance existed, does not build another one.
            if (instance == null) {
                // Initial capacity 1. The Bundle stays empty unless app.t() is true.
                Bundle info = new Bundle(1);
                if (app.t())
                {
                    // Runnable::run delivers each event on the publishing thread. The handler
                    // takes the same class lock, so it waits for any construction still in
                    // progress, then reads the instance and passes the payload's field a to
                    // setDataCollectionEnabled.
                    subscriber.subscribe(com.google.firebase.b_2.class, Runnable::run, change -> {
                        boolean enabled = ((com.google.firebase.b_2)change.getPayload()).a;
                        synchronized(AnalyticsConnectorImpl.class) {
                            ((AnalyticsConnectorImpl) Checks.checkNotNull(AnalyticsConnectorImpl.instance)).delegate.setDataCollectionEnabled(enabled);
                        }
                    });
                    info.putBoolean("dataCollectionDefaultEnabled", app.s());
                }
                // The delegate comes from v2_2.s called with the context and the info Bundle; the
                // constructor stores it and starts an empty listener map.
                instance = new AnalyticsConnectorImpl(v2_2.s(context, null, null, null, info).p());
            }
        }
        return instance;
    }

    private final boolean isListenerRegistered(String origin) {
        // An empty origin is never reported as registered; otherwise the map must hold a non-null
        // value for it.
        return (!origin.isEmpty() && this.listeners.containsKey(origin) && this.listeners.get(origin) != null);
    }

    @Override
    public AnalyticsConnector.ListenerRegistration registerListener(String origin, AnalyticsConnector.AnalyticsListener listener) {
        Checks.checkNotNull(listener);
        // An origin rejected by b_2.d gets null, and nothing is stored.
        if (!com.google.firebase.analytics.connector.internal.b_2.d(origin))
            return null;
        if (isListenerRegistered(origin))
            return null;
        MeasurementApi analytics = this.delegate;
        Object analyticsConnector;
        // Only the origins "fiam" and "clx" get a wrapper around the delegate and the listener;
        // any other accepted origin falls through to null.
        if ("fiam".equals(origin)) {
            analyticsConnector = new com.google.firebase.analytics.connector.internal.d_2(analytics, listener);
        } else if ("clx".equals(origin)) {
            analyticsConnector = new f_2(analytics, listener);
        } else {
            analyticsConnector = null;
        }
        if (analyticsConnector != null) {
            this.listeners.put(origin, analyticsConnector);
            // The registration returned has no methods of its own; it only tells the caller that a
            // wrapper was stored.
            return new AnalyticsConnector.ListenerRegistration() {

            };
        }
        return null;
    }

    @Override
    public void logEvent(String origin, String name, Bundle bundle) {
        // A null bundle is replaced so that the checks and the delegate always receive a Bundle
        // object.
        if (bundle == null)
            bundle = new Bundle();
        if (!com.google.firebase.analytics.connector.internal.b_2.d(origin))
            return;
        if (!com.google.firebase.analytics.connector.internal.b_2.b(name, bundle))
            return;
        if (!com.google.firebase.analytics.connector.internal.b_2.a(origin, name, bundle))
            return;
        // When the origin is "clx" and the name is "_ae", "_r" is set to 1 in the bundle passed to
        // the delegate, and that is the caller's own Bundle whenever one was passed in.
        if ("clx".equals(origin) && "_ae".equals(name))
            bundle.putLong("_r", 1L);
        this.delegate.logEvent(origin, name, bundle);
    }
}
