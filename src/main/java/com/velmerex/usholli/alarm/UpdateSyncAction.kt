/*
 * Handles the result of RemoteData.downloadNextYear. A refresh result rebuilds alarms and then
 * reloads the schedule. Any other result shows a short toast telling the user to open the app and
 * sync.
 */
package com.velmerex.usholli.alarm

import app.schedule.ScheduleRefresher
import app.core.context
import app.core.showShortToast
import app.menu.AlarmScheduler

object UpdateSyncAction : (Boolean) -> Unit {
    override fun invoke(isRefresh: Boolean) {
        onResult(isRefresh)
    }

    private fun onResult(isRefresh: Boolean) {
        // True takes the same reset-then-refresh path as the boot and location handlers.
        if (isRefresh) {
            // Inisialisasi ulang alarm
            AlarmScheduler.resetAlarms(context)

            // Muat ulang jadwal
            ScheduleRefresher.refresh()
        } else {
            showShortToast(
                "Data jadwal perlu diperbarui, silakan buka Usholli untuk melakukan sinkronisasi jadwal"
            )
        }
    }
}
