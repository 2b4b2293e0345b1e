/*
 * Runs the app's main screen. On create it syncs schedule data through RemoteData behind a
 * progress dialog, and only after that succeeds does initializeApp reset alarms, ask for
 * permissions, wire the bottom menu and fetch missing adzan sounds. If the sync callback reports
 * false, a location picker is shown under request code 342, and onActivityResult then either
 * starts initializeApp or closes the activity. The bottom menu pairs four views with four icon
 * pairs by index, and selectMenu and animateMenuSelection share menuViews, iconColor and
 * runningAnimator. Adzan audio is fetched by an AsyncTask into the cache directory, and the saved
 * paths are stored in AppSettings.
 */
package com.velmerex.usholli.activity

import app.menu.AlarmScheduler
import android.Manifest
import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.AlarmManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.velmerex.usholli.R
import app.core.AnalyticsLogger
import app.core.ViewIds
import app.core.context
import app.core.fileHost
import app.core.getColor as color
import app.core.setRippleForeground
import app.core.showLongToast
import app.core.showProgressDialog
import app.core.showShortToast
import app.settings.HomeFragment
import app.settings.LocationPagerFragment
import app.settings.QiblaFragment
import app.settings.SettingsFragment
import preferences.AppSettings
import app.location.RemoteData
import app.schedule.ScheduleRefresher
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import ui.BackPressHandler
import ui.BaseActivity

class MainActivity : BaseActivity() {

    /**
     * The menu entry last highlighted by selectMenu, which animateMenuSelection recolors; it stays
     * null until the first tab is selected, so an earlier color change animates only the status
     * bar.
     */
    var menuViews: Triple<FrameLayout, ImageView, TextView>? = null
        private set
    /**
     * Highlight color for the selected entry. It starts as the default text color, so at first a
     * selection shows only as an icon swap; animateMenuSelection replaces it for later selections.
     */
    private var iconColor = 0

    /**
     * Index i holds the active (first) and inactive (second) drawable for the entry at index i of
     * menuItems, so both lists must stay in the same order.
     */
    val menuIcons: List<Pair<Int, Int>>
        get() = listOf(
            R.drawable.ic_schedule_active to R.drawable.ic_schedule_inactive,
            R.drawable.ic_compass_active to R.drawable.ic_compass_inactive,
            R.drawable.ic_mosque_active to R.drawable.ic_mosque_inactive,
            R.drawable.ic_setting_active to R.drawable.ic_setting_inactive
        )

    /**
     * Looks the views up again on each access, in the order schedule, compass, mosque, setting,
     * which is the order that selectMenu indexes.
     */
    val menuItems: List<Triple<FrameLayout, ImageView, TextView>>
        get() = listOf(
            Triple<FrameLayout, ImageView, TextView>(findViewById(ViewIds.navSchedule), findViewById(ViewIds.iconSchedule), findViewById(ViewIds.labelSchedule)),
            Triple<FrameLayout, ImageView, TextView>(findViewById(ViewIds.navCompass), findViewById(ViewIds.iconCompass), findViewById(ViewIds.labelCompass)),
            Triple<FrameLayout, ImageView, TextView>(findViewById(ViewIds.navMosque), findViewById(ViewIds.iconMosque), findViewById(ViewIds.labelMosque)),
            Triple<FrameLayout, ImageView, TextView>(findViewById(ViewIds.navSetting), findViewById(ViewIds.iconSetting), findViewById(ViewIds.labelSetting))
        )

    /**
     * Animation of the selected entry's color; it is cleared when it ends and cancelled by
     * selectMenu or a newer animateMenuSelection, so an older animation stops writing those views.
     */
    var runningAnimator: Animator? = null

    init {
        setLayoutResId(R.layout.activity_main)
        iconColor = color(R.color.text)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadLocationData(savedInstanceState == null)
        if (savedInstanceState == null) {
            // Logged only on a fresh start, not when the activity is recreated from saved state.
            AnalyticsLogger.logAppOpened()
        }
        logRegion()
    }

    /**
     * Resets alarms with two callbacks: the first finishes setup, and the second downloads the
     * next year's data and, on success, calls initializeApp again so the alarms are reset against
     * it. Every callback checks isFinishing first, because it may arrive after the activity has
     * begun to close.
     */
    private fun initializeApp() {
        AlarmScheduler.resetAlarms(this,
            {
                if (!isFinishing) {
                    ScheduleRefresher.refresh()
                    // Without permission the schedule is not fetched here;
                    // onRequestPermissionsResult fetches it once request 99 is granted.
                    if (ensureLocationPermission()) {
                        fetchPrayerSchedule()
                    }
                    requestNotificationPermission()
                    requestExactAlarmPermission()
                    // Ends with a click on the schedule tab, so the first fragment appears only
                    // after the alarms are reset.
                    setupMenuListeners()
                    downloadAdzanSounds()
                }
            },
            {
                if (!isFinishing) {
                    val loadingDialog = showProgressDialog(this)
                    RemoteData.downloadNextYear { success ->
                        if (!isFinishing) {
                            loadingDialog.dismiss()
                            if (success) {
                                initializeApp()
                            } else {
                                showShortToast("Gagal mengambil data, pastikan koneksi internet Anda tersedia")
                            }
                        }
                    }
                }
            }
        )
    }

