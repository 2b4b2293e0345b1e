/*
 * Turns scheduled alarm intents into prayer-time notifications. The companion builds ADZAN and
 * REMINDER intents that carry period, time and notification extras, and onReceive reads them back
 * under the same keys. When required strings are missing, onReceive substitutes fallbacks and
 * reports to Crashlytics. An ADZAN intent shows its notification unless it arrives 15 or more
 * minutes late. It then records a key in AppSettings, logs analytics, resets alarms and refreshes
 * the schedule. A REMINDER intent only shows a notification, and only before the period time.
 */
package com.velmerex.usholli.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.velmerex.usholli.UsholliApplication
import preferences.AppSettings
import app.schedule.ScheduleRefresher
import app.core.AnalyticsLogger
import app.core.buildScheduleKey
import app.core.getCurrentDay
import app.core.getCurrentHour
import app.core.getCurrentMinute
import app.core.getCurrentMonth
import app.core.getCurrentYear
import app.core.logInfo
import app.core.padTwoDigits
import app.menu.AlarmScheduler
import app.menu.LabeledItem

/**
 * Menerima sinyal alarm:
 * 1. Menampilkan notifikasi adzan
 * 2. Menampilkan notifikasi pengingat
 *
 */
class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        logInfo("NotificationReceiver triggered")

        // Agar dapat bekerja di perangkat yang masuk mode hibernasi
        val power =
            context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wakeLock =
            power.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "usholli:onreceivenotification"
            )
        // The partial wake lock keeps the CPU running while this method builds the notification
        // and resets alarms; the 60000 ms timeout releases it after one minute at most.
        wakeLock.acquire(60000)

        // Becomes false when any of the four required string extras is absent; each still gets a
        // fallback value, so processing continues.
        var isComplete = true

        val periodId = intent.getStringExtra("period_id") ?: run {
            isComplete = false
            "Usholli"
        }
        val periodName = intent.getStringExtra("period_name") ?: run {
            isComplete = false
            "Usholli"
        }

        val notifType = intent.getStringExtra("notif_type") ?: run {
            isComplete = false
            "default"
        }

        val notifLabel = intent.getStringExtra("notif_label") ?: run {
            isComplete = false
            "Bawaan Sistem"
        }

        // Null when the extra is absent, when adzanIntent was given null, and for every reminder
        // intent.
        val notifSoundUrl = intent.getStringExtra("notif_sound_url")
        // A missing hour or minute defaults to 0 without marking the intent incomplete, so it
        // reads as 00:00.
        val periodHour = intent.getIntExtra("period_hour", 0)
        val periodMinute = intent.getIntExtra("period_minute", 0)
        val periodStringTime = "${periodHour.padTwoDigits()}:${periodMinute.padTwoDigits()}"
        val canAdzan = intent.getBooleanExtra("can_adzan", false)

        // Reported as a non-fatal exception whose message holds the action and the values actually
        // used.
        if (!isComplete) {
            FirebaseCrashlytics.getInstance().recordException(
                IllegalArgumentException("${intent.action} $periodName $notifType $notifLabel $periodStringTime")
            )
        }

        logInfo("NotificationReceiver passed: ${intent.action} $periodName")

        // Any other action falls through, and nothing is shown.
        when (intent.action) {
            "com.velmerex.usholli.action.ADZAN" -> {
                // Beri toleransi 15 menit bila notifikasi berbunyi terlambat

                val notifTitle = "Waktunya ${if (canAdzan) "adzan " else ""}$periodName"
                val notifMessage = "Untuk wilayah ${AppSettings.city} dan sekitarnya"

                // Both sides are minutes since midnight and ignore the date. For a 12:00 period
                // the target is 720: firing at 12:10 gives 730 < 735 and shows, while firing at
                // 12:15 gives 735 and is skipped. An early alarm still shows.
                val now = getCurrentHour() * 60 + getCurrentMinute()
                val target = periodHour * 60 + periodMinute

                if (now < target + 15) {
                    AlarmScheduler.showNotification(
                        context,
                        LabeledItem(
                            title = notifTitle,
                            message = notifMessage,
                            type = notifType,
                            label = notifLabel,
                            soundUrl = notifSoundUrl
                        ),
                        periodId
                    )

                    logInfo("Notification shown: ${intent.action} $periodName")
                }

                // The key is built from the current clock rather than the period time, and it is
                // written even when a late notification was skipped.
                AppSettings.lastNotificationHash = (
                    buildScheduleKey(
                        periodId,
                        getCurrentYear(),
                        getCurrentMonth(),
                        getCurrentDay(),
                        getCurrentHour(),
                        getCurrentMinute()
                    )
                )

                AnalyticsLogger.logNotificationInvoked(periodName)
                // Every adzan alarm, whether shown or skipped, ends by resetting alarms and then
                // refreshing the schedule.
                AlarmScheduler.resetAlarms(context)
                ScheduleRefresher.refresh()
            }

            "com.velmerex.usholli.action.REMINDER" -> {
                // When absent, the title starts with 0.
                val reminderDistant = intent.getIntExtra("reminder_distant", 0)

                val notifTitle = "$reminderDistant menit lagi memasuki waktu $periodName"
                val notifMessage = "Untuk wilayah ${AppSettings.city} dan sekitarnya"

                val now = getCurrentHour() * 60 + getCurrentMinute()
                val target = periodHour * 60 + periodMinute

                // This branch has no tolerance: with a target of 720, a reminder at 710 shows, but
                // one at 720 or later is dropped. Unlike ADZAN, it neither stores a key nor resets
                // alarms.
                if (now < target) {
                    AlarmScheduler.showNotification(
                        context,
                        LabeledItem(
                            title = notifTitle,
                            message = notifMessage,
                            type = notifType,
                            label = notifLabel
                        ),
                        periodId
                    )

                    logInfo("Notification shown: ${intent.action} $periodName")
                }
            }
        }
    }

    companion object {
        /**
         * The keys written here must match the ones onReceive reads. Every string the ADZAN branch
         * needs comes from a non-null parameter, so these intents keep isComplete true.
         */
        fun adzanIntent(
            context: Context?,
            periodId: String,
            periodName: String,
            periodHour: Int,
            periodMinute: Int,
            notifType: String,
            notifLabel: String,
            notifSoundUrl: String?,
            canAdzan: Boolean
        ) =
            Intent(
                context ?: UsholliApplication.app,
                NotificationReceiver::class.java
            ).apply {
                action = "com.velmerex.usholli.action.ADZAN"
                putExtra("period_id", periodId)
                putExtra("period_name", periodName)
                putExtra("can_adzan", canAdzan)
                putExtra("period_hour", periodHour)
                putExtra("period_minute", periodMinute)
                putExtra("notif_type", notifType)
                putExtra("notif_label", notifLabel)
                // A null URL is stored as a null extra, which onReceive reads back as null.
                putExtra("notif_sound_url", notifSoundUrl)
            }

        fun reminderIntent(
            context: Context?,
            periodId: String,
            periodName: String,
            periodHour: Int,
            periodMinute: Int,
            reminderDistant: Int
        ) =
            Intent(
                context ?: UsholliApplication.app,
                NotificationReceiver::class.java
            ).apply {
                action = "com.velmerex.usholli.action.REMINDER"
                putExtra("period_id", periodId)
                putExtra("period_name", periodName)
                putExtra("period_hour", periodHour)
                putExtra("period_minute", periodMinute)
                // These fixed values equal onReceive's fallbacks, but because they are present,
                // isComplete stays true.
                putExtra("notif_type", "default")
                putExtra("notif_label", "Bawaan Sistem")
                putExtra("reminder_distant", reminderDistant)
            }
    }
}
