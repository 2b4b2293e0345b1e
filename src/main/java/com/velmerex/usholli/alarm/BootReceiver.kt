/*
 * Whenever a broadcast reaches this receiver, it rebuilds alarms and then refreshes the schedule.
 */
package com.velmerex.usholli.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.schedule.ScheduleRefresher
import app.menu.AlarmScheduler

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The intent's action is not checked, so any broadcast delivered here runs both steps in
        // this order.
        AlarmScheduler.resetAlarms(context)
        ScheduleRefresher.refresh()
    }
}
