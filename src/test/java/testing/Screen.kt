package testing

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** The texts a view tree shows, in order, for finding what a screen shows. */
fun View.texts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(text.toString())
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}
