package testing

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** The texts a view tree shows, in order, for finding what a screen shows. */
fun View.texts(): List<String> = when {
    // A hidden view hides its whole subtree, so GONE rows add no texts.
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(text.toString()).filter { it.isNotEmpty() }
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/** Taps the row that shows [text], as a finger would: the nearest ancestor with a click listener. */
fun View.tap(text: String) {
    var view: View? = findText(text) ?: throw AssertionError("no \"$text\" in ${texts()}")
    // Climbs to the first ancestor with a click listener; if none has one, view ends null and the
    // !! throws.
    while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
    view!!.performClick()
}

private fun View.findText(text: String): View? = when {
    visibility != View.VISIBLE -> null
    this is TextView && this.text.toString() == text -> this
    this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findText(text) }
    else -> null
}
