/*
 * Backs a Kotlin property with one SharedPreferences key, opening the named file lazily on first
 * use. getValue reads the key and setValue writes it, and the runtime type of the default or the
 * new value selects the typed getter or putter.
 */
package preferences

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import app.core.context
import kotlin.reflect.KProperty

@Suppress("UNCHECKED_CAST")
open class PreferenceDelegate<T>(
    val storageName: String,
    private val key: String,
    private val defaultValue: T
) {
    /**
     * The file is opened on first access, so context (UsholliApplication.app) must be ready by
     * then.
     */
    val prefs: SharedPreferences by lazy { context.getSharedPreferences(storageName, Context.MODE_PRIVATE) }

    /**
     * The default's type picks the getter, so a null default or a type other than Boolean, Int,
     * Long, Float or String throws IllegalArgumentException. For String, the template turns a null
     * from getString into the text "null".
     */
    private fun readPreference(name: String, default: T): T = with(prefs) {
        val result: Any = when (default) {
            is Boolean -> getBoolean(name, default)
            is Int -> getInt(name, default)
            is Long -> getLong(name, default)
            is Float -> getFloat(name, default)
            is String -> "${getString(name, default)}"
            else -> throw IllegalArgumentException()
        }
        result as T
    }

    /**
     * Each write opens an editor, puts one value and calls apply, which updates memory at once and
     * saves to disk in the background.
     */
    @SuppressLint("CommitPrefEdits")
    private fun writePreference(name: String, value: T) = prefs.edit().apply {
        when (value) {
            is Boolean -> putBoolean(name, value)
            is Int -> putInt(name, value)
            is Long -> putLong(name, value)
            is Float -> putFloat(name, value)
            is String -> putString(name, value)
            else -> throw IllegalArgumentException()
        }
    }.apply()

    /**
     * The property's own name is ignored: the key given to the constructor is always the one used.
     */
    operator fun getValue(thisRef: Any?, property: KProperty<*>) = readPreference(key, defaultValue)

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = writePreference(key, value)
}
