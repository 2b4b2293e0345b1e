/*
 * Dialog that only shows the calibration layout; destroying its view clears its own viewCache3.
 */
package app.settings

import android.view.View
import com.velmerex.usholli.R

class CalibrationFragment : BaseDialogFragment() {

    val viewCache3 = mutableMapOf<Int, View>()

    init {
        setLayoutRes(R.layout.fragment_callibration)
    }

    override fun clearViewCache() {
        viewCache3.clear()
    }
}
