/*
 * Draws a section header row with an optional label and a link text. The link's content comes from
 * a supplier on every bind, and it gets a click handler only when one is set. The secondary
 * constructor only fills the label.
 */
package app.items

import android.view.View
import android.widget.TextView
import app.core.getColor
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import com.velmerex.usholli.R

class SeparatorItem() : AbstractItem<SeparatorItem.SeparatorItemHolder>() {
    override val layoutRes: Int = R.layout.item_separator
    override val type: Int = SeparatorItem::class.hashCode()

    var label: String? = null
    var clickListener: ((View) -> Unit)? = null
    var labelSupplier: () -> String? = NullLabelSupplier
    /**
     * Resolved once when the item is created, not on bind; a caller can assign another color per
     * item before it is bound.
     */
    var textColor = getColor(R.color.colorPrimaryDark)

    constructor(label: String) : this() {
        this.label = label
    }

    override fun getViewHolder(v: View): SeparatorItemHolder {
        return SeparatorItemHolder(v)
    }

    class SeparatorItemHolder(view: View) : FastAdapter.ViewHolder<SeparatorItem>(view) {
        override fun bindView(item: SeparatorItem, payloads: List<Any>) {
            val tvLabel = itemView.findViewById<TextView>(R.id.tvLabel)
            val tvLink = itemView.findViewById<TextView>(R.id.tvLink)

            val label = item.label
            // A null label hides the view with GONE, so it takes no space in the row.
            if (label != null) {
                tvLabel.visibility = View.VISIBLE
                tvLabel.text = label
            } else {
                tvLabel.visibility = View.GONE
            }
            // With the default supplier the link text is null, and the TextView then shows
            // nothing.
            tvLink.text = item.labelSupplier.invoke()
            val onClickListener = item.clickListener
            // When no handler is set, null is passed, which clears any listener a recycled view
            // kept from an earlier bind.
            tvLink.setOnClickListener(onClickListener?.let { clickListener -> View.OnClickListener { clickListener.invoke(it) } })
            tvLink.setTextColor(item.textColor)
        }

        override fun unbindView(item: SeparatorItem) {
        }
    }

    private object NullLabelSupplier : () -> String? {
        override fun invoke(): String? {
            return null
        }
    }
}
