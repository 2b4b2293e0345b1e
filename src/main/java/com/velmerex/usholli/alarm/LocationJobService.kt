/*
 * Runs location-based schedule sync in the background. enqueue submits an empty intent under job
 * id 100, and onHandleWork passes LocationSyncAction as the callback for RemoteData's result.
 */
package com.velmerex.usholli.alarm

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import app.location.RemoteData

/**
 * JobIntentService untuk deteksi lokasi di background.
 */
class LocationJobService : JobIntentService() {
    override fun onHandleWork(intent: Intent) {
        RemoteData.syncScheduleWithLocation(LocationSyncAction)
    }

    companion object {
        fun enqueue(context: Context) {
            // JobIntentService needs one fixed job id per service class; this one uses 100 and
            // UpdateJobService uses 200.
            JobIntentService.enqueueWork(
                context,
                LocationJobService::class.java,
                100,
                Intent()
            )
        }
    }
}
