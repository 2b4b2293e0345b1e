/*
 * Builds and pushes the vertical prayer-time widget. onUpdate styles the panel and click targets,
 * then, when a region is set, loads today's and tomorrow's schedules in a background database job
 * and binds one row per prayer period. Rows must be bound in time order, because bindPrayerRow and
 * applyPeriodStyle share the headerShown flag: the first row whose time is still ahead becomes
 * active, writes the countdown header and sets the flag, and every later row is styled inactive.
 * If no row is ahead, onUpdate writes a countdown to tomorrow's first period instead. Subclasses
 * change layout, visibility, text and logging through the open members.
 */
package com.velmerex.usholli.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.RemoteViews

import app.core.AnalyticsLogger
import app.core.getColor
import app.core.getCurrentHour
import app.core.getCurrentMinute
import app.core.getHijriDateText
import app.core.padTwoDigits
import app.core.runInDatabaseBackground
import app.period.AsharPeriod
import app.period.DhuhaPeriod
import app.period.DhuhurPeriod
import app.period.ImsakPeriod
import app.period.IsyaPeriod
import app.period.MaghribPeriod
import app.period.PrayerPeriod
import app.period.RisePeriod
import app.period.ShubuhPeriod
import app.prayer.PrayerTime
import app.prayer.ScheduleLoader

import com.velmerex.usholli.R
import com.velmerex.usholli.activity.MainActivity
import com.velmerex.usholli.activity.WidgetActivity

import preferences.AppSettings

import kotlin.math.roundToInt

open class VerticalWidgetProvider : AppWidgetProvider() {

    /**
     * Becomes true once a row still ahead has written the header. From then on, later rows take
     * inactive colours and inactive indicator borders.
     */
    private var headerShown = false

    protected open fun showIndicators(): Boolean {
        return true
    }

    protected open val isRiseVisible: Boolean
        get() = AppSettings.riseShown

    protected open val isDhuhaVisible: Boolean
        get() = AppSettings.dhuhaShown

    protected open fun getHeaderPrefix(): String {
        return ""
    }

    protected open val footerPrefix: String
        get() = ""

    protected open fun getLayoutId(): Int {
        return R.layout.widget_vertical
    }

    protected open fun isImsakVisible(): Boolean {
        return AppSettings.imsakShown
    }

    protected open val unitName: String
        get() =  "mnt"

    /**
     * Transparency values 10 to 50 in steps of 10 pick the matching drawable. Any other value, 0
     * included, falls back to the _0 drawable.
     */
    private val panelBackground: Int
        get() = if (AppSettings.widgetTheme == "dark") {
            when (AppSettings.widgetTransparency) {
                10 -> R.drawable.rounded_black_10
                20 -> R.drawable.rounded_black_20
                30 -> R.drawable.rounded_black_30
                40 -> R.drawable.rounded_black_40
                50 -> R.drawable.rounded_black_50
                else -> R.drawable.rounded_black_0
            }
        } else {
            when (AppSettings.widgetTransparency) {
                10 -> R.drawable.rounded_white_10
                20 -> R.drawable.rounded_white_20
                30 -> R.drawable.rounded_white_30
                40 -> R.drawable.rounded_white_40
                50 -> R.drawable.rounded_white_50
                else -> R.drawable.rounded_white_0
            }
        }

    private val ovalBackground: Int
        get() = if (AppSettings.widgetTheme == "dark") R.drawable.oval_fill_dark_black else R.drawable.oval_fill_dark

    private val headerBackground: Int
        get() = if (AppSettings.widgetTheme == "dark") R.drawable.top_rounded_black else R.drawable.top_rounded_blue

    fun isHeaderShown(): Boolean {
        return headerShown
    }

    /**
     * Takes a minute count and returns a rounded phrase. Example: 110 gives "±2 jam lagi"; 55
     * rounds 0.92 to "±1 jam lagi"; 54 becomes 5.4 → 5 → "±50 mnt lagi"; 15 rounds 1.5 up to "±20
     * mnt lagi". Anything at or below 9, negatives included, gives "sebentar lagi".
     */
    protected fun formatCountdown(countDown: Int): String {
        return if (countDown > 54) {
            "\u00b1" + (countDown / 60.0).roundToInt() + " jam lagi"
        } else if (countDown > 9) {
            "\u00b1" + (countDown / 10.0).roundToInt() * 10 + " " + unitName + " lagi"
        } else {
            "sebentar lagi"
        }
    }

