package com.velmerex.usholli.alarm

import app.period.City
import e5.ScheduleRefresher
import app.core.getApp
import app.menu.AlarmScheduler

object LocationSyncAction : (City, Boolean) -> Unit {
    override fun invoke(city: City, isRefresh: Boolean) {
        onResult(city, isRefresh)
    }

    /**
     * The detected city is not used here; only the refresh flag decides whether alarms and the
     * schedule are rebuilt.
     */
    private fun onResult(defaultCity: City, isRefresh: Boolean) {
        if (isRefresh) {
            // Inisialisasi ulang alarm
            AlarmScheduler.resetAlarms(getApp())

            // Muat ulang jadwal
            ScheduleRefresher.refresh()
        }
    }
}
