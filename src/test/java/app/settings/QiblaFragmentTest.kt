/*
 * Tests the qibla compass page. compass() launches the activity, waits for the home screen and
 * taps the compass tab. The helpers then push simulated fixes and sensor events straight into the
 * fragment. A fix fills the angle text with the bearing to the Kaaba, and accelerometer plus
 * magnetometer events turn the arrow relative to that bearing. The status text covers the waiting,
 * missing-sensor and missing-permission cases. Sensors and the permission are set up before
 * compass() in every test that needs them. setUp stores a region and its days so the home screen
 * loads before the tab switch.
 */
package app.settings

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import app.core.ViewIds
import com.velmerex.usholli.UsholliApplication
import com.velmerex.usholli.activity.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import testing.GeocoderThreads
import testing.TestApp
import testing.tap
import testing.texts
import kotlin.math.cos
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class QiblaFragmentTest {
    private val app get() = UsholliApplication.app

    @Before fun setUp() {
        TestApp.start()
        TestApp.storeRegion()
        TestApp.storeDays()
    }

    @After fun tearDown() = TestApp.stop()

    /**
     * Registers a default accelerometer and magnetometer on the shadow sensor manager. Without
     * them, getDefaultSensor in face() would find nothing.
     */
    private fun addSensors() = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD).forEach {
        shadowOf(app.getSystemService(SensorManager::class.java)).addSensor(ShadowSensor.newInstance(it))
    }

    /**
     * Set by each compass() call. A test must call compass() before using it to pause or resume
     * the activity.
     */
    private lateinit var controller: ActivityController<MainActivity>

    /**
     * Waits until the fragment is resumed, not merely current, so its sensor and location setup
     * has run before it is returned.
     */
    private fun compass(): QiblaFragment {
        controller = TestApp.launch()
        val activity = controller.get()
        TestApp.settle { activity.currentFragment is HomeFragment }
        activity.findViewById<android.view.View>(ViewIds.navCompass).performClick()
        TestApp.settle { (activity.currentFragment as? QiblaFragment)?.isResumed == true }
        return activity.currentFragment as QiblaFragment
    }

    /** The compass with both sensors and the location permission, once a fix in Jakarta has come. */
    private fun compassInJakarta(): QiblaFragment {
        addSensors()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        return compass().apply { locateInJakarta() }
    }

    private fun QiblaFragment.locateInJakarta() = locate(-6.1864, 106.8272)

    /**
     * Simulates a 20 m network fix. The test waits until the angle text is non-empty, which is how
     * it knows the fix reached the fragment.
     */
    private fun QiblaFragment.locate(latitude: Double, longitude: Double) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.NETWORK_PROVIDER).apply { this.latitude = latitude; this.longitude = longitude; accuracy = 20f })
        TestApp.settle { text(ViewIds.angleText).isNotEmpty() }
    }

    /** Sensor readings of the device lying flat, turned [heading] degrees from magnetic north. */
    private fun QiblaFragment.face(heading: Double) {
        val sensors = app.getSystemService(SensorManager::class.java)
        val turn = Math.toRadians(heading)
        onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
            .setValues(floatArrayOf(0f, 0f, 9.81f)).setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(1).build())
        // Worked values: for heading 0 the horizontal field is (0, 20), along the device y axis.
        // For heading 90 it is (-20, 0). The accelerometer reads gravity only on z, i.e. lying
        // flat. Both events are passed straight to onSensorChanged with high accuracy and the same
        // timestamp, without going through the sensor manager.
        onSensorChanged(SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
            .setValues(floatArrayOf((-20 * sin(turn)).toFloat(), (20 * cos(turn)).toFloat(), -40f))
            .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).setTimestamp(1).build())
    }

    private fun QiblaFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    @Test
    @Config(shadows = [GeocoderThreads::class])
    fun withALocationTheAngleToTheKaabaShows() {
        addSensors()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val qibla = compass()
        assertEquals("Mendeteksi lokasi...", qibla.text(ViewIds.statusText))

        // Jakarta: the flat bearing to the Kaaba is atan2(39.83 - 106.83, 21.42 + 6.19), -67.6 degrees.
        qibla.locateInJakarta()
        // The text shows the bearing normalized into 0..360 with two decimals: -67.61 + 360 =
        // 292.39. computeQiblaAngle itself returns the signed value, as the Makassar check below
        // shows.
        assertEquals("Derajat Sudut: 292.39°", qibla.text(ViewIds.angleText))
        // The address is looked up off the main thread the fix came on.
        TestApp.settle { GeocoderThreads.onMainThread.isNotEmpty() }
        assertEquals(listOf(false), GeocoderThreads.onMainThread)
        // Makassar, further east, turns further from north.
        assertEquals(-71.54f, qibla.computeQiblaAngle(-5.1477, 119.4327), 0.01f)
    }

    @Test
    fun sensorReadingsTurnTheArrowTowardsTheKaaba() {
        val qibla = compassInJakarta()
        qibla.face(0.0)

        val arrow = qibla.requireView().findViewById<ImageView>(ViewIds.qiblaArrow)
        TestApp.settle { arrow.rotation != 0f }
        assertEquals(qibla.computeQiblaAngle(-6.1864, 106.8272), arrow.rotation, 0.01f)
        assertTrue(arrow.translationX < 0)
        assertEquals(android.view.View.GONE, qibla.requireView().findViewById<android.view.View>(ViewIds.alignedLayout).visibility)
    }

    /**
     * Cairo's bearing is positive, so 135.10 is shown unchanged rather than shifted by 360.
     * Turning the device to 135.1 degrees matches it closely enough for the aligned layout to
     * appear.
     */
    @Test
    fun westOfTheKaabaTheAngleStaysUnder360AndFacingItShowsAligned() {
        addSensors()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val qibla = compass()
        // Cairo: the flat bearing to the Kaaba is atan2(39.83 - 31.24, 21.42 - 30.04), 135.10 degrees.
        qibla.locate(30.0444, 31.2357)
        assertEquals("Derajat Sudut: 135.10°", qibla.text(ViewIds.angleText))

        qibla.face(135.1)
        TestApp.settle { qibla.requireView().findViewById<android.view.View>(ViewIds.alignedLayout).visibility == android.view.View.VISIBLE }
    }

    /**
     * showState(SUCCESS) before the fix makes the fix arrive twice. After pausing, the arrow is
     * set to 7 by hand. It must still read 7 after real time has passed and the main looper has
     * drained, so no update from either delivery is still running.
     */
    @Test
    fun aFixDeliveredTwiceLeavesNoCompassUpdatesOnceThePageIsPaused() {
        addSensors()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val qibla = compass()
        // Asked again, as after a granted permission, so the fix comes twice.
        qibla.showState(QiblaFragment.CompassState.SUCCESS)
        qibla.locateInJakarta()
        qibla.face(0.0)
        val arrow = qibla.requireView().findViewById<ImageView>(ViewIds.qiblaArrow)
        TestApp.settle { arrow.rotation != 0f }

        controller.pause()
        arrow.rotation = 7f
        Thread.sleep(1200)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(7f, arrow.rotation)
        controller.resume()
    }

    /**
     * No sensors are added here. Failing listeners alone must lead to the missing-sensor status.
     */
    @Test
    fun withoutCompassSensorsTheScreenSaysSo() {
        // A device without them refuses the listeners.
        shadowOf(app.getSystemService(SensorManager::class.java)).setForceListenersToFail(true)
        assertEquals("Sensor kompas tidak tersedia.", compass().text(ViewIds.statusText))
    }

    /**
     * Without the grant, the status explains that location is needed, and the activity's last
     * permission request must include fine location.
     */
    @Test
    fun withoutPermissionTheCompassAsksForIt() {
        addSensors()
        val qibla = compass()
        assertEquals("Kompas kiblat membutuhkan ijin untuk mengakses lokasi Anda.", qibla.text(ViewIds.statusText))
        assertTrue(shadowOf(qibla.requireActivity()).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
    }

    /**
     * Low magnetometer accuracy shows a calibration message in the activity window and dims the
     * arrow to 0.3. "Bantuan" opens the fragment tagged "callibration". High accuracy then removes
     * that fragment and restores full alpha.
     */
    @Test
    fun lowMagnetometerAccuracyAsksForCalibration() {
        val qibla = compassInJakarta()
        val magnetometer = app.getSystemService(SensorManager::class.java).getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

        qibla.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_LOW)
        TestApp.settle { qibla.requireActivity().window.decorView.texts().contains("Akurasi kompas rendah, silakan lakukan kalibrasi") }
        assertEquals(0.3f, qibla.requireView().findViewById<ImageView>(ViewIds.qiblaArrow).alpha)

        qibla.requireActivity().window.decorView.tap("Bantuan")
        TestApp.settle { qibla.requireActivity().supportFragmentManager.findFragmentByTag("callibration")?.isResumed == true }

        qibla.onAccuracyChanged(magnetometer, SensorManager.SENSOR_STATUS_ACCURACY_HIGH)
        TestApp.settle { qibla.requireActivity().supportFragmentManager.findFragmentByTag("callibration") == null }
        assertEquals(1f, qibla.requireView().findViewById<ImageView>(ViewIds.qiblaArrow).alpha)
    }
}
