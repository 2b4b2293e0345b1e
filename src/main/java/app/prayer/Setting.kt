package app.prayer

import android.net.Uri
import java.io.Serializable

/**
 * A period's notification preference: a row of the setting table. The reminder lead time is in
 * milliseconds, and the URI is a ringtone's.
 */
class Setting(
    var periodId: String,
    var notifType: String,
    var prenotifDistant: Long,
    var notifUrl: String? = null
) : Serializable {
    /**
     * The type's label as the preference dialog lists it; a ringtone carries its title.
     */
    val displayName: String
        get() = displayNameOf(notifType, notifUrl?.let { Uri.parse(it).getQueryParameter("title") })

    /**
     * The reminder lead time as the preference dialog lists it, for example "10 menit".
     */
    val prenotifLabel: String
        get() = if (prenotifDistant == 0L) "Tanpa Pengingat" else "${prenotifDistant / 60000} menit"

    companion object {
        /**
         * A null ringtoneTitle gives plain "Ringtone", and any type not listed gives "Bawaan
         * Sistem".
         */
        fun displayNameOf(type: String, ringtoneTitle: String? = null): String = when (type) {
            "nothing" -> "Tidak Ada"
            "silent" -> "Sunyi"
            "vibrate" -> "Getar"
            "ringtone" -> "Ringtone${if (ringtoneTitle == null) "" else " ($ringtoneTitle)"}"
            "takbir" -> "Takbir"
            "adzan" -> "Adzan"
            else -> "Bawaan Sistem"
        }
    }
}
