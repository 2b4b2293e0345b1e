/*
 * Gives the app shared top-level helpers: Indonesian day and month names, date formatting, the
 * hijri date line, permission and debug checks, ripple and dialog helpers, store and FAQ
 * navigation, the region list and schedule keys and URLs. Most of them read the application object
 * through `context`, so they take no Context argument but need the application to exist already.
 * The month helpers expect months from 1 to 12, while Calendar.MONTH counts from 0, so
 * getCurrentMonth, Calendar.getMonth and getTodayDateString add 1 first. The run...Background
 * wrappers differ only in the queue name they pass to BackgroundTasks.
 */
package app.core

import android.Manifest
import android.app.Dialog
import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.period.City
import preferences.AppSettings
import app.prayer.PrayerTime
import app.settings.WebViewFragment
import app.util.BackgroundTasks
import app.util.HijriCalendar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velmerex.usholli.R
import com.velmerex.usholli.UsholliApplication
import java.io.BufferedReader
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The getter reads UsholliApplication.app on each access, so it always returns the current
 * application object.
 */
val context: UsholliApplication
    get() = UsholliApplication.app

/**
 * Returns an empty string when the package manager, the package info or its versionName is null.
 */
fun getAppVersionName(): String = context.packageManager?.getPackageInfo(
    context.packageName, 0
)?.versionName.orEmpty()

fun getColor(color:Int): Int = ContextCompat.getColor(context, color)

/**
 * Takes Calendar.DAY_OF_WEEK values, which run from SUNDAY = 1 to SATURDAY = 7; any other value
 * throws.
 */
fun getDayName(day: Int): String = when (day) {
    Calendar.MONDAY -> "Senin"
    Calendar.TUESDAY -> "Selasa"
    Calendar.WEDNESDAY -> "Rabu"
    Calendar.THURSDAY -> "Kamis"
    Calendar.FRIDAY -> "Jumat"
    Calendar.SATURDAY -> "Sabtu"
    Calendar.SUNDAY -> "Minggu"
    else -> throw IllegalArgumentException("Invalid gregorian month index")
}

/**
 * Months count from 1 here: since Calendar.JANUARY is 0, an input of 1 gives "Januari", 12 gives
 * "Desember", and 0 throws.
 */
fun getMonthName(month: Int): String = when(month) {
    Calendar.JANUARY + 1 -> "Januari"
    Calendar.FEBRUARY + 1 -> "Februari"
    Calendar.MARCH + 1 -> "Maret"
    Calendar.APRIL + 1 -> "April"
    Calendar.MAY + 1 -> "Mei"
    Calendar.JUNE + 1 -> "Juni"
    Calendar.JULY + 1 -> "Juli"
    Calendar.AUGUST + 1 -> "Agustus"
    Calendar.SEPTEMBER + 1 -> "September"
    Calendar.OCTOBER + 1 -> "Oktober"
    Calendar.NOVEMBER + 1 -> "November"
    Calendar.DECEMBER + 1 -> "Desember"
    else -> throw IllegalArgumentException("Invalid gregorian month index")
}

/**
 * Takes hijri months from 1 to 12; getHijriDateText adds 1 to the zero-based month before calling
 * this.
 */
fun getHijriMonthName(month: Int): String = when(month) {
    1 -> "Muharram"
    2 -> "Shafar"
    3 -> "Rabi'ul Awwal"
    4 -> "Rabi'ul Akhir"
    5 -> "Jumadil Awwal"
    6 -> "Jumadil Akhir"
    7 -> "Rajab"
    8 -> "Sya'ban"
    9 -> "Ramadhan"
    10 -> "Syawal"
    11 -> "Dzulqa'dah"
    12 -> "Dzulhijjah"
    else -> throw IllegalArgumentException("Invalid hijri month index")
}

/**
 * The alarm-mode setting shows from Android 6, whose idle mode is what delays exact alarms.
 */
