/*
 * Renders the horizontal home-screen widget by reusing the vertical provider's update flow and
 * changing its layout, visibility and text choices. The overrides hide the indicator icons and the
 * Imsak and Dhuha rows, put the city before the header countdown and today's date before the Hijri
 * footer, and use the longer unit word. applyPeriodStyle is called once per row, in schedule
 * order, from bindPrayerRow. It records each row's container in highlightViewId, so that on
 * reaching the first row still ahead it can give the row before it the grey background that marks
 * the ongoing period.
 */
package com.velmerex.usholli.widget

import android.widget.RemoteViews

import app.core.AnalyticsLogger
import app.core.getColor
import app.core.getCurrentHour
import app.core.getCurrentMinute
import app.core.getTodayDateString
import app.period.DhuhurPeriod
import app.period.IsyaPeriod
import app.period.PrayerPeriod
import app.prayer.PrayerTime

import com.velmerex.usholli.R

import preferences.AppSettings

class HorizontalWidgetProvider : VerticalWidgetProvider() {

    /**
     * Container id of the row styled by the previous applyPeriodStyle call. It is 0 before any row
     * is bound, and it keeps its value from one bind to the next on the same instance.
     */
    private var highlightViewId = 0

    override fun showIndicators(): Boolean = false

    override val isDhuhaVisible: Boolean
        get() = false

    override val footerPrefix: String
        get() = getTodayDateString() + " / "

    override fun getLayoutId(): Int = R.layout.widget_horizontal

    override fun getHeaderPrefix(): String = AppSettings.city + " | "

    /**
     * With Imsak hidden, the tomorrow countdown in onUpdate always targets Shubuh.
     */
    override fun isImsakVisible(): Boolean = false

    override val unitName: String
        get() =  "menit"

    override fun applyPeriodStyle(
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
        // Clears any earlier highlight first. A later call can still grey this container through
        // highlightViewId, because rows are bound in order and that later call runs after this
        // one.
        remoteViews.setInt(containerId, "setBackgroundColor", getColor(R.color.transparent))

        if (!passed && !isHeaderShown()) {
            remoteViews.setTextColor(timeId, getColor(activeColor))
            remoteViews.setTextColor(labelId, getColor(activeColor))

            // Minutes from now until this row's time. The header text is built only here, for the
            // first row still ahead, so the value is positive.
            val countDown = (hour * 60 + minute) - (getCurrentHour() * 60 + getCurrentMinute())
            remoteViews.setTextViewText(
                R.id.tvHeader, getHeaderPrefix() +
                        period.name + " " + formatCountdown(countDown)
            )

            setHeaderShown(true)

            // True when the upcoming row is Dhuhur and the time now is before Dhuhur but at or
            // after Dhuha (if isRiseVisible) or Rise (if not). In that case the grey goes to view
            // id 0 instead of to the previous row.
            val isRiseOrDhuha =
                period == DhuhurPeriod && getCurrentHour() * 60 + getCurrentMinute() < schedule.dhuhurHour * 60 + schedule.dhuhurMinute
                        && (if (isRiseVisible) getCurrentHour() * 60 + getCurrentMinute() >= schedule.dhuhaHour * 60 + schedule.dhuhaMinute else getCurrentHour() * 60 + getCurrentMinute() >= schedule.riseHour * 60 + schedule.riseMinute)

            // Mark the previously bound row as the ongoing period
            remoteViews.setInt(
                if (isRiseOrDhuha) 0 else highlightViewId,
                "setBackgroundColor",
                getColor(R.color.greyTransparent)
            )
        } else {
            remoteViews.setTextColor(timeId, getColor(inactiveColor))
            remoteViews.setTextColor(labelId, getColor(inactiveColor))
        }

        // This holds only when Isya has passed and no earlier row took the header, meaning every
        // row today has passed, so Isya itself is greyed as the ongoing period.
        if (period == IsyaPeriod && !isHeaderShown()) {
            remoteViews.setInt(containerId, "setBackgroundColor", getColor(R.color.greyTransparent))
        }

        // Must run after the highlight above, so that the call for the next row sees this row as
        // its predecessor.
        highlightViewId = containerId
    }

    override fun logUpdate() {
        AnalyticsLogger.logHorizontalWidgetUpdate()
    }
}
