/*
 * Shows the home screen for one day's prayer schedule: a coloured sky header, a ticking countdown
 * to the next period, and a card list with today's shown periods and two notification warning
 * cards. Each time the fragment resumes, loadSchedule reads three days of schedule rows on a
 * background thread and links them into a chain of PeriodTime objects. On the main thread it then
 * calls startCountdown and buildCards. A Timer task ticks every second and moves current and
 * actualCurrent forward when a period starts. Tapping a card sets selectedPeriod, and
 * updateSettingsView then redraws the title, sky, status bar and settings strip from that
 * selection, or from actualCurrent when nothing is selected.
 */
package app.settings

import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.OvalShape
import android.os.Bundle
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.AnalyticsLogger
import app.core.ViewIds
import app.core.buildScheduleKey
import app.core.dpToPx
import app.core.getColor
import app.core.getDayOfMonth
import app.core.getHour
import app.core.getMinute
import app.core.getMonth
import app.core.getScreenWidth
import app.core.getStringById
import app.core.getYear
import app.core.padTwoDigits
import app.core.runOnMainThread
import app.core.runInDatabaseBackground
import app.core.showFaqDialog
import app.items.DateItem
import app.items.FooterItem
import app.items.ScheduleItem
import app.items.WarningCard
import app.menu.AlarmScheduler
import app.period.AsharPeriod
import app.period.DhuhaPeriod
import app.period.DhuhurPeriod
import app.period.ImsakPeriod
import app.period.IsyaPeriod
import app.period.MaghribPeriod
import app.period.PeriodTime
import app.period.RisePeriod
import app.period.SkyConfig
import app.period.ShubuhPeriod
import preferences.AppSettings
import app.prayer.PrayerTime
import app.prayer.ScheduleLoader
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.GenericItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.velmerex.usholli.R
import com.velmerex.usholli.activity.MainActivity
import com.velmerex.usholli.alarm.NotificationReceiver
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask
import ui.BackPressHandler

class HomeFragment : BaseLayoutFragment(), BackPressHandler {

    /**
     * schedule, current and actualCurrent stay unset until the first loadSchedule completes, so
     * any code that reads them earlier throws UninitializedPropertyAccessException. current is
     * picked only from shown periods, while actualCurrent can also be a hidden one such as imsak,
     * rise or dhuha.
     */
    lateinit var schedule: PrayerTime
    lateinit var current: PeriodTime
    lateinit var actualCurrent: PeriodTime

    /**
     * null means no card is selected, and the header then follows actualCurrent. refreshPending is
     * set after a successful load and is read in onStart.
     */
    var selectedPeriod: PeriodTime? = null
    var refreshPending = false
    private var timer: Timer? = null
    private var lastSkyDarkColor: Int? = null

    /**
     * itemAdapter holds the card list and adapter is the FastAdapter wrapping it. Every card
     * lambda triggers a redraw through adapter.notifyAdapterDataSetChanged.
     */
    private val itemAdapter = ItemAdapter<GenericItem>()
    val adapter = FastAdapter.with(itemAdapter)
    var periods: List<PeriodTime> = emptyList()

    init {
        setLayoutId(R.layout.fragment_home)
    }

    companion object {
        /**
         * The TextView is held through a WeakReference, so a timer that outlives the view does not
         * keep it alive, and updates stop once it is collected.
         */
        abstract class WeakTextTimerTask(val timeView: WeakReference<TextView>) : TimerTask()
    }

