/*
 * Turns a DETECT_LOCATION broadcast into queued background work. createIntent builds the explicit
 * intent with that action, and onReceive forwards only that action to LocationJobService.
 */
package com.velmerex.usholli.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.velmerex.usholli.UsholliApplication

class LocationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        if (intent.action == "com.velmerex.usholli.action.DETECT_LOCATION") {
            // meluncurkan kerja latar belakang

            LocationJobService.enqueue(context)
        }
    }

    companion object {
        fun createIntent(context: Context?): Intent {
            // Falls back to the application context when the caller passes null, so callers
            // without a context can still build the intent.
            return Intent(
                context ?: UsholliApplication.app,
                LocationReceiver::class.java
            ).apply {
                action = "com.velmerex.usholli.action.DETECT_LOCATION"
            }
        }
    }
}
