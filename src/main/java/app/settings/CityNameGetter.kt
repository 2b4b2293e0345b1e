/*
 * Returns the stored city name, or null when none is saved.
 */
package app.settings

import preferences.AppSettings

internal object CityNameGetter : () -> String? {
    override fun invoke(): String? = AppSettings.city
}