    /**
     * Runs on the Timer thread once per second. It computes the time in seconds of the day and
     * touches views only inside runOnMainThread.
     */
    inner class CountdownTask(reference: WeakReference<TextView>) : WeakTextTimerTask(reference) {
        override fun run() {
            // When current has no next period there is nothing to count down to, so the tick is
            // skipped entirely.
            val nextPeriod = current.nextPeriodTime ?: return
            val now = Calendar.getInstance()
            val seconds = now[Calendar.HOUR_OF_DAY] * 3600 + now[Calendar.MINUTE] * 60 + now[Calendar.SECOND]
            val target = nextPeriod.calendar.getHour() * 3600 + nextPeriod.calendar.getMinute() * 60
            // Seconds until the next period, wrapping past midnight
            var diff = target - seconds
            // The target is the next period's hour and minute with zero seconds. Example: now
            // 23:50:30 is 85830 s and a 04:30 target is 16200 s, so the difference is negative and
            // becomes 16200 + (86400 − 85830) = 16770 s, shown as 04:39:30.
            if (diff < 0) {
                diff = target + (86400 - seconds)
            }
            // After the wrap, diff cannot be negative, so totalSeconds is 0 only on the exact
            // second the next period starts. The two modulo steps then leave diff holding just the
            // seconds part.
            val totalSeconds = diff
            val hour = diff / 3600
            diff %= 3600
            val minute = diff / 60
            diff %= 60
            val hourStr = hour.padTwoDigits()
            val minuteStr = minute.padTwoDigits()
            val secondStr = diff.padTwoDigits()
            runOnMainThread {
                timeView.get()?.text = "${nextPeriod.period.name} -$hourStr:$minuteStr:$secondStr"
                // When the next period starts, the shown and real current periods are recomputed
                // and the header is refreshed. The adzan broadcast is then sent with the new
                // current period's id, time and notification settings.
                if (totalSeconds <= 0) {
                    current = findCurrentInRange()
                    actualCurrent = findActivePeriod()
                    updateSettingsView()
                    val intent = NotificationReceiver.adzanIntent(
                        context,
                        current.period.id,
                        current.period.name,
                        current.calendar.getHour(),
                        current.calendar.getMinute(),
                        current.setting.notifType,
                        current.setting.displayName,
                        current.setting.notifUrl,
                        current.period.canAdzan
                    )
                    context?.sendBroadcast(intent)
                }
                // diff is the seconds remainder here, and it is 0 only when the current second is
                // 0. The card list therefore redraws once a minute, not on every tick.
                if (diff == 0) {
                    adapter.notifyAdapterDataSetChanged()
                }
            }
        }
    }

    /**
     * Sets the animated colour as both the toolbar background and its content scrim.
     * setBackgroundColor keeps the background a ColorDrawable, which animateSky relies on when it
     * reads the starting colour.
     */
    private fun applyToolbarColor(animator: ValueAnimator) {
        view?.findViewById<CollapsingToolbarLayout>(ViewIds.collapsingToolbar)?.setBackgroundColor(animator.animatedValue as Int)
        val colorDrawable = ColorDrawable(animator.animatedValue as Int)
        view?.findViewById<CollapsingToolbarLayout>(ViewIds.collapsingToolbar)?.contentScrim = colorDrawable
    }

    /**
     * A new oval ShapeDrawable is built on each animation frame. animateSky later reads its paint
     * colour as the start of the next sun animation.
     */
    private fun applySunColor(animator: ValueAnimator) {
        val shapeDrawable = ShapeDrawable(OvalShape())
        shapeDrawable.paint.color = animator.animatedValue as Int
        view?.findViewById<View>(ViewIds.sunMoonView)?.background = shapeDrawable
    }