fun isNotificationSectionEnabled(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

/**
 * System resources give the whole display's width in pixels, regardless of the app's own
 * configuration.
 */
fun getScreenWidth(): Int {
    return Resources.getSystem().displayMetrics.widthPixels
}

fun getSimpleDate(): String {
    return formatDate(Date())
}

/**
 * Makes a new formatter on each call because SimpleDateFormat keeps mutable state between calls.
 * For example, 7 March 2024 gives "07-03-24", the date key that the widget analytics compare.
 */
fun formatDate(date: Date): String {
    val sdf = SimpleDateFormat("dd-MM-yy", Locale.getDefault())
    return sdf.format(date)
}

/**
 * Checks only fine location; coarse location alone returns false.
 */
fun hasLocationPermission(): Boolean =
    ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

/**
 * A fragment with no activity counts as finishing, so callers skip UI work when it is detached.
 */
fun Fragment.isActivityFinishing(): Boolean {
    val activity = this.activity
    return if (activity != null) {
        activity.isFinishing
    } else {
        true
    }
}

/**
 * Returns the result of Log.i, the number of bytes written.
 */
fun logInfo(message: String): Int = Log.i("yayaya", message)

/**
 * Changes only FrameLayout views and leaves any other view as it was. The theme attribute resolves
 * to a drawable resource id, and the TypedArray is recycled once the id has been read.
 */
fun View.setRippleBackground(enable: Boolean) {
    if (this is FrameLayout) {
        if (enable) {
            val attrs = intArrayOf(R.attr.selectableItemBackgroundBorderless)
            val typedArray = context.obtainStyledAttributes(attrs)
            val backgroundResource = typedArray.getResourceId(0, 0)
            background = ContextCompat.getDrawable(context, backgroundResource)
            typedArray.recycle()
        } else {
            background = null
        }
    }
}

/**
 * FrameLayout has offered setForeground on every API level, while View gained it only in Android
 * 6, so the same FrameLayout check applies here.
 */
fun View.setRippleForeground(enable: Boolean) {
    if (this is FrameLayout) {
        if (enable) {
            val attrs = intArrayOf(R.attr.selectableItemBackground)
            val typedArray = context.obtainStyledAttributes(attrs)
            val backgroundResource = typedArray.getResourceId(0, 0)
            foreground = ContextCompat.getDrawable(context, backgroundResource)
            typedArray.recycle()
        } else {
            foreground = null
        }
    }
}

/**
 * The dialog cannot be cancelled by the user and is already showing, so the caller must keep the
 * returned Dialog and dismiss it.
 */
fun showProgressDialog(context: Context?): Dialog {
    val progressDialog = ProgressDialog(context)
    progressDialog.setMessage("Memperbarui data...")
    progressDialog.setCancelable(false)
    progressDialog.show()

    return progressDialog
}

fun getCurrentDay(): Int = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

fun getCurrentHour(): Int = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)

fun getCurrentMinute(): Int = Calendar.getInstance().get(Calendar.MINUTE)

/**
 * Adds 1 so the result fits getMonthName, for example 3 for March.
 */
fun getCurrentMonth(): Int = Calendar.getInstance().get(Calendar.MONTH) + 1

fun getCurrentYear(): Int = Calendar.getInstance().get(Calendar.YEAR)

/**
 * Converts now and maghrib to seconds since midnight; maghrib's seconds are taken as zero. For
 * example, at 19:00 with maghrib at 18:05, 68400 >= 65100, so add is 1 and the hijri day moves
 * forward.
 */
fun getHijriDateText(todaySchedule: PrayerTime): String {
    val gregorian = Calendar.getInstance()
    val currentTotalSecond = gregorian.get(Calendar.HOUR_OF_DAY) * 3600 + gregorian.get(Calendar.MINUTE) * 60 + gregorian.get(Calendar.SECOND)
    val maghribTotalSecond = todaySchedule.maghribHour * 3600 + todaySchedule.maghribMinute * 60

    // The hijri day starts at maghrib
    val add = if (currentTotalSecond >= maghribTotalSecond) 1 else 0
    // With a stored correction of 1 this offset is 0, so only the maghrib rule shifts the day.
    val dateAdjustment = AppSettings.hijriCorrection - 1

    val hijriDate = HijriCalendar.toHijri(dateAdjustment + add)

    // Uses indices 5, 6 and 7 of the result as day, zero-based month and year. The day is padded,
    // so the output looks like "05 Ramadhan <year> H".
    return "${hijriDate[5].padTwoDigits()} ${getHijriMonthName(hijriDate[6] + 1)} ${hijriDate[7]} H"
}

fun Calendar.getMinute(): Int = this.get(Calendar.MINUTE)

fun Calendar.getHour(): Int = this.get(Calendar.HOUR_OF_DAY)

fun Calendar.getDayOfMonth(): Int = this.get(Calendar.DAY_OF_MONTH)

/**
 * Returns months from 1 to 12, matching getMonthName and getCurrentMonth.
 */
fun Calendar.getMonth(): Int = this.get(Calendar.MONTH) + 1

fun Calendar.getYear(): Int = this.get(Calendar.YEAR)

fun isDebuggable(): Boolean {
    val appContext: Context = context.applicationContext
    val applicationInfo: ApplicationInfo = appContext.applicationInfo
    // In Kotlin the infix `and` binds tighter than `!=`, so this tests whether the debuggable flag
    // bit is set.
    return 0 != applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE
}

