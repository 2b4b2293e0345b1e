/*
 * A FastAdapter row that inflates item_button and, on each bind, points its btnAction button at
 * the item's click lambda. The holder keeps no state, so a recycled view rebound to another item
 * just gets the new listener.
 */
package app.items

import android.view.View
import android.widget.Button
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import com.velmerex.usholli.R

/**
 * A full-width button row that runs [click] when tapped.
 */
class ButtonItem(val click: () -> Unit) : AbstractItem<ButtonItem.ButtonItemHolder>() {
    override val layoutRes: Int = R.layout.item_button
    /**
     * The class hash is the view type, so every ButtonItem shares one pool of recycled holders.
     */
    override val type: Int = ButtonItem::class.hashCode()

    override fun getViewHolder(v: View): ButtonItemHolder {
        return ButtonItemHolder(v)
    }

    class ButtonItemHolder(view: View) : FastAdapter.ViewHolder<ButtonItem>(view) {
        override fun bindView(item: ButtonItem, payloads: List<Any>) {
            itemView.findViewById<Button>(R.id.btnAction).setOnClickListener { item.click() }
        }

        override fun unbindView(item: ButtonItem) {
        }
    }
}
