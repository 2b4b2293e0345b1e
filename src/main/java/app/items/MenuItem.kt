/*
 * Builds a menu row from a title, an optional click handler and two suppliers. The suppliers are
 * invoked on every bind, so a rebind shows changed values without replacing the item. A row
 * without a handler shows no arrow and no ripple.
 */
package app.items

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.core.setRippleForeground
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import com.velmerex.usholli.R

class MenuItem : AbstractItem<MenuItem.MenuItemHolder>() {
    override val layoutRes: Int = R.layout.item_menu
    override val type: Int = MenuItem::class.hashCode()

    var title: String? = null
    var clickListener: ((View) -> Unit)? = null
    var valueSupplier: () -> String? = NullSupplier
    /**
     * The default supplier yields 0, which setImageResource treats as no drawable, so the value
     * icon stays empty unless a supplier is set.
     */
    var iconSupplier: () -> Int = ZeroIntegerSupplier

    override fun getViewHolder(v: View): MenuItemHolder {
        return MenuItemHolder(v)
    }

    class MenuItemHolder(view: View) : FastAdapter.ViewHolder<MenuItem>(view) {
        override fun bindView(item: MenuItem, payloads: List<Any>) {
            val tvName = itemView.findViewById<TextView>(R.id.tvName)
            val tvValue = itemView.findViewById<TextView>(R.id.tvValue)
            val ivArrow = itemView.findViewById<ImageView>(R.id.ivArrow)
            val ivValueIcon = itemView.findViewById<ImageView>(R.id.ivValueIcon)

            tvName.text = item.title
            tvValue.text = item.valueSupplier.invoke()

            val clickListener = item.clickListener
            if (clickListener != null) {
                ivArrow.visibility = View.VISIBLE
                // Each click forwards the clicked view to the item's lambda.
                itemView.setOnClickListener(clickListener::invoke)
                itemView.setRippleForeground(true)
            } else {
                // INVISIBLE rather than GONE keeps the arrow's space reserved in the layout while
                // hiding it.
                ivArrow.visibility = View.INVISIBLE
                itemView.setRippleForeground(false)
            }

            ivValueIcon.setImageResource(item.iconSupplier.invoke())
        }

        override fun unbindView(item: MenuItem) {
        }
    }

    /**
     * Shared stateless defaults, so items that never set a supplier need no lambda instance of
     * their own.
     */
    private object NullSupplier : () -> String? {
        override fun invoke(): String? {
            return null
        }
    }

    private object ZeroIntegerSupplier : () -> Int {
        override fun invoke(): Int {
            return 0
        }
    }
}