    /**
     * Draws a top-to-bottom gradient from transparent to the animated dark sky colour.
     */
    private fun applySkyGradient(animator: ValueAnimator) {
        val gradient = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(getColor(R.color.transparent), animator.animatedValue as Int)
        )
        view?.findViewById<LinearLayout>(ViewIds.skyView)?.background = gradient
    }

    /**
     * Opens the notification settings sheet for one period with request code 239, which
     * onActivityResult checks. The "current" flag is true only when the period is the one that
     * follows current.
     */
    private fun openPeriodPreference(periodTime: PeriodTime, view: View) {
        val bottomSheet = NotificationSettingDialog()
        val bundle = Bundle()
        bundle.putSerializable("periodTime", periodTime)
        bundle.putSerializable("current", periodTime == current.nextPeriodTime)
        bottomSheet.arguments = bundle
        bottomSheet.setTargetFragment(this, 239)
        bottomSheet.showSafely(activity?.supportFragmentManager, "preference")
        AnalyticsLogger.logPreferenceOpened("dome", periodTime.period.id)
    }

    /**
     * Opens the location picker with request code 244 and passes the present status bar colour
     * along when the window has one.
     */
    private fun openLocationPicker(view: View) {
        val statusBarColor = activity?.window?.statusBarColor
        val bottomSheet = LocationPagerFragment()
        val bundle = Bundle()
        if (statusBarColor != null) {
            bundle.putInt("color", statusBarColor)
        }
        bottomSheet.arguments = bundle
        bottomSheet.setTargetFragment(this, 244)
        bottomSheet.showSafely(activity?.supportFragmentManager, "location")
        AnalyticsLogger.logLocationPickerOpened("schedule")
    }

    private fun updateTitles() {
        // A selected period takes priority over actualCurrent. A period that is not shown gives
        // the app name as the title instead of its own name.
        val period = selectedPeriod?.period ?: actualCurrent.period
        val title = if (period.shown) period.name else R.string.app_name.getStringById()
        requireView().findViewById<Toolbar>(ViewIds.toolbar).title = title
        requireView().findViewById<CollapsingToolbarLayout>(ViewIds.collapsingToolbar).title = title
    }

    private fun createPeriodCard(periodTime: PeriodTime): ScheduleItem {
        val cardItem = ScheduleItem()
        cardItem.periodTime = periodTime
        // Tapping the card of the already selected period clears the selection, and tapping any
        // other card selects it. Both cases redraw the header and the list.
        cardItem.clickListener = {
            selectedPeriod = if (selectedPeriod?.period == periodTime.period) null else periodTime
            updateSettingsView()
            adapter.notifyAdapterDataSetChanged()
        }
        // Does the same as openPeriodPreference but logs "list" as the source instead of "dome".
        cardItem.preferenceClickListener = {
            val bottomSheet = NotificationSettingDialog()
            val bundle = Bundle()
            bundle.putSerializable("periodTime", periodTime)
            bundle.putSerializable("current", periodTime == current.nextPeriodTime)
            bottomSheet.arguments = bundle
            bottomSheet.setTargetFragment(this, 239)
            bottomSheet.showSafely(activity?.supportFragmentManager, "preference")
            AnalyticsLogger.logPreferenceOpened("list", periodTime.period.id)
        }
        // Evaluated lazily when the card is bound, so the highlight follows selectedPeriod after
        // each dataset refresh.
        cardItem.active = { periodTime.period == selectedPeriod?.period }
        return cardItem
    }

    private fun buildCards() {
        // The key describes the current shown period and its scheduled time. getDelayMinutes
        // compares it with the stored key of the last notification.
        val hash = buildScheduleKey(
            current.period.id,
            current.calendar.getYear(),
            current.calendar.getMonth(),
            current.calendar.getDayOfMonth(),
            current.calendar.getHour(),
            current.calendar.getMinute()
        )
        val delayMinutes = getDelayMinutes(hash)
        // Int.MAX_VALUE is the marker for a stored key that belongs to a different period, so it
        // is logged as a blocked notification. Any positive value is logged as a delay in minutes.
        if (delayMinutes == Int.MAX_VALUE) {
            AnalyticsLogger.logNotificationBlocked()
        } else if (delayMinutes > 0) {
            AnalyticsLogger.logNotificationDelayed(delayMinutes)
        }

        val cardList = ArrayList<GenericItem>()
        val warningCard1 = WarningCard()
        warningCard1.setBackgroundColor(getColor(R.color.warningBackground))
        warningCard1.setTextColor(getColor(R.color.warningText))
        warningCard1.setMessage {
            HtmlCompat.fromHtml(
                "<p>Sistem mendeteksi adanya <b>keterlambatan $delayMinutes menit</b> pada notifikasi <b>${current.period.name}</b> terakhir, Anda dapat <b>meningkatkan akurasi</b> notifikasi adzan dengan <b>mengaktifkan mode alarm</b>, ketika diaktifkan, akan ada icon alarm di status bar Anda.</p>",
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
        }
        warningCard1.setPrimaryText("Aktifkan")
        warningCard1.setSecondaryText("Jangan ingatkan lagi")
        // Enabling alarm mode stores this key, which makes the delay 0 and so hides the card. It
        // then resets the alarms.
        warningCard1.setOnPrimaryClick { view ->
            AppSettings.lastNotificationHash = hash
            AppSettings.alarmMode = true
            AnalyticsLogger.logAlarmModeChange(true, "delayed_message")
            AlarmScheduler.resetAlarms(view.context)
            adapter.notifyAdapterDataSetChanged()
        }
        // Setting the dismiss flag hides this card permanently through its visibility condition.
        warningCard1.setOnSecondaryClick {
            AppSettings.dontShowDelayWarning = true
            AnalyticsLogger.logDelayedMessageIgnored()
            adapter.notifyAdapterDataSetChanged()
        }
        // Closing stores the current key, so the delay becomes 0 and the card stays hidden until a
        // different key is stored.
        warningCard1.setOnCloseClick {
            AppSettings.lastNotificationHash = hash
            AnalyticsLogger.logDelayedMessageClosed()
            adapter.notifyAdapterDataSetChanged()
        }
        // The delay card shows only for a finite positive delay, when the period's notification
        // type is not "nothing", the warning has not been dismissed and alarm mode is off. This
        // check calls getDelayMinutes, which can write the stored key.
        warningCard1.setVisibleCondition {
            val delay = getDelayMinutes(hash)
            delay > 0 && delay < Int.MAX_VALUE && current.setting.notifType != "nothing" && !AppSettings.dontShowDelayWarning && !AppSettings.alarmMode
        }

        val warningCard2 = WarningCard()
        warningCard2.setBackgroundColor(getColor(R.color.dangerBackground))
        warningCard2.setTextColor(getColor(R.color.dangerText))
        warningCard2.setMessage {
            HtmlCompat.fromHtml(
                "<p>Sepertinya notifikasi <b>${current.period.name}</b> terakhir tidak muncul, hal ini biasa dikarenakan notifikasi Usholli <b>diblokir oleh aplikasi penghemat baterai</b> Anda. Silakan buka penghemat baterai Anda dan <b>pastikan Usholli tidak diblokir</b>.</p>",
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
        }
        warningCard2.setPrimaryText("Bantuan")
        warningCard2.setSecondaryText("Jangan ingatkan lagi")
        warningCard2.setOnPrimaryClick {
            if (context != null) {
                showFaqDialog(activity?.supportFragmentManager)
                AnalyticsLogger.logFaqOpened("blocked_message")
            }
        }
        warningCard2.setOnSecondaryClick {
            AppSettings.dontShowBlockerWarning = true
            AnalyticsLogger.logBlockedMessageIgnored()
            adapter.notifyAdapterDataSetChanged()
        }
        warningCard2.setOnCloseClick {
            AppSettings.lastNotificationHash = hash
            AnalyticsLogger.logBlockedMessageClosed()
            adapter.notifyAdapterDataSetChanged()
        }
        // The blocked card shows when the stored key belongs to a different period, unless
        // notifications are off for this period or the warning has been dismissed.
        warningCard2.setVisibleCondition {
            getDelayMinutes(hash) == Int.MAX_VALUE && current.setting.notifType != "nothing" && !AppSettings.dontShowBlockerWarning
        }

        val dateItem = DateItem()
        dateItem.todaySchedule = schedule

        // The list order is: delay card, blocked card, date header, then today's shown periods in
        // chain order, then the footer. The warning cards are always added and hide themselves
        // through their visibility conditions.
        cardList.addAll(listOf(warningCard1, warningCard2, dateItem))
        val todayPeriods = periods.filter { it.isToday() }.filter { it.period.shown }
        cardList.addAll(todayPeriods.map { createPeriodCard(it) } + FooterItem())
        itemAdapter.set(cardList)
    }

    /**
     * Side effect: this may write AppSettings.lastNotificationHash, so calling it from a visibility
     * check can change what later checks see.
     */
    fun getDelayMinutes(notificationHash: String): Int {
        // With no stored key, the given key is stored and used, so the result is 0.
        var hash = AppSettings.lastNotificationHash
        if (hash.isEmpty()) {
            AppSettings.lastNotificationHash = notificationHash
            hash = notificationHash
        }
        // Both keys must have at least two '|'-separated tokens, and the second token must parse
        // as an Int. Otherwise indexing or toInt throws. Example: given "A|300" and stored
        // "A|303", the first tokens match and the result is 303 − 300 = 3. A stored "B|303" gives
        // Int.MAX_VALUE.
        val scheduleTokens = notificationHash.split("|")
        val savedTokens = hash.split("|")
        return if (scheduleTokens[0].trim() == savedTokens[0].trim()) {
            val scheduledMinute = scheduleTokens[1].trim().toInt()
            val notifiedMinute = savedTokens[1].trim().toInt()
            notifiedMinute - scheduledMinute
        } else {
            Int.MAX_VALUE
        }
    }

    /**
     * Animates the toolbar colour, sun/moon colour and position, and sky gradient towards the
     * selected period, or towards actualCurrent when nothing is selected. Each animation lasts
     * 1000 ms.
     */
    fun animateSky(animate: Boolean) {
        val period = (selectedPeriod?.period ?: actualCurrent.period)
        val skyColor = getColor(period.skyColor)
        val toolbarAnimator = ValueAnimator.ofObject(
            ArgbEvaluator(),
            (requireView().findViewById<CollapsingToolbarLayout>(ViewIds.collapsingToolbar).background as ColorDrawable).color,
            skyColor
        )
        toolbarAnimator.duration = 1000L
        toolbarAnimator.addUpdateListener { applyToolbarColor(it) }
        toolbarAnimator.start()

        val sunColor = getColor(period.sunMoonColor)
        val sunMoonView = requireView().findViewById<View>(ViewIds.sunMoonView)
        val sunAnimator = ValueAnimator.ofObject(
            ArgbEvaluator(),
            ((sunMoonView.background as? ShapeDrawable)?.paint?.color ?: getColor(android.R.color.transparent)),
            sunColor
        )
        sunAnimator.duration = 1000L
        sunAnimator.addUpdateListener { applySunColor(it) }
        sunAnimator.start()

        // The target position comes from the period, using a SkyConfig built from the screen width
        // and fixed dp sizes.
        val moonPos = period.getSunMoonPosition(SkyConfig(
            getScreenWidth() - dpToPx(50),
            dpToPx(180) - dpToPx(75),
            dpToPx(50)
        ))
        // When animate is true, the view jumps straight to the target. Otherwise both translations
        // ease there over 1000 ms.
        if (animate) {
            sunMoonView.translationX = moonPos.first
            sunMoonView.translationY = moonPos.second
        } else {
            val translateX = ObjectAnimator.ofFloat(sunMoonView, "translationX", sunMoonView.translationX, moonPos.first)
            val translateY = ObjectAnimator.ofFloat(sunMoonView, "translationY", sunMoonView.translationY, moonPos.second)
            translateX.duration = 1000L
            translateY.duration = 1000L
            translateX.interpolator = AccelerateDecelerateInterpolator()
            translateY.interpolator = AccelerateDecelerateInterpolator()
            translateX.start()
            translateY.start()
        }

        val darkColor = getColor(period.skyDarkColor)
        val darkAnimator = ValueAnimator.ofObject(
            ArgbEvaluator(),
            lastSkyDarkColor ?: getColor(R.color.transparent),
            darkColor
        )
        darkAnimator.duration = 1000L
        darkAnimator.addUpdateListener { applySkyGradient(it) }
        darkAnimator.start()
        lastSkyDarkColor = darkColor
    }

    fun updateSettingsView(animate: Boolean = false) {
        // This is also reached from the timer's main-thread callback and from item clicks, so it
        // returns early once the fragment is detached and requireView would throw.
        if (!isAdded) {
            return
        }
        val period = selectedPeriod
        // With a selection, the strip shows that period's notification type and pre-notification
        // label and opens its settings when tapped. Without one, it shows the city, shows the
        // warning icon when location auto-detect is on, and opens the location picker when tapped.
        if (period != null) {
            requireView().findViewById<LinearLayout>(ViewIds.noPeriodLayout).visibility = View.GONE
            requireView().findViewById<LinearLayout>(ViewIds.periodLayout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(ViewIds.periodNameText).text = ": ${period.setting.notifType}"
            requireView().findViewById<TextView>(ViewIds.periodValueText).text = ": ${period.setting.prenotifLabel}"
            requireView().findViewById<LinearLayout>(ViewIds.periodLayout).setOnClickListener {
                openPeriodPreference(period, it)
            }
        } else {
            requireView().findViewById<LinearLayout>(ViewIds.periodLayout).visibility = View.GONE
            requireView().findViewById<LinearLayout>(ViewIds.noPeriodLayout).visibility = View.VISIBLE
            requireView().findViewById<ImageView>(ViewIds.warningIcon).visibility = if (AppSettings.autoDetectLocation) View.VISIBLE else View.GONE
            requireView().findViewById<TextView>(ViewIds.batteryWarningText).text = AppSettings.city
            requireView().findViewById<LinearLayout>(ViewIds.noPeriodLayout).setOnClickListener {
                openLocationPicker(it)
            }
        }
        // Runs last so the title, sky and status bar reflect whatever selection state was settled
        // above.
        updateTitles()
        animateSky(animate)
        updateStatusBar()
    }

    fun updateStatusBar() {
        // The cast assumes the fragment is hosted by MainActivity and throws under any other
        // activity.
        val activity = activity as MainActivity
        val period = selectedPeriod?.period ?: actualCurrent.period
        activity.animateMenuSelection(getColor(period.skyColor))
    }

    fun findActivePeriod(): PeriodTime {
        // Searches every period, including hidden ones, using the real-range check, and throws if
        // none match.
        return periods.firstOrNull { it.isInRealRange() } ?: throw IllegalStateException("Invalid")
    }

    fun findCurrentInRange(): PeriodTime {
        // Searches only shown periods, using the display-range check, and throws if none match. A
        // shown period therefore has to cover the current time.
        return periods.filter { it.period.shown }.firstOrNull { it.isInRange() } ?: throw IllegalStateException("Invalid")
    }

    /**
     * Recomputes both current periods, then moves the header into place without the eased motion.
     * The old timer is cancelled before a new one starts, so only one countdown task ever runs.
     */
    fun startCountdown() {
        current = findCurrentInRange()
        actualCurrent = findActivePeriod()
        updateSettingsView(true)
        timer?.cancel()
        val handle = Timer()
        val reference = WeakReference<TextView>(view?.findViewById(ViewIds.countdownText))
        handle.scheduleAtFixedRate(CountdownTask(reference), 0L, 1000L)
        timer = handle
    }

    fun loadSchedule() {
        runInDatabaseBackground("read_schedule_home") {
            val loaded = ScheduleLoader.loadYesterdayToTomorrow(AppSettings.regionId)
            // With fewer than three rows, nothing is rebuilt and the previous chain stays in
            // place. Otherwise the first three rows are used as the previous, current and next
            // day.
            if (loaded.size >= 3) {
                val prev = loaded[0]
                val current = loaded[1]
                val next = loaded[2]
                // This current is the loaded row and shadows the fragment's current field inside
                // this block.
                schedule = current
                // Today's period times come from the fresh Calendar's own date with the row's hour
                // and minute. The month is lowered by one for Calendar's zero-based months, and
                // seconds are set to zero.
                val imsak = PeriodTime(
                    ImsakPeriod,
                    Calendar.getInstance().apply {
                        set(getYear(), getMonth() - 1, getDayOfMonth(), current.imsakHour, current.imsakMinute, 0)
                    }
                )
                val shubuh = PeriodTime(
                    ShubuhPeriod,
                    Calendar.getInstance().apply {
                        set(getYear(), getMonth() - 1, getDayOfMonth(), current.shubuhHour, current.shubuhMinute, 0)
                    }
                )
                val rise = PeriodTime(
                    RisePeriod,
                    Calendar.getInstance().apply {
                        set(getYear(), getMonth() - 1, getDayOfMonth(), current.riseHour, current.riseMinute, 0)
                    }
                )
                val dhuha = PeriodTime(
                    DhuhaPeriod,
                    Calendar.getInstance().apply {
                        set(getYear(), getMonth() - 1, getDayOfMonth(), current.dhuhaHour, current.dhuhaMinute, 0)
                    }
                )
                val dhuhur = PeriodTime(
                    DhuhurPeriod,
                    Calendar.getInstance().apply {
                        set(getYear(), getMonth() - 1, getDayOfMonth(), current.dhuhurHour, current.dhuhurMinute, 0)
                    }
                )
                val ashar = PeriodTime(
                    AsharPeriod,
                    Calendar.getInstance().apply {
                        set(getYear(), getMonth() - 1, getDayOfMonth(), current.asharHour, current.asharMinute, 0)
                    }
                )
                val maghrib = PeriodTime(
                    MaghribPeriod,
                    Calendar.getInstance().apply {
                        set(getYear(), getMonth() - 1, getDayOfMonth(), current.maghribHour, current.maghribMinute, 0)
                    }
                )
                val isya = PeriodTime(
                    IsyaPeriod,
                    Calendar.getInstance().apply {
                        set(getYear(), getMonth() - 1, getDayOfMonth(), current.isyaHour, current.isyaMinute, 0)
                    }
                )
                // The previous day's isya and the next day's imsak and shubuh come from the
                // neighbouring rows' dates. The chain therefore runs from yesterday evening to
                // tomorrow morning.
                val prevIsya = PeriodTime(
                    IsyaPeriod,
                    Calendar.getInstance().apply {
                        set(prev.year, prev.month - 1, prev.day, prev.isyaHour, prev.isyaMinute, 0)
                    }
                )
                val nextImsak = PeriodTime(
                    ImsakPeriod,
                    Calendar.getInstance().apply {
                        set(next.year, next.month - 1, next.day, next.imsakHour, next.imsakMinute, 0)
                    }
                )
                val nextShubuh = PeriodTime(
                    ShubuhPeriod,
                    Calendar.getInstance().apply {
                        set(next.year, next.month - 1, next.day, next.shubuhHour, next.shubuhMinute, 0)
                    }
                )
                val imsakOn = AppSettings.imsakShown
                val riseOn = AppSettings.riseShown
                val dhuhaOn = AppSettings.dhuhaShown
                // The display chain skips imsak, rise and dhuha when their settings hide them.
                // Example: with rise hidden and dhuha shown, shubuh links forward to dhuha and
                // dhuha links back to shubuh.
                prevIsya.setChaining(null, if (imsakOn) imsak else shubuh)
                imsak.setChaining(prevIsya, shubuh)
                shubuh.setChaining(if (imsakOn) imsak else prevIsya, if (riseOn) rise else if (dhuhaOn) dhuha else dhuhur)
                rise.setChaining(shubuh, if (dhuhaOn) dhuha else dhuhur)
                dhuha.setChaining(if (riseOn) rise else shubuh, dhuhur)
                dhuhur.setChaining(if (dhuhaOn) dhuha else if (riseOn) rise else shubuh, ashar)
                ashar.setChaining(dhuhur, maghrib)
                maghrib.setChaining(ashar, isya)
                isya.setChaining(maghrib, if (imsakOn) nextImsak else nextShubuh)
                nextImsak.setChaining(isya, nextShubuh)
                nextShubuh.setChaining(if (imsakOn) nextImsak else isya, null)

                // The real chain links all eleven periods in order, whatever the visibility
                // settings say.
                prevIsya.setRealChaining(null, imsak)
                imsak.setRealChaining(prevIsya, shubuh)
                shubuh.setRealChaining(imsak, rise)
                rise.setRealChaining(shubuh, dhuha)
                dhuha.setRealChaining(rise, dhuhur)
                dhuhur.setRealChaining(dhuha, ashar)
                ashar.setRealChaining(dhuhur, maghrib)
                maghrib.setRealChaining(ashar, isya)
                isya.setRealChaining(maghrib, nextImsak)
                nextImsak.setRealChaining(isya, nextShubuh)
                nextShubuh.setRealChaining(nextImsak, null)
                periods = listOf(prevIsya, imsak, shubuh, rise, dhuha, dhuhur, ashar, maghrib, isya, nextImsak, nextShubuh)
                // Countdown and cards are set up on the main thread only after periods is fully
                // assigned, because both read it straight away.
                runOnMainThread {
                    startCountdown()
                    buildCards()
                    refreshPending = true
                }
            } else {
                refreshPending = false
            }
        }
    }

    /**
     * Stops the countdown while paused. onResume reloads the schedule and starts a new timer.
     */
    override fun onPause() {
        super.onPause()
        timer?.cancel()
    }

    override fun onResume() {
        super.onResume()
        loadSchedule()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        // With no item animator, the per-minute full-dataset refreshes redraw without change
        // animations.
        recyclerView.itemAnimator = null
    }

    override fun consumeBackPress(): Boolean {
        // The first back press while a card is selected only clears the selection and consumes the
        // event. Otherwise the press is passed on.
        return if (selectedPeriod != null) {
            selectedPeriod = null
            updateSettingsView()
            adapter.notifyAdapterDataSetChanged()
            true
        } else {
            false
        }
    }

    override fun onStart() {
        // After a load has succeeded, a restart clears the selection and recolours the status bar
        // from actualCurrent before the superclass runs.
        if (refreshPending) {
            selectedPeriod = null
            updateStatusBar()
        }
        super.onStart()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Codes 239 and 244 match the settings sheet and location picker opened above. A
        // successful result from either reloads the schedule.
        if ((requestCode == 239 || requestCode == 244) && resultCode == Activity.RESULT_OK) {
            loadSchedule()
        }
    }
}
