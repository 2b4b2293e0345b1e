/*
 * Callback for RemoteData.syncScheduleWithLocation: when the result asks for a refresh, it resets
 * alarms and then reloads the schedule; otherwise it does nothing.
 */
package com.velmerex.usholli.alarm

import app.period.City
import app.schedule.ScheduleRefresher
import app.core.context
import app.menu.AlarmScheduler

object LocationSyncAction : (City, Boolean) -> Unit {
    override fun invoke(city: City, isRefresh: Boolean) {
        onResult(city, isRefresh)
    }

    private fun onResult(defaultCity: City, isRefresh: Boolean) {
        // Alarms are reset before the refresh, the same order used by BootReceiver and
        // UpdateSyncAction.
        if (isRefresh) {
            // Inisialisasi ulang alarm
            AlarmScheduler.resetAlarms(context)

            // Muat ulang jadwal
            ScheduleRefresher.refresh()
        }
    }
}
