/*
 * Shows a qibla compass that turns accelerometer and magnetometer readings into a device heading
 * and points an arrow toward the bearing worked out from the user's location. onResume registers
 * both sensors, then either shows an error or asks RemoteData for a location. Each delivered
 * location is stored, the compass fades in, a city name is fetched in the background, and a Timer
 * starts that hops to the main thread every 500 ms to call updateCompass. Sensor events are
 * ignored until a location is set. Magnetometer accuracy dims the arrow and raises a calibration
 * snackbar, which high accuracy clears with a vibration; onPause cancels the timer and unregisters
 * the sensors.
 */
package app.settings

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.snackbar.Snackbar
import com.velmerex.usholli.R
import app.core.AnalyticsLogger
import app.core.ViewIds
import app.core.dpToPx
import app.core.hasLocationPermission
import app.core.isActivityFinishing
import app.core.isDebuggable
import app.core.runInScheduleBackground
import app.core.runOnMainThread
import app.location.RemoteData
import java.util.Timer
import java.util.TimerTask
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class QiblaFragment : BaseLayoutFragment(), SensorEventListener {

  /**
   * The latest accelerometer and magnetometer values; both must be non-null before a rotation
   * matrix can be computed.
   */
  private var gravity: FloatArray? = null
  private var geomagnetic: FloatArray? = null
  /**
   * Device heading in radians from SensorManager.getOrientation, null until the first successful
   * rotation matrix; updateCompass does nothing while it is null.
   */
  private var azimuth: Float? = null
  /**
   * Set only when a location is delivered; while null, both sensor callbacks return at once.
   */
  private var location: Location? = null
  private var rotationTimer: Timer? = null
  /**
   * Non-null while a low-accuracy warning is up; this stops warnings from stacking and decides
   * whether dismissCalibration vibrates.
   */
  private var calibrationSnackbar: Snackbar? = null
  private var calibrationDialog: CalibrationFragment? = null

  init {
    setLayoutId(R.layout.fragment_kiblat)
  }

  override fun onViewCreated(
      rootView: View,
      savedInstanceState: Bundle?,
  ) {
    super.onViewCreated(rootView, savedInstanceState)
    requireView().findViewById<LinearLayout>(ViewIds.debugLayout).visibility =
        if (isDebuggable()) View.VISIBLE else View.GONE
  }

  override fun onResume() {
    super.onResume()
    // registerListener returns false when the sensor is missing, so a device without either sensor
    // gets the sensor error and never reaches the permission check.
    val gravityAdded = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI)
    val geomagneticAdded = sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI)
    if (!gravityAdded || !geomagneticAdded) {
      showState(CompassState.ERROR_SENSOR_NOT_FOUND)
      return
    }
    // checkLocationPermission may itself show a rationale or start a permission request, whose
    // answer arrives in onRequestPermissionsResult.
    if (!checkLocationPermission()) {
      showState(CompassState.ERROR_PERMISSION)
    } else {
      showState(CompassState.SUCCESS)
    }
  }

  override fun onPause() {
    super.onPause()
    // Stops compass updates from reaching a paused screen; a new timer is started when the next
    // location arrives.
    rotationTimer?.cancel()
    sensorManager.unregisterListener(this)
  }

  override fun onDestroyView() {
    super.onDestroyView()
    // The dialog and snackbar are tied to this view, so they are dropped with it.
    calibrationDialog?.dismiss()
    calibrationDialog = null
    calibrationSnackbar = null
  }

  override fun onRequestPermissionsResult(
      requestCode: Int,
      permissions: Array<String>,
      grantResults: IntArray,
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode == REQ_PERMISSIONS) {
      // An empty result array, as when the request is cancelled, counts as a denial.
      if (!grantResults.isNotEmpty() || grantResults[0] != PERMISSION_GRANTED) {
        showState(CompassState.ERROR_PERMISSION)
      } else if (hasLocationPermission()) {
        showState(CompassState.SUCCESS)
      }
    }
  }

  private fun onPermissionButtonClick(view: View) {
    requestLocationPermission()
  }

  /**
   * Tapping a snackbar action dismisses the snackbar, so the warning is posted again with
   * forceShow, which is needed because calibrationSnackbar still holds the old one.
   */
  private fun onCalibrateClick(accuracy: Int, view: View) {
    val dialog = CalibrationFragment()
    dialog.showSafely(
        activity?.supportFragmentManager,
        "callibration",
    )
    calibrationDialog = dialog
    view.post { retryAccuracyWarning(accuracy) }
    AnalyticsLogger.logCalibrationHelpOpened(accuracy)
  }

  private fun retryAccuracyWarning(accuracy: Int) {
    showAccuracySnackbar(
        accuracy,
        forceShow = true,
    )
  }

  /**
   * Also called from onSensorChanged for every event, so dimming and the warning follow each
   * reading's accuracy, not only reported changes.
   */
  override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    if (location == null || this.isActivityFinishing()) {
      return
    }
    if (isDebuggable()) {
      if (sensor.type == Sensor.TYPE_ACCELEROMETER) {
        view!!.findViewById<TextView>(ViewIds.accelerometerAccuracyText).text = "Acc $accuracy"
      } else if (sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
        view!!.findViewById<TextView>(ViewIds.magnetometerAccuracyText).text = "Mag $accuracy"
      }
    }
    if (sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
      Log.i("yayaya", "onAccuracyChanged $sensor $accuracy")
      // 3 is SensorManager.SENSOR_STATUS_ACCURACY_HIGH; anything lower dims the arrow and marker
      // to 0.3 and raises the warning, which shows only once until dismissed.
      if (accuracy == 3) {
        view!!.findViewById<ImageView>(ViewIds.qiblaArrow).alpha = 1f
        view!!.findViewById<ImageView>(ViewIds.qiblaMarker).alpha = 1f
        dismissCalibration()
      } else {
        view!!.findViewById<ImageView>(ViewIds.qiblaArrow).alpha = 0.3f
        view!!.findViewById<ImageView>(ViewIds.qiblaMarker).alpha = 0.3f
        showAccuracySnackbar(accuracy)
      }
    }
  }

  override fun onSensorChanged(event: SensorEvent) {
    if (location == null || this.isActivityFinishing()) {
      return
    }
    val sensor = event.sensor
    onAccuracyChanged(
        sensor,
        event.accuracy,
    )
    if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
      gravity = event.values
      if (isDebuggable()) {
        view!!.findViewById<TextView>(ViewIds.accelerometerEventText).text = "Acc ${event.accuracy} ${event.timestamp}"
      }
    }
    if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
      geomagnetic = event.values
      if (isDebuggable()) {
        view!!.findViewById<TextView>(ViewIds.magnetometerEventText).text = "Mag ${event.accuracy} ${event.timestamp}"
      }
    }
    if (gravity == null || geomagnetic == null) {
      return
    }
    // When getRotationMatrix fails, azimuth keeps its previous value, so the compass holds its
    // last heading.
    val R = FloatArray(9)
    val I = FloatArray(9)
    val success = SensorManager.getRotationMatrix(
        R,
        I,
        gravity,
        geomagnetic,
    )
    if (success) {
      val orientation = FloatArray(3)
      // orientation[0] is the rotation about the vertical axis in radians, from -π to π, with 0
      // when the device faces magnetic north.
      SensorManager.getOrientation(R, orientation)
      if (orientation[0] != azimuth) {
        azimuth = orientation[0]
      }
    }
  }

  val sensorManager get() = context?.getSystemService(Context.SENSOR_SERVICE) as SensorManager

  val accelerometer get() = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

  val magnetometer get() = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

  /**
   * Returns true only when permission is already held. Otherwise it shows a rationale snackbar
   * whose action asks for permission, or asks directly, and returns false either way.
   */
  fun checkLocationPermission(): Boolean {
    if (!hasLocationPermission()) {
      if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
        view?.let {
          val snackbar = Snackbar.make(
              it,
              "Usholli membutuhkan akses lokasi untuk menggunakan peta",
              Snackbar.LENGTH_INDEFINITE,
          ).setAction("Ijinkan") { view -> onPermissionButtonClick(view) }
          snackbar.show()
        }
      } else {
        requestLocationPermission()
      }
      return false
    }
    return true
  }

  /**
   * Every state first hides the angle and compass and shows the status text. SUCCESS then requests
   * a location, with the spinner flag set only when RemoteData has no cached location, and the two
   * error states set their message.
   */
  fun showState(state: CompassState) {
    requireView().findViewById<TextView>(ViewIds.statusText).visibility = View.VISIBLE
    requireView().findViewById<TextView>(ViewIds.angleText).visibility = View.GONE
    requireView().findViewById<FrameLayout>(ViewIds.compassLayout).visibility = View.GONE
    if (state == CompassState.SUCCESS) {
      val showSpinner = RemoteData.lastLocation == null
      requireView().findViewById<TextView?>(ViewIds.statusText)!!.text = "Mendeteksi lokasi..."
      RemoteData.requestLocation(LocationUpdater(showSpinner), false)
    } else {
      requireView().findViewById<TextView?>(ViewIds.statusText)!!.text = if (state == CompassState.ERROR_PERMISSION) {
        "Kompas kiblat membutuhkan ijin untuk mengakses lokasi Anda."
      } else if (state == CompassState.ERROR_SENSOR_NOT_FOUND) {
        "Sensor kompas tidak tersedia."
      } else {
        null
      }
    }
  }

  /**
   * Success is logged and the phone vibrates only if a warning was showing, so a sensor that is
   * accurate from the start stays silent.
   */
  fun dismissCalibration() {
    calibrationDialog?.dismiss()
    calibrationDialog = null
    calibrationSnackbar?.let {
      AnalyticsLogger.logCalibrationSuccess()
      vibrate()
      it.dismiss()
    }
    calibrationSnackbar = null
  }

  fun requestLocationPermission() {
    requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQ_PERMISSIONS)
  }

  /**
   * degrees is the qibla bearing from north. The heading is converted from radians and negated to
   * turn the compass the other way; for example, an azimuth of π/2 (facing east) gives -90.
   */
  fun updateCompass(degrees: Float) {
    if (azimuth == null) return
    val azimuthInDegrees = -azimuth!! * 360 / (2.0f * PI.toFloat())
    requireView().findViewById<FrameLayout?>(ViewIds.compassLayout)!!.animate()
      .rotation(azimuthInDegrees)
      .setDuration(500)
      .start()
    // This is the gap between the target angle and the device heading (the negated compass
    // rotation), taken the short way round the circle. The aligned indicator shows when the gap is
    // at most 5 degrees.
    val err = abs(((degrees + azimuthInDegrees) % 360 + 540) % 360 - 180)
    // For example, degrees 295 and azimuthInDegrees -290 sum to 5; (5 % 360 + 540) % 360 is 185,
    // minus 180 gives 5, so the indicator shows.
    requireView().findViewById<LinearLayout>(ViewIds.alignedLayout).visibility = if (err > 5) {
      View.GONE
    } else {
      View.VISIBLE
    }
    // Moves 0 degrees to the top of the screen, where y grows downward: 0 gives dirX 0 and dirY -1
    // (up), and 90 gives dirX 1 and dirY 0 (right).
    val adjDegrees = degrees - 90
    val multTargetRadians = adjDegrees * PI / 180.0f
    val dirX = cos(multTargetRadians).toFloat()
    val dirY = sin(multTargetRadians).toFloat()
    // The arrow sits 65 dp and the marker 115 dp from the centre, both along the same bearing.
    val offsetQibla = dpToPx(65)
    val offsetBowl = dpToPx(115)
    requireView().findViewById<ImageView>(ViewIds.qiblaArrow)!!.translationX = offsetQibla * dirX
    requireView().findViewById<ImageView?>(ViewIds.qiblaArrow)!!.translationY = offsetQibla * dirY
    requireView().findViewById<ImageView>(ViewIds.qiblaArrow)!!.rotation = degrees
    requireView().findViewById<ImageView>(ViewIds.qiblaMarker)!!.translationX = offsetBowl * dirX
    requireView().findViewById<ImageView?>(ViewIds.qiblaMarker)!!.translationY = offsetBowl * dirY
    requireView().findViewById<ImageView>(ViewIds.qiblaMarker)!!.animate()
      .rotation(360 - azimuthInDegrees)
      .setDuration(500)
      .start()
  }

  /**
   * Treats the latitude and longitude differences as flat y and x, giving 0 for north and 90 for
   * east, in the range -180 to 180. For example, a home at latitude 21.4225066 and longitude 0
   * gives deltaX 0 and a positive deltaY, so the result is 90.
   */
  fun computeQiblaAngle(
      homeLatitude: Double,
      homeLongitude: Double,
  ): Float {
    val deltaX = KAABA_LATITUDE - homeLatitude
    val deltaY = KAABA_LONGITUDE - homeLongitude
    return (atan2(deltaY, deltaX) * 180 / PI).toFloat()
  }

  fun setLocation(location: Location) {
    this.location = location
  }

  /**
   * Cancels any earlier timer first, so only one timer drives the compass at a time.
   */
  fun setRotationTimer(rotationTimer: Timer) {
    this.rotationTimer?.cancel()
    this.rotationTimer = rotationTimer
  }

  /**
   * Without forceShow, a warning is shown only if none is up; a new snackbar replaces the stored
   * reference.
   */
  fun showAccuracySnackbar(
      accuracy: Int,
      forceShow: Boolean = false,
  ) {
    view?.let {
      if (forceShow || calibrationSnackbar == null) {
        val snackbar = Snackbar.make(it, "Akurasi kompas rendah, silakan lakukan kalibrasi", Snackbar.LENGTH_INDEFINITE)
                .setAction("Bantuan") { view -> onCalibrateClick(accuracy, view) }
        snackbar.show()
        calibrationSnackbar = snackbar
      }
    }
  }

  /**
   * Vibrates for one second, using VibrationEffect on API 26 and above and the older duration call
   * below it.
   */
  fun vibrate() {
    val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      vibrator.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE))
    } else {
      vibrator.vibrate(1000)
    }
  }

  /**
   * showSpinner is fixed when the request is made and sets the fade period used once the location
   * arrives.
   */
  private inner class LocationUpdater(
      private val showSpinner: Boolean,
  ) : (Location) -> Unit {
    override fun invoke(location: Location) {
      onLocationReceived(location)
    }

    private fun onLocationReceived(location: Location) {
      // A fix that comes while the screen is paused or gone is left for onResume, which asks again.
      if (this@QiblaFragment.isActivityFinishing() || !isResumed) {
        return
      }
      setLocation(location)
      requireView().findViewById<TextView?>(ViewIds.angleText)!!.visibility = View.VISIBLE
      requireView().findViewById<FrameLayout?>(ViewIds.compassLayout)!!.visibility = View.VISIBLE
      requireView().findViewById<TextView?>(ViewIds.angleText)!!.alpha = 0.0f
      requireView().findViewById<FrameLayout?>(ViewIds.compassLayout)!!.alpha = 0.0f
      requireView().findViewById<TextView>(ViewIds.addressText).alpha = 0.0f
      requireView().findViewById<TextView?>(ViewIds.statusText)!!.alpha = 1.0f
      // 100 ms when there was no cached location and 0 otherwise, so a cached fix shows the
      // compass with no fade. The same period is used for the fade-in in onRotationTick.
      val period = (if (showSpinner) 100 else 0).toLong()
      requireView().findViewById<TextView?>(ViewIds.statusText)!!
        .animate()
        .alpha(0.0f)
        .setDuration(period)
        .withEndAction { onRotationTick(period) }
        .start()
      val angle = computeQiblaAngle(location.latitude, location.longitude)
      // Adding 360 and taking the remainder keeps the shown angle in 0 to 360. For example, -45 is
      // shown as 315.00 and 45 as 45.00.
      requireView().findViewById<TextView?>(ViewIds.angleText)!!.text = "Derajat Sudut: ${"%.2f".format((360 + angle) % 360)}°"
      // The address is geocoded over the network, off the main thread; the view may be gone by
      // the time it comes.
      runInScheduleBackground("getCityName") {
        val address = RemoteData.getCityName(location)
        runOnMainThread {
          val addressText = view?.findViewById<TextView>(ViewIds.addressText) ?: return@runOnMainThread
          if (address != null) {
            addressText.text = address
            addressText.visibility = View.VISIBLE
          } else {
            addressText.visibility = View.GONE
          }
        }
      }
      // Each location delivery starts a new timer that refreshes the compass every 500ms. The
      // timer is stored so onPause, or the next delivery, can cancel it.
      val timer = Timer()
      timer.scheduleAtFixedRate(
          RotationTask(
              this@QiblaFragment,
              angle,
          ),
          0L,
          500L,
      )
      setRotationTimer(timer)
    }

    /**
     * Runs after the status text has faded out; it fades in the angle, compass and address over
     * the same period and removes the status text.
     */
    private fun onRotationTick(period: Long) {
      if (this@QiblaFragment.isActivityFinishing()) {
        return
      }
      requireView().findViewById<TextView?>(ViewIds.angleText)!!.animate().alpha(1.0f).setDuration(period).start()
      requireView().findViewById<FrameLayout?>(ViewIds.compassLayout)!!.animate().alpha(1.0f).setDuration(period).start()
      requireView().findViewById<TextView>(ViewIds.addressText).animate().alpha(1.0f).setDuration(period).start()
      requireView().findViewById<TextView?>(ViewIds.statusText)!!.visibility = View.GONE
    }

    /**
     * Runs on the Timer's own thread, so it posts the update to the main thread, where the views
     * may be changed.
     */
    private inner class RotationTask(
        private val fragment: QiblaFragment,
        private val angle: Float,
    ) : TimerTask() {
      override fun run() {
        runOnMainThread(
            RotationUpdate(
                fragment,
                angle,
            ),
        )
      }
    }

    /**
     * Runs some time after it was posted, so it checks again whether the activity is finishing
     * before touching the compass.
     */
    private inner class RotationUpdate(private val fragment: QiblaFragment, private val angle: Float) : () -> Unit {
      override fun invoke() {
        applyRotation()
      }

      private fun applyRotation() {
        if (fragment.isActivityFinishing()) {
          return
        }
        fragment.updateCompass(angle)
      }
    }
  }

  companion object {
    /**
     * Matched in onRequestPermissionsResult to pick out this fragment's location request.
     */
    private const val REQ_PERMISSIONS = 93

    /** Latitude of the point the compass points to.  */

    private const val KAABA_LATITUDE = 21.4225066

    /** Longitude of the point the compass points to.  */

    private const val KAABA_LONGITUDE = 39.8261739
  }

  /**
   * SUCCESS leads showState to request a location; the two error states only choose which message
   * the status text shows.
   */
  enum class CompassState {
    SUCCESS,
    ERROR_PERMISSION,
    ERROR_SENSOR_NOT_FOUND,
  }
}
