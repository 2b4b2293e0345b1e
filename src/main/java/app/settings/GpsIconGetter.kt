/*
 * Returns the GPS drawable id while auto detection is on, else 0.
 */
package app.settings

import preferences.AppSettings
import com.velmerex.usholli.R

internal object GpsIconGetter : () -> Int {
    override fun invoke(): Int = if (AppSettings.autoDetectLocation) R.drawable.ic_gps else 0
}
