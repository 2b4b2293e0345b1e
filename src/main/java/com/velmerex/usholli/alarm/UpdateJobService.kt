/*
 * Queues a background download of next year's schedule data. enqueue submits an empty intent under
 * job id 200, and onHandleWork passes UpdateSyncAction to receive the outcome.
 */
package com.velmerex.usholli.alarm

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import app.location.RemoteData

/**
 * JobIntentService untuk sinkronisasi data jadwal di background.
 */
class UpdateJobService : JobIntentService() {
    override fun onHandleWork(intent: Intent) {
        RemoteData.downloadNextYear(UpdateSyncAction)
    }

    companion object {
        fun enqueue(context: Context) {
            // Id 200 keeps this work separate from LocationJobService's id 100.
            JobIntentService.enqueueWork(
                context,
                UpdateJobService::class.java,
                200,
                Intent()
            )
        }
    }
}
