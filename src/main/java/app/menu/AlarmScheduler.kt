/*
 * Schedules the next prayer alarm, an optional early reminder and a location-detection alarm, and
 * builds the prayer notification when an alarm fires. resetAlarms runs on a database background
 * thread. It drops expired schedule rows, loads today's and tomorrow's times and picks the first
 * shown period still ahead. It then sets broadcasts to NotificationReceiver and LocationReceiver
 * through the private alarm helpers, all using request code 0 with FLAG_UPDATE_CURRENT.
 * showNotification turns a LabeledItem into a channel and a notification posted under id 1, the
 * same id cancelAllNotifications removes.
 */
package app.menu

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.AlarmManagerCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import androidx.core.content.ContextCompat
import app.core.context
import app.core.getCurrentHour
import app.core.getCurrentMinute
import app.core.logInfo
import app.core.runOnMainThread
import app.core.runInDatabaseBackground
import app.period.PrayerPeriod
import app.period.ShubuhPeriod
import app.period.getListOfPeriod
import app.prayer.Setting
import app.prayer.ScheduleLoader
import preferences.AppSettings
import com.velmerex.usholli.R
import com.velmerex.usholli.UsholliApplication
import com.velmerex.usholli.activity.MainActivity
import com.velmerex.usholli.alarm.BootReceiver
import com.velmerex.usholli.alarm.LocationReceiver
import com.velmerex.usholli.alarm.NotificationReceiver
import com.velmerex.usholli.alarm.UpdateJobService
import java.io.File
import java.util.Calendar
import java.util.Locale

object AlarmScheduler {