    private fun loadLocationData(isFirstLaunch: Boolean) {
        if (isFinishing) return
        val loadingDialog = showProgressDialog(this)
        // The first callback leads to initializeApp on true or to the location picker on false;
        // the second only closes the dialog and shows a connection message.
        RemoteData.syncScheduleWithVersion(
            { success ->
                if (!isFinishing) {
                    loadingDialog.dismiss()
                    if (success) {
                        initializeApp()
                    } else {
                        val locationPagerFragment = LocationPagerFragment()
                        // 342 is the request code that onActivityResult answers by starting setup
                        // on RESULT_OK or by finishing the activity otherwise.
                        locationPagerFragment.setTargetFragment(null, 342)
                        locationPagerFragment.show(supportFragmentManager, "location")
                    }
                }
            },
            {
                if (!isFinishing) {
                    loadingDialog.dismiss()
                    showShortToast("Gagal mengambil data, pastikan koneksi internet Anda tersedia")
                }
            }
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the location request uses code 99; the notification request uses 0, and its result
        // is ignored here.
        if (requestCode == 99 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED && hasFineLocationPermission()) {
            fetchPrayerSchedule()
        }
    }

    private fun fetchPrayerSchedule() {
        // On a failed sync nothing changes; on success alarms are rescheduled, and the schedule
        // reloads only if the schedule tab is showing.
        if (AppSettings.autoDetectLocation) {
            RemoteData.syncScheduleWithLocation { _, success ->
                if (success) {
                    AlarmScheduler.resetAlarms(context)
                    val homeFragment = currentFragment as? HomeFragment
                    homeFragment?.loadSchedule()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 342) {
            if (resultCode == RESULT_OK) {
                initializeApp()
            } else {
                finish()
            }
        }
    }

    override fun onBackPressed() {
        // A fragment implementing BackPressHandler gets the first chance; a null fragment, or one
        // without that interface, counts as not handled, and the app exits.
        val handled = (currentFragment as? BackPressHandler)?.consumeBackPress() ?: false
        if (!handled) {
            ExitActivity.exit(this)
        }
    }

    /**
     * Returns true only when fine location is already granted. A request is made only when no
     * rationale is expected, as on the first ask; when a rationale is expected, this returns false
     * without asking.
     */
    private fun ensureLocationPermission(): Boolean {
        if (!hasFineLocationPermission()) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestLocationPermission()
            }
            return false
        }
        return true
    }

    private fun hasFineLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestLocationPermission() {
        ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 99)
    }

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        }
    }

    private fun requestExactAlarmPermission() {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
        // canScheduleExactAlarms exists from API 31; when it returns false, a toast is shown and
        // the system screen for exact alarms is opened.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && alarmManager != null) {
            if (!alarmManager.canScheduleExactAlarms()) {
                showLongToast("Mohon ijinkan aplikasi untuk menampilkan notifikasi adzan")
                ContextCompat.startActivity(this, Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM"), null)
            }
        }
    }

    private fun setupMenuListeners() {
        menuItems.forEach { it.first.setRippleForeground(true) }

        findViewById<FrameLayout>(ViewIds.navSchedule).setOnClickListener {
            replaceFragment(HomeFragment())
            selectMenu(0)
        }

        findViewById<FrameLayout>(ViewIds.navCompass).setOnClickListener {
            replaceFragment(QiblaFragment())
            selectMenu(1)
        }

        // The mosque entry never calls selectMenu, so the highlighted tab and the shown fragment
        // stay unchanged.
        findViewById<FrameLayout>(ViewIds.navMosque).setOnClickListener {
            AlertDialog.Builder(it.context)
                .setMessage("Mohon maaf, Usholli tidak lagi menyediakan data masjid di dalam aplikasi. Namun Anda masih tetap dapat mencari masjid melalui aplikasi Google Maps, apakah Anda ingin membukanya sekarang?")
                .setPositiveButton("Ya") { _, _ ->
                    try {
                        // A geo URI at 0,0 with a query asks the map app to search for the term
                        // around the user rather than at those coordinates.
                        val geoUri = Uri.parse("geo:0,0?q=mosque")
                        val mapIntent = Intent(Intent.ACTION_VIEW, geoUri)
                        // Pinning the Maps package makes startActivity throw
                        // ActivityNotFoundException when Maps is absent, and the catch turns that
                        // into a toast.
                        mapIntent.setPackage("com.google.android.apps.maps")
                        startActivity(mapIntent)
                    } catch (e: ActivityNotFoundException) {
                        showShortToast("Tidak dapat melakukan pencarian karena aplikasi Google Maps tidak terpasang di smartphone Anda.")
                    }
                    // Logged whether or not Maps opened.
                    AnalyticsLogger.logMosqueSearch()
                }
                .setNegativeButton("Tidak", null)
                .create()
                .show()
        }

        findViewById<FrameLayout>(ViewIds.navSetting).setOnClickListener {
            replaceFragment(SettingsFragment())
            selectMenu(3)
        }

        // When setup runs again, replaceFragment skips a fragment of the same class and only the
        // highlight is reapplied.
        findViewById<FrameLayout>(ViewIds.navSchedule).performClick()
    }

    private fun replaceFragment(fragment: Fragment) {
        // Compares classes so that tapping the current tab does not rebuild its fragment;
        // currentFragment is set before the commit, so onBackPressed sees the new fragment at
        // once.
        if (currentFragment?.javaClass != fragment.javaClass) {
            currentFragment = fragment
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit()
        }
    }

    private fun selectMenu(selectedIndex: Int) {
        // Cancelling first means the cancel listener, which resets entries to the default color,
        // runs before the new entry is highlighted below rather than after it.
        runningAnimator?.cancel()
        val icons = menuIcons
        // Every entry is reset to the default color and its inactive icon before the chosen one is
        // highlighted, so exactly one entry shows the active state.
        menuItems.forEachIndexed { index, menuViews ->
            menuViews.second.setColorFilter(color(R.color.text))
            menuViews.third.setTextColor(color(R.color.text))
            menuViews.second.setImageResource(icons[index].second)
        }
        val selectedMenu = menuItems[selectedIndex]
        selectedMenu.second.setColorFilter(iconColor)
        selectedMenu.third.setTextColor(iconColor)
        selectedMenu.second.setImageResource(icons[selectedIndex].first)
        // Stored so that animateMenuSelection knows which entry to recolor.
        menuViews = selectedMenu
    }

    fun animateMenuSelection(newColor: Int) {
        // Saved first, so entries selected later use the new color even while this animation is
        // still running.
        iconColor = newColor
        menuViews?.let { menu ->
            runningAnimator?.cancel()
            // Starts from the label's current color, so a change that interrupts another one
            // continues from the blend where that one stopped, not from its old target.
            val animator = ValueAnimator.ofObject(ArgbEvaluator(), menu.third.currentTextColor, newColor)
            animator.duration = 1000L
            animator.addUpdateListener {
                val value = it.animatedValue as Int
                menu.second.setColorFilter(value)
                menu.third.setTextColor(value)
            }
            animator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationEnd(animation: Animator) {
                    runningAnimator = null
                }
                override fun onAnimationCancel(animation: Animator) {
                    // menuViews is read when the cancel happens, so the entry selected at that
                    // moment keeps its color while all the others return to the default.
                    menuItems.filter { it != menuViews }.forEach { 
                        it.second.setColorFilter(color(R.color.text))
                        it.third.setTextColor(color(R.color.text))
                    }
                }
                override fun onAnimationStart(animation: Animator) {}
            })
            animator.start()
            runningAnimator = animator
        }

        val win = window
        // Android draws statusBarColor only when the window draws system bar backgrounds and the
        // status bar is not translucent, which is why both flags are set.
        win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // This animator is not kept in runningAnimator, so selectMenu never cancels it, and it
        // runs even when no entry has been selected yet.
        val animator = ValueAnimator.ofObject(ArgbEvaluator(), win.statusBarColor, newColor)
        animator.duration = 1000L
        animator.addUpdateListener {
            win.statusBarColor = it.animatedValue as Int
        }
        animator.start()
    }

    private fun downloadAdzanSounds() {
        val downloadList = ArrayList<Pair<String, String>>()
        // An empty stored path or a missing file queues a download; for example, a valid adzan
        // path with an empty Shubuh path queues only adzan_shubuh.
        val adzanFile = if (AppSettings.adzanNotificationUrl.isEmpty()) null else File(AppSettings.adzanNotificationUrl)
        if (adzanFile == null || !adzanFile.exists()) {
            // The keys adzan and adzan_shubuh are also the cache file names and the keys that
            // onPostExecute matches, so they must stay in step.
            downloadList.add("adzan" to "${fileHost("https://files.example")}/prayer-schedule/raw/v3/notification/adzan/adzan.mp3")
        }
        val shubuhFile = if (AppSettings.adzanShubuhNotificationUrl.isEmpty()) null else File(AppSettings.adzanShubuhNotificationUrl)
        if (shubuhFile == null || !shubuhFile.exists()) {
            downloadList.add("adzan_shubuh" to "${fileHost("https://files.example")}/prayer-schedule/raw/v3/notification/adzan/adzan_shubuh.mp3")
        }
        if (downloadList.isNotEmpty()) {
            val downloadTask = AdzanDownloadTask(this)
            // Handler() binds to the current thread's looper, here the main thread. cancel(true)
            // interrupts the worker and makes onCancelled run instead of onPostExecute, while a
            // task that has already finished is unaffected.
            val execution = downloadTask.execute(*downloadList.toTypedArray())
            // Give up on the download after three minutes
            Handler().postDelayed({ execution.cancel(true) }, 180000L)
        }
    }

    /**
     * onPreExecute and the result callbacks run on the main thread, while doInBackground runs on a
     * worker thread.
     */
    private class AdzanDownloadTask(private val activity: MainActivity) : AsyncTask<Pair<String, String>, Void, List<Pair<String, String>>>() {
        private var startTime: Long = 0

        override fun onPreExecute() {
            super.onPreExecute()
            activity.findViewById<LinearLayout>(ViewIds.loadingLayout).visibility = View.VISIBLE
            // Start of the elapsed time that is reported to analytics on success, failure and
            // cancel.
            startTime = System.currentTimeMillis()
        }

        /**
         * Each pair is a key and a URL, and each file is written to key.mp3 in the cache
         * directory. A failure on one file is logged and skipped, so the result lists only the
         * files that finished, in request order.
         */
        override fun doInBackground(vararg pairs: Pair<String, String>): List<Pair<String, String>> {
            val resultList = ArrayList<Pair<String, String>>()
            for (pair in pairs) {
                try {
                    val file = File(context.cacheDir, pair.first + ".mp3")
                    val url = URL(pair.second)
                    // Both streams are closed when a read or write fails too.
                    BufferedInputStream(url.openStream(), 8192).use { input ->
                        FileOutputStream(file).use { output ->
                            val buffer = ByteArray(1024)
                            var bytesRead: Int
                            // read returns -1 at the end of the stream; otherwise bytesRead holds
                            // how many bytes of the buffer were filled, and only that many are
                            // written.
                            while (input.read(buffer).also { bytesRead = it } != -1) {
                                output.write(buffer, 0, bytesRead)
                            }
                            output.flush()
                        }
                    }
                    resultList.add(pair.first to file.path)
                } catch (e: Exception) {
                    Log.e("Error: ", e.message ?: "Unknown")
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            }
            return resultList
        }

        /**
         * Paths are stored by key, and the two flags tell analytics which sounds arrived; for
         * example, if only the Shubuh file was requested and it succeeded, the flags are false and
         * true.
         */
        override fun onPostExecute(result: List<Pair<String, String>>) {
            activity.findViewById<LinearLayout>(ViewIds.loadingLayout).visibility = View.GONE
            if (result.isNotEmpty()) {
                var didDownloadRegular = false
                var didDownloadShubuh = false
                for (pair in result) {
                    if (pair.first == "adzan") {
                        AppSettings.adzanNotificationUrl = pair.second
                        didDownloadRegular = true
                    } else if (pair.first == "adzan_shubuh") {
                        AppSettings.adzanShubuhNotificationUrl = pair.second
                        didDownloadShubuh = true
                    }
                }
                AnalyticsLogger.logAdzanDownloaded(getElapsedMillis(), didDownloadRegular, didDownloadShubuh)
            } else {
                AnalyticsLogger.logAdzanDownloadFailed(getElapsedMillis())
                showDownloadError()
            }
        }

        /**
         * After cancel(true) this replaces onPostExecute, so a timeout also hides the loading
         * layout and reports failure, even if some files were already saved to the cache.
         */
        override fun onCancelled() {
            super.onCancelled()
            activity.findViewById<LinearLayout>(ViewIds.loadingLayout).visibility = View.GONE
            AnalyticsLogger.logAdzanDownloadFailed(getElapsedMillis())
            showDownloadError()
        }

        fun getElapsedMillis() = System.currentTimeMillis() - startTime

        private fun showDownloadError() {
            showLongToast("Gagal mengunduh suara adzan, notifikasi adzan akan diganti dengan takbir untuk sementara, silakan buka kembali aplikasi untuk memuat ulang.")
        }
    }

    /**
     * Runs on every create, including recreation, unlike the app-opened event.
     */
    private fun logRegion() {
        AnalyticsLogger.logRegion(AppSettings.regionId, AppSettings.province, AppSettings.city)
    }
}
