package app.menu

/**
 * What one notification shows: its texts, its type, the type's label and, for a ringtone, the
 * sound's URI.
 */
class LabeledItem(
    val title: String,
    val message: String,
    val type: String,
    val label: String,
    val soundUrl: String? = null
)