    /**
     * Removes an alarm set by setAlarm or setExactAlarm. The rebuilt PendingIntent matches the
     * scheduled one when action, component and data agree, because extras are not compared, so an
     * intent carrying only the action is enough.
     */
    private fun cancelPendingAlarm(intent: Intent) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        // FLAG_IMMUTABLE exists only from API 23, so older versions add no extra flag.
        val add1 =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        val pi = PendingIntent.getBroadcast(
            context, 0, intent, add1 or PendingIntent.FLAG_UPDATE_CURRENT
        )
        am.cancel(pi)
    }

    /**
     * Turns on the BootReceiver component so the system may deliver broadcasts to it;
     * DONT_KILL_APP keeps the process running while the state changes.
     */
    private fun enableBootReceiver() {
        val receiver = ComponentName(context, BootReceiver::class.java)
        context.packageManager.setComponentEnabledSetting(
            receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP
        )
    }

    /**
     * Takes an absolute wall-clock time in milliseconds, not a delay.
     */
    private fun setAlarm(triggerAtMillis: Long, intent: Intent) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val add1 =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        val pi = PendingIntent.getBroadcast(
            context, 0, intent, add1 or PendingIntent.FLAG_UPDATE_CURRENT
        )

        // With alarmMode the alarm is registered as an alarm clock, and the same PendingIntent
        // doubles as the show intent. Otherwise it is an exact alarm of type 0 (RTC_WAKEUP) that
        // may fire in idle mode.
        if (AppSettings.alarmMode) {
            AlarmManagerCompat.setAlarmClock(am, triggerAtMillis, pi, pi)
            logInfo("Alarm method: setAlarmClock")
        } else {
            AlarmManagerCompat.setExactAndAllowWhileIdle(am, 0, triggerAtMillis, pi)
            logInfo("Alarm method: setExactAndAllowWhileIdle")
        }
    }

    /**
     * Sets a plain exact wake-up alarm with the same request code and flags as setAlarm;
     * resetAlarms uses it only for the location check.
     */
    private fun setExactAlarm(triggerAtMillis: Long, intent: Intent) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val add1 =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        val pi = PendingIntent.getBroadcast(
            context, 0, intent, add1 or PendingIntent.FLAG_UPDATE_CURRENT
        )

        AlarmManagerCompat.setExact(am, 0, triggerAtMillis, pi)
        logInfo("Alarm method: setExactAndAllowWhileIdle")
    }

    /**
     * Removes the single notification that showNotification posts under id 1.
     */
    fun cancelAllNotifications() {
        val nm = NotificationManagerCompat.from(context)
        nm.cancel(1)
    }

    /**
     * A null context falls back to the application object. A null onFallbackStart defaults to
     * enqueuing UpdateJobService, which runs when fewer than two schedule rows are loaded.
     */
    fun resetAlarms(
        context: Context?,
        showRemainingTime: (() -> Unit)? = null,
        onFallbackStart: (() -> Unit)? = null
    ) {
        val appContext = context ?: UsholliApplication.app
        val fallback = onFallbackStart ?: { UpdateJobService.enqueue(appContext) }

        enableBootReceiver()
        runInDatabaseBackground("reset_alarm") {
            AppSettings.getDatabase().prayerTimeDao().deleteExpired()

            val prayers = ScheduleLoader.loadTodayAndTomorrow(AppSettings.getDatabase().prayerTimeDao(), AppSettings.regionId)
            // Tomorrow's row is needed because the target may fall on tomorrow; with fewer rows
            // the fallback runs on the main thread and no alarm is changed.
            if (prayers.size < 2) {
                runOnMainThread(fallback)
                return@runInDatabaseBackground
            }

            // The remaining-time callback is posted to the main thread only once a usable schedule
            // exists.
            showRemainingTime?.run {
                runOnMainThread(this)
            }

            val todaySchedule = prayers[0]
            val tomorrowSchedule = prayers[1]
            val shownPeriods = getListOfPeriod().filter(PrayerPeriod::shown)
            // Times are compared as minutes since midnight. With a period at 12:05 and the clock
            // at 12:05, 725 < 725 fails, so a period counts as passed during its own minute and
            // the next one is chosen.
            val nextPeriod = shownPeriods.firstOrNull { todaySchedule.getPeriodTimes(it).let { t -> getCurrentHour() * 60 + getCurrentMinute() < t.first * 60 + t.second } }
            val targetPeriod = nextPeriod ?: shownPeriods[0]
            // no period left today: take the first one of tomorrow
            val useTomorrowSchedule = nextPeriod == null
            // These hour and minute values go into the intent and also anchor the reminder and
            // location times below.
            val periodTime = if (useTomorrowSchedule) tomorrowSchedule.getPeriodTimes(targetPeriod) else todaySchedule.getPeriodTimes(targetPeriod)
            val hour = periodTime.first
            val minute = periodTime.second

            // The trigger is today's or tomorrow's date with the period's hour and minute and zero
            // seconds. At 21:00 with the first shown period at 04:30, the alarm lands on 04:30 the
            // next day.
            val cal = Calendar.getInstance()
            cal.timeInMillis = System.currentTimeMillis()
            if (useTomorrowSchedule) cal.add(Calendar.DATE, 1)
            cal.set(Calendar.HOUR_OF_DAY, hour)
            cal.set(Calendar.MINUTE, minute)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)

            val period = targetPeriod
            // Only the first stored setting for the period is used, and each of its fields that is
            // null falls back to the period's own default.
            val customSetting = AppSettings.getDatabase().settingDao().getSetting(period.id).firstOrNull()

            val notifType = customSetting?.notifType ?: period.defaultNotifType
            val displayName = customSetting?.displayName ?: Setting.displayNameOf(period.defaultNotifType)
            val soundUri = customSetting?.notifUrl
            val offsetValue = customSetting?.prenotifDistant ?: period.defaultPrenotifDistant

            val intent = NotificationReceiver.adzanIntent(
                appContext,
                period.id,
                period.name,
                hour,
                minute,
                notifType,
                displayName,
                soundUri,
                period.canAdzan
            )
            setAlarm(cal.timeInMillis, intent)
            logInfo("Alarm set: ${intent.action} ${period.name}")

            if (offsetValue > 0) {
                // The offset is held in milliseconds and converted to whole minutes, so 600000
                // becomes 10, and anything under 60000 gives 0 minutes.
                val offsetMin = offsetValue.toInt() / 1000 / 60

                val preCal = Calendar.getInstance()
                preCal.timeInMillis = System.currentTimeMillis()
                if (useTomorrowSchedule) preCal.add(Calendar.DATE, 1)
                preCal.set(Calendar.HOUR_OF_DAY, hour)
                // A negative minute is not rejected: Calendar is lenient by default and rolls back
                // into the previous hour, so 04:05 with a 10-minute offset gives 03:55.
                preCal.set(Calendar.MINUTE, minute - offsetMin)
                preCal.set(Calendar.SECOND, 0)
                preCal.set(Calendar.MILLISECOND, 0)

                // With the prayer at 12:00 (720) and a 10-minute offset, a clock between 710 and
                // 720 inclusive sets no reminder, and any reminder alarm already set is left as it
                // is.
                val nowMinutes = getCurrentHour() * 60 + getCurrentMinute()
                val prayerMinutes = hour * 60 + minute

                // no reminder while already between the reminder time and the prayer time
                if (nowMinutes < prayerMinutes - offsetMin || nowMinutes > prayerMinutes) {
                    val intentBefore = NotificationReceiver.reminderIntent(
                        appContext,
                        period.id,
                        period.name,
                        hour,
                        minute,
                        offsetMin
                    )
                    setAlarm(preCal.timeInMillis, intentBefore)
                    logInfo("Alarm set: ${intentBefore.action} ${period.name}")
                }
            } else {
                // cancel reminder notification
                val intentReminder = Intent(appContext, NotificationReceiver::class.java).also {
                    it.action = "com.velmerex.usholli.action.REMINDER"
                }
                // A zero offset cancels the reminder, so reminders set by earlier runs stop.
                cancelPendingAlarm(intentReminder)
                logInfo("Alarm cancelled: ${intentReminder.action} ${period.name}")
            }

            // The location check is set 30 minutes before the prayer with setExactAlarm, so
            // alarmMode does not turn it into an alarm clock.
            if (AppSettings.autoDetectLocation) {
                val locCal = Calendar.getInstance()
                locCal.timeInMillis = System.currentTimeMillis()
                if (useTomorrowSchedule) locCal.add(Calendar.DATE, 1)
                locCal.set(Calendar.HOUR_OF_DAY, hour)
                locCal.set(Calendar.MINUTE, minute - 30)
                locCal.set(Calendar.SECOND, 0)
                locCal.set(Calendar.MILLISECOND, 0)

                val nowMinutes = getCurrentHour() * 60 + getCurrentMinute()
                val prayerMinutes = hour * 60 + minute

                // no detection while already within 30 minutes before the prayer time
                if (nowMinutes < prayerMinutes - 30 || nowMinutes > prayerMinutes) {
                    val intentDetect = LocationReceiver.createIntent(appContext)
                    setExactAlarm(locCal.timeInMillis, intentDetect)
                }
            } else {
                // cancel location detection
                cancelPendingAlarm(Intent(appContext, LocationReceiver::class.java).also {
                    it.action = "com.velmerex.usholli.action.DETECT_LOCATION"
                })
            }
        }
    }

    /**
     * Posts the notification for a fired alarm. The item's type selects channel and sound, and the
     * type "nothing" posts nothing.
     */
    fun showNotification(
        context: Context,
        notif: LabeledItem,
        periodId: String
    ) {
        if (notif.type == "nothing") return

        // Custom adzan sound paths come from settings. An empty path or a missing file leaves the
        // URI null, which later selects the bundled adzan sound or the takbir channel.
        val adzanFile = AppSettings.adzanNotificationUrl
            .let { if (it.isEmpty()) null else File(it) }
        val shubuhFile = AppSettings.adzanShubuhNotificationUrl
            .let { if (it.isEmpty()) null else File(it) }
        val uriAdzanFile = if (adzanFile?.exists() == true) {
            // The file is exposed as a content URI through the app's FileProvider authority, the
            // package name plus ".provider", so another process can open it.
            FileProvider.getUriForFile(
                context,
                "${context.applicationContext.packageName}.provider",
                adzanFile
            )
        } else null
        val uriShubuhFile = if (shubuhFile?.exists() == true) {
            FileProvider.getUriForFile(
                context,
                "${context.applicationContext.packageName}.provider",
                shubuhFile
            )
        } else null

        uriAdzanFile?.let {
            // Read access to the content URI is granted to the system UI package so that process
            // can read the sound file.
            context.grantUriPermission(
                "com.android.systemui",
                it,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }
        uriShubuhFile?.let {
            context.grantUriPermission(
                "com.android.systemui",
                it,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        }

        // On API 26 and later, channels with these three unsuffixed ids are deleted on every call,
        // so takbir and adzan only use the "_v240" ids.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            listOf("takbir_default", "adzan_default", "adzan_shubuh_default").forEach {
                nm.deleteNotificationChannel(it)
            }
        }

        // Adzan falls back to the takbir channel when its custom file is absent. A ringtone gets a
        // channel id built from its label, so "Bell (Soft)" becomes "bell_soft". Any other type
        // uses the type string itself as the channel id.
        val channelId = when (notif.type) {
            "takbir" -> "takbir_default_v240"
            "adzan" -> if (periodId == ShubuhPeriod.id) {
                if (uriShubuhFile != null) {
                    "adzan_shubuh_default_v240"
                } else "takbir_default_v240"
            } else {
                if (uriAdzanFile != null) {
                    "adzan_default_v240"
                } else "takbir_default_v240"
            }
            "ringtone" -> notif.label.replace("(", "").replace(")", "")
                .replace(" ", "_").lowercase(Locale.getDefault())
            else -> notif.type
        }

        // An android.resource URI for the bundled adzan raw resource, used for takbir and as the
        // fallback adzan sound.
        val defaultSoundUri = Uri.parse(
            ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.packageName + "/" + R.raw.adzan
        )
        val intent = Intent(context, MainActivity::class.java)
        val add = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            PendingIntent.FLAG_IMMUTABLE else 0
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent, add
        )

        // Builder sound and vibration settings take effect only below API 26; from 26 on, the
        // channel built below governs them.
        val builder = NotificationCompat.Builder(context, channelId).apply {
            setSmallIcon(R.drawable.ic_notif)
            setContentTitle(notif.title)
            setContentText(notif.message)
            setPriority(NotificationCompat.PRIORITY_HIGH)
            setContentIntent(pendingIntent)
            setAutoCancel(true)

            when (notif.type) {
                "default" -> {
                    setDefaults(NotificationCompat.DEFAULT_ALL)
                }

                "takbir" -> {
                    setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
                    setSound(defaultSoundUri)
                }

                "adzan" -> {
                    setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
                    val adzanSoundUri = if (periodId == ShubuhPeriod.id) {
                        uriShubuhFile ?: defaultSoundUri
                    } else {
                        uriAdzanFile ?: defaultSoundUri
                    }
                    setSound(adzanSoundUri)
                }

                "ringtone" -> {
                    setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
                    val soundUri = Uri.parse(notif.soundUrl)
                    setSound(soundUri)
                }

                "vibrate" -> {
                    setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
                    setSound(null)
                }

                "silent" -> {
                    // Silent calls no setDefaults, so there is no sound, vibration or default
                    // lights.
                    setVibrate(null)
                    setSound(null)
                }
            }
        }

        val nm = NotificationManagerCompat.from(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // createNotificationChannel with an id that already exists keeps that channel's sound
            // and vibration and only updates its name, so a different sound for a type needs a
            // different channel id.
            val nc = NotificationChannel(
                channelId,
                notif.label,
                NotificationManager.IMPORTANCE_HIGH
            )
            // Channel sounds play with ringtone usage and the sonification content type.
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build()
            nc.enableLights(true)

            when (notif.type) {
                "default" -> {
                    nc.enableVibration(true)
                }

                "takbir" -> {
                    nc.setSound(defaultSoundUri, audioAttributes)
                    nc.enableVibration(true)
                }

                "adzan" -> {
                    val adzanSoundUri = if (periodId == ShubuhPeriod.id) {
                        uriShubuhFile ?: defaultSoundUri
                    } else {
                        uriAdzanFile ?: defaultSoundUri
                    }
                    nc.setSound(adzanSoundUri, audioAttributes)
                    nc.enableVibration(true)
                }

                "ringtone" -> {
                    val soundUri = Uri.parse(notif.soundUrl)
                    nc.setSound(soundUri, audioAttributes)
                    nc.enableVibration(true)
                }

                "vibrate" -> {
                    nc.setSound(null, null)
                    nc.enableVibration(true)
                }

                "silent" -> {
                    nc.setSound(null, null)
                    nc.enableVibration(false)
                }
            }

            nm.createNotificationChannel(nc)
        }

        // Without POST_NOTIFICATIONS the channel is still created, but nothing is posted.
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }

        // Every call uses id 1, so a new notification replaces one still shown.
        nm.notify(1, builder.build())
    }
}
