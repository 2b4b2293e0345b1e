package testing

import android.location.Address
import android.location.Geocoder
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The Geocoder as a test's shadow: it finds no address, as the one Robolectric gives, and notes for
 * each lookup whether it ran on the main thread, where a network lookup would freeze the screen.
 */
@Implements(Geocoder::class)
class GeocoderThreads {
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
        // Lookups can arrive from background threads, hence the copy-on-write list.
        onMainThread += Looper.myLooper() == Looper.getMainLooper()
        return emptyList()
    }

    companion object {
        /**
         * TestApp.start clears it, so it holds only the current test's lookups.
         */
        val onMainThread = CopyOnWriteArrayList<Boolean>()

        @JvmStatic @Implementation
        fun isPresent() = true
    }
}
