package app.prayer

import android.net.Uri
import java.io.Serializable

/**
 * A period's notification preference: a row of the setting table. The notification type is also
 * read as [notificationType] and [soundName], the reminder lead time in milliseconds as
 * [prenotifDistance], [prenotifDelay] and [duration], and the ringtone URI as [extra] and [soundUri].
 */
class Setting(
    var periodId: String,
    var notifType: String,
    var prenotifDistant: Long,
    var notifUrl: String? = null
) : Serializable {
    var notificationType by this::notifType
    var soundName by this::notifType
    var prenotifDistance by this::prenotifDistant
    var prenotifDelay by this::prenotifDistant
    var duration by this::prenotifDistant
    var extra by this::notifUrl
    var soundUri by this::notifUrl

    /**
     * The type's label as the preference dialog lists it; a ringtone carries its title.
     */
    val displayName: String
        get() = displayNameOf(notifType, notifUrl?.let { Uri.parse(it).getQueryParameter("title") })
    val titleByText: String
        get() = displayName

    /**
     * The reminder lead time as the preference dialog lists it, for example "10 menit".
     */
    val prenotifLabel: String
        get() = if (prenotifDistant == 0L) "Tanpa Pengingat" else "${prenotifDistant / 60000} menit"

    companion object {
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