/**
 * The FAQ page's address goes to WebViewFragment as its "url" argument, and the dialog is shown
 * under the tag "faq".
 */
fun showFaqDialog(fm: FragmentManager?) {
    val faqDialog = WebViewFragment()
    val bundle = Bundle()
    bundle.putString("url", "https://appdev.example/faq/usholli/")
    faqDialog.arguments = bundle
    faqDialog.showSafely(fm, "faq")
}

/**
 * Tries the store app's market: scheme first; if no activity can handle it, opens the store's web
 * page for the same package.
 */
fun openPlayStore(fragment: Fragment) {
    val appPackageName: String? = fragment.context?.packageName
    try {
        fragment.startActivity(Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=$appPackageName")))
    } catch (anfe: ActivityNotFoundException) {
        fragment.startActivity(Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
    }
}

/**
 * Pads to at least two digits, so 7 gives "07" and 12 stays "12".
 */
fun Int.padTwoDigits(): String = String.format("%02d", this)

/**
 * Joins the raw JSON lines with no separator, then parses them with Gson. The anonymous TypeToken
 * subclass keeps the ArrayList<City> element type available at runtime.
 */
fun loadRegions(): List<City> {
    val inputStream = context.resources.openRawResource(R.raw.location)
    val regionsText = BufferedReader(
        InputStreamReader(inputStream)
    ).readLines().joinToString("")

    return Gson().fromJson(regionsText, object: TypeToken<ArrayList<City>>() {}.type)
}

/**
 * Always queues the block for later, even when called on the main thread; returns Handler.post's
 * result, true when the block was queued.
 */
inline fun runOnMainThread(crossinline runnable: () -> Unit): Boolean =
    Handler(Looper.getMainLooper()).post { runnable() }

/**
 * Passes the caller's id and the "bg_database" queue name; the download and schedule wrappers
 * below differ only in that name.
 */
inline fun runInDatabaseBackground(id: String, crossinline runnable: () -> Unit) {
    BackgroundTasks.submit({ runnable() }, id, "bg_database")
}

inline fun runInDownloadBackground(id: String, crossinline runnable: () -> Unit) {
    BackgroundTasks.submit({ runnable() }, id, "bg_download")
}

inline fun runInScheduleBackground(id: String, crossinline runnable: () -> Unit) {
    BackgroundTasks.submit({ runnable() }, id, "bg_schedule")
}

/**
 * Uses the application context, so it works without an activity.
 */
fun showLongToast(message: String?) {
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}

fun showShortToast(message: String?) {
    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
}

/**
 * The receiver is a string resource id, such as R.string.x.getStringById().
 */
inline fun Int.getStringById(): String = context.getString(this)

/**
 * Truncates instead of rounding: 10 dp at density 2.625 gives 26.25, which becomes 26.
 */
fun dpToPx(dp: Int): Int = (dp * context.resources.displayMetrics.density).toInt()

/**
 * Minutes since midnight follow the bar. For example, period "p", year 2024, month 3, day 7, 05:30
 * gives "p-20240307|330". Year and month have no separator between them.
 */
fun buildScheduleKey(periodId: String, year: Int, month: Int, day: Int, hour: Int, minute: Int): String = "$periodId-$year${month.padTwoDigits()}${day.padTwoDigits()}|${hour*60+minute}"

/**
 * The host that schedule and adzan downloads come from: [defaultHost], unless the system property
 * "usholli.fileHost" names another host, such as the stand-in file host from stubs/.
 */
fun fileHost(defaultHost: String): String = System.getProperty("usholli.fileHost") ?: defaultHost

/**
 * Uses the year as a folder and "<regionId>_<year>.json" as the file name, so region 12 in 2024
 * ends in "/schedule/2024/12_2024.json" under the host from fileHost.
 */
fun buildScheduleUrl(regionId: Int, year: Int): String = "${fileHost("https://bitbucket.org")}/appdev/usholli-schedule/raw/v3/schedule/$year/${regionId}_$year.json"

/**
 * Thursday 7 March 2024 gives "Kamis, 07 Maret 2024"; the month gets +1 because getMonthName
 * counts months from 1.
 */
fun getTodayDateString(): String {
    val calendar = Calendar.getInstance()
    val dayNumber = calendar[Calendar.DATE]
    val dayName = getDayName(calendar[Calendar.DAY_OF_WEEK])
    val monthName = getMonthName(calendar[Calendar.MONTH] + 1)
    val yearNumber = calendar[Calendar.YEAR]
    return "$dayName, ${dayNumber.padTwoDigits()} $monthName $yearNumber"
}
