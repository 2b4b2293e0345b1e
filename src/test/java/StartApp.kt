import android.app.Dialog
import android.os.Looper
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import app.core.ViewIds
import com.velmerex.usholli.R
import com.velmerex.usholli.activity.MainActivity
import filehost.FileHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import testing.texts

/**
 * Starts the app as Android does, inside Robolectric, with the stand-in file host running, and
 * prints what the screen shows. With -Dusholli.pick=<city> it also picks that city in the location
 * picker of a first launch, as a user would, and prints the screen again. It asserts nothing; the
 * normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class StartApp {
    @Test
    fun start() {
        val host = FileHost().start()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // This waits in wall-clock time, not in Robolectric's clock, so work on other threads and
        // replies from the file host get real time to arrive.
        runFor(3000)
        print("after start", activity)
        System.getProperty("usholli.pick")?.let { city ->
            ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.findViewById<SearchView>(ViewIds.svSearch)?.setQuery(city, true)
            runFor(500)
            // Position 0 is the first city left after filtering. The null-safe calls skip the
            // click when no dialog or row is there.
            ShadowDialog.getShownDialogs().lastOrNull { it.isShowing }?.findViewById<RecyclerView>(ViewIds.rvCities)
                ?.findViewHolderForAdapterPosition(0)?.itemView?.performClick()
            runFor(4000)
            print("after picking $city", activity)
        }
        host.stop()
    }

    /**
     * Idles the main looper every 20 ms until millis of real time have passed, so that posted work
     * runs between sleeps.
     */
    private fun runFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun print(title: String, activity: MainActivity) {
        println("=== $title")
        println("screen: " + activity.window.decorView.texts().joinToString(" | "))
        ShadowDialog.getShownDialogs().filter(Dialog::isShowing).forEach {
            println("dialog: " + it.window!!.decorView.texts().joinToString(" | "))
        }
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
        println("title: ${activity.findViewById<androidx.appcompat.widget.Toolbar?>(R.id.toolbar)?.title}")
    }
}