    val activeColor: Int
        get() = if (AppSettings.widgetTheme == "dark") R.color.windowDarker else R.color.colorPrimaryDark

    val inactiveColor: Int
        get() = if (AppSettings.widgetTheme == "dark") android.R.color.white else R.color.darkGrey

    /**
     * Only the first unpassed row, reached while headerShown is still false, gets active colours
     * and the header countdown. Every passed row, and every row after the header is taken, gets
     * inactive colours.
     */
    open fun applyPeriodStyle(
        remoteViews: RemoteViews,
        schedule: PrayerTime,
        containerId: Int,
        indicatorId: Int,
        timeId: Int,
        labelId: Int,
        hour: Int,
        minute: Int,
        period: PrayerPeriod,
        passed: Boolean
    ) {
        if (!passed && !headerShown) {
            remoteViews.setTextColor(
                timeId,
                getColor(activeColor)
            )
            remoteViews.setTextColor(
                labelId,
                getColor(activeColor)
            )
            // Example: with the time now 13:20 and this row at 15:10, the result is 910 − 800 =
            // 110 minutes.
            val countDown = (hour * 60 + minute) - (getCurrentHour() * 60 + getCurrentMinute())
            remoteViews.setTextViewText(
                R.id.tvHeader,
                getHeaderPrefix() + period.name + " " + formatCountdown(countDown)
            )

            headerShown = true
        } else {
            remoteViews.setTextColor(
                timeId,
                getColor(inactiveColor)
            )
            remoteViews.setTextColor(
                labelId,
                getColor(inactiveColor)
            )
        }
    }

    /**
     * Writes one row's time, indicator and label, then hands styling to applyPeriodStyle. It must
     * be called in time order, since both steps read headerShown.
     */
    fun bindPrayerRow(
        remoteViews: RemoteViews,
        schedule: PrayerTime,
        containerId: Int,
        indicatorId: Int,
        timeId: Int,
        labelId: Int,
        hour: Int,
        minute: Int,
        period: PrayerPeriod
    ) {

        remoteViews.setTextViewText(
            timeId,
            hour.padTwoDigits() + ":" + minute.padTwoDigits()
        )

        // Compares minutes of the day only, with no date. A row whose time equals the current
        // minute already counts as passed.
        val isPassed =
            getCurrentHour() * 60 + getCurrentMinute() >= hour * 60 + minute

        // Resource 0 clears the check icon on rows that are still ahead.
        remoteViews.setInt(
            indicatorId, "setImageResource", if (isPassed) R.drawable.ic_check else
                0
        )
        // headerShown is read here before applyPeriodStyle can set it. The first unpassed row
        // therefore gets the active border, and the rows after it get the inactive one.
        remoteViews.setInt(
            indicatorId,
            "setBackgroundResource",
            if (isPassed) ovalBackground else
                if (!headerShown) R.drawable.oval_border_thin_active else
                    R.drawable.oval_border_thin_inactive
        )

        remoteViews.setTextViewText(labelId, period.name)

        applyPeriodStyle(remoteViews, schedule, containerId, indicatorId, timeId, labelId, hour, minute, period, isPassed)
    }

    fun setHeaderShown(headerShown: Boolean) {
        this.headerShown = headerShown
    }

    protected open fun logUpdate() {
        AnalyticsLogger.logVerticalWidgetUpdate()
    }

    /**
     * Logs the update, builds one RemoteViews and sends it right away. When a region is set, a
     * background copy is filled with schedule data and sent again later.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Subclasses override logUpdate to log their own update event.
        logUpdate()

        val remoteViews = RemoteViews(
            context.packageName, getLayoutId()
        )

        // FLAG_IMMUTABLE exists from API 23 on; older versions get no flags.
        val pendingFlags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        val pendingIntentMain =
            PendingIntent.getActivity(
                context,
                0,
                Intent(context, MainActivity::class.java),
                pendingFlags
            )
        // Both PendingIntents use request code 0. They stay distinct because their intents target
        // different activities.
        val pendingIntentSetting =
            PendingIntent.getActivity(
                context,
                0,
                Intent(context, WidgetActivity::class.java),
                pendingFlags
            )
        remoteViews.setOnClickPendingIntent(R.id.flMain, pendingIntentMain)
        remoteViews.setOnClickPendingIntent(R.id.ivSetting, pendingIntentSetting)

        // All eight indicators are toggled, even for rows that are hidden further down.
        val indicatorVisibility = if (showIndicators()) View.VISIBLE else View.GONE
        remoteViews.setViewVisibility(R.id.ivIndicatorImsak, indicatorVisibility)
        remoteViews.setViewVisibility(R.id.ivIndicatorShubuh, indicatorVisibility)
        remoteViews.setViewVisibility(R.id.ivIndicatorRise, indicatorVisibility)
        remoteViews.setViewVisibility(R.id.ivIndicatorDhuha, indicatorVisibility)
        remoteViews.setViewVisibility(R.id.ivIndicatorDhuhur, indicatorVisibility)
        remoteViews.setViewVisibility(R.id.ivIndicatorAshar, indicatorVisibility)
        remoteViews.setViewVisibility(R.id.ivIndicatorMaghrib, indicatorVisibility)
        remoteViews.setViewVisibility(R.id.ivIndicatorIsya, indicatorVisibility)

        // The empty-state panel uses the same background as the main panel, so switching between
        // them keeps the theme.
        remoteViews.setInt(
            R.id.flMain,
            "setBackgroundResource",
            panelBackground
        )
        remoteViews.setInt(
            R.id.flEmpty,
            "setBackgroundResource",
            panelBackground
        )
        remoteViews.setInt(
            R.id.flHeader,
            "setBackgroundResource",
            headerBackground
        )
        remoteViews.setTextColor(
            R.id.tvFooter,
            getColor(inactiveColor)
        )

        if (AppSettings.hasRegion()) {
            // The database is read off the main thread. This closure fills a copy of remoteViews,
            // taken here, so the update at the end of onUpdate sends views that no other thread
            // changes; the closure pushes its own update once done.
            remoteViews.clone().let { remoteViews -> runInDatabaseBackground("update_widget") {
                // Expired rows are removed before loading, so the loader reads only current
                // entries.
                AppSettings.getDatabase().prayerTimeDao().deleteExpired()
                val schedules = ScheduleLoader.loadTodayAndTomorrow(AppSettings.getDatabase().prayerTimeDao(), AppSettings.regionId)

                // Two schedules are needed: the first is used as today's rows, and the second
                // gives tomorrow's first time for the countdown after Isya.
                if (schedules.size >= 2) {
                    val schedule = schedules.first()

                    // Hidden rows are skipped entirely, so they neither take the header nor shift
                    // the highlight in subclasses.
                    if (isImsakVisible()) {
                        remoteViews.setViewVisibility(R.id.llImsak, View.VISIBLE)
                        bindPrayerRow(
                            remoteViews,
                            schedule,
                            R.id.llImsak,
                            R.id.ivIndicatorImsak,
                            R.id.tvTimeImsak,
                            R.id.tvLabelImsak,
                            schedule.imsakHour,
                            schedule.imsakMinute,
                            ImsakPeriod
                        )
                    } else {
                        remoteViews.setViewVisibility(R.id.llImsak, View.GONE)
                    }

                    bindPrayerRow(
                        remoteViews,
                        schedule,
                        R.id.llShubuh,
                        R.id.ivIndicatorShubuh,
                        R.id.tvTimeShubuh,
                        R.id.tvLabelShubuh,
                        schedule.shubuhHour,
                        schedule.shubuhMinute,
                        ShubuhPeriod
                    )

                    if (isRiseVisible) {
                        remoteViews.setViewVisibility(R.id.llRise, View.VISIBLE)
                        bindPrayerRow(
                            remoteViews, schedule,
                            R.id.llRise, R.id.ivIndicatorRise,
                            R.id.tvTimeRise, R.id.tvLabelRise,
                            schedule.riseHour, schedule.riseMinute,
                            RisePeriod
                        )
                    } else {
                        remoteViews.setViewVisibility(R.id.llRise, View.GONE)
                    }

                    if (isDhuhaVisible) {
                        remoteViews.setViewVisibility(R.id.llDhuha, View.VISIBLE)
                        bindPrayerRow(
                            remoteViews, schedule,
                            R.id.llDhuha, R.id.ivIndicatorDhuha,
                            R.id.tvTimeDhuha, R.id.tvLabelDhuha,
                            schedule.dhuhaHour, schedule.dhuhaMinute,
                            DhuhaPeriod
                        )
                    } else {
                        remoteViews.setViewVisibility(R.id.llDhuha, View.GONE)
                    }

                    // The remaining rows are always bound, in time order, which the header and
                    // highlight logic depend on.
                    bindPrayerRow(
                        remoteViews,
                        schedule,
                        R.id.llDhuhur,
                        R.id.ivIndicatorDhuhur,
                        R.id.tvTimeDhuhur,
                        R.id.tvLabelDhuhur,
                        schedule.dhuhurHour,
                        schedule.dhuhurMinute,
                        DhuhurPeriod
                    )
                    bindPrayerRow(
                        remoteViews,
                        schedule,
                        R.id.llAshar,
                        R.id.ivIndicatorAshar,
                        R.id.tvTimeAshar,
                        R.id.tvLabelAshar,
                        schedule.asharHour,
                        schedule.asharMinute,
                        AsharPeriod
                    )
                    bindPrayerRow(
                        remoteViews,
                        schedule,
                        R.id.llMaghrib,
                        R.id.ivIndicatorMaghrib,
                        R.id.tvTimeMaghrib,
                        R.id.tvLabelMaghrib,
                        schedule.maghribHour,
                        schedule.maghribMinute,
                        MaghribPeriod
                    )
                    bindPrayerRow(
                        remoteViews,
                        schedule,
                        R.id.llIsya,
                        R.id.ivIndicatorIsya,
                        R.id.tvTimeIsya,
                        R.id.tvLabelIsya,
                        schedule.isyaHour,
                        schedule.isyaMinute,
                        IsyaPeriod
                    )

                    // All of today's periods have passed: count down to tomorrow's first period
                    if (!isHeaderShown()) {
                        val scheduleTomorrow = schedules[1]
                        val tomorrowPeriodName: PrayerPeriod = if (isImsakVisible()) ImsakPeriod else ShubuhPeriod
                        // Minutes left until midnight plus tomorrow's time of day. Example: at
                        // 21:30 with Shubuh at 04:35, (2 × 60) + 30 + 275 = 425, which gives "±7
                        // jam lagi".
                        val hourCountDown =
                            (23 - getCurrentHour()) * 60 + (60 - getCurrentMinute()) + (
                                    if (isImsakVisible()) scheduleTomorrow.imsakHour * 60 + scheduleTomorrow.imsakMinute
                                    else scheduleTomorrow.shubuhHour * 60 + scheduleTomorrow.shubuhMinute
                            )
                        remoteViews.setTextViewText(
                            R.id.tvHeader, getHeaderPrefix() +
                                    tomorrowPeriodName.name + " " + formatCountdown(hourCountDown)
                        )
                    }

                    // getHijriDateText is given today's schedule; the horizontal subclass puts
                    // today's date before it.
                    if (AppSettings.widgetHijriShown) {
                        remoteViews.setViewVisibility(R.id.llFooter, View.VISIBLE)
                        remoteViews.setTextViewText(
                            R.id.tvFooter,
                            footerPrefix + getHijriDateText(schedule)
                        )
                    } else {
                        remoteViews.setViewVisibility(R.id.llFooter, View.GONE)
                    }

                    remoteViews.setViewVisibility(R.id.llSchedule, View.VISIBLE)
                    remoteViews.setViewVisibility(R.id.flEmpty, View.GONE)
                } else {
                    // Fewer than two schedules shows the sync message instead of a partial table.
                    remoteViews.setViewVisibility(R.id.llSchedule, View.GONE)
                    remoteViews.setViewVisibility(R.id.flEmpty, View.VISIBLE)
                    remoteViews.setTextViewText(
                        R.id.tvEmpty,
                        "Data jadwal perlu diperbarui, silakan buka Usholli untuk melakukan sinkronisasi jadwal"
                    )
                }

                // Sends the filled copy, which replaces the early update sent at the end of
                // onUpdate.
                appWidgetManager.updateAppWidget(appWidgetIds, remoteViews)
            } }
        } else {
            // Without a region, no database work starts and only the location prompt is shown.
            remoteViews.setViewVisibility(R.id.llSchedule, View.GONE)
            remoteViews.setViewVisibility(R.id.flEmpty, View.VISIBLE)
            remoteViews.setTextViewText(
                R.id.tvEmpty,
                "Silakan melengkapi data lokasi Anda terlebih dahulu untuk menampilkan jadwal sholat"
            )
        }

        // Runs right after the background job is started. When a region is set, it shows the
        // themed panel and click targets until the filled copy arrives.
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews)
    }

    companion object
}
