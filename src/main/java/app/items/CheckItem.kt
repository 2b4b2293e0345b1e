package app.items

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.core.setRippleForeground
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import com.velmerex.usholli.R

class CheckItem : AbstractItem<CheckItem.CheckItemHolder>() {
    override val layoutRes: Int = R.layout.item_check
    /**
     * The adapter tells view types apart by this id, so each item class computes its own from its
     * class.
     */
    override val type: Int = CheckItem::class.hashCode()

    lateinit var label: String
    var subLabel: String? = null
    lateinit var checked: () -> Boolean
    lateinit var checkListener: (View, Boolean) -> Unit

    override fun getViewHolder(v: View): CheckItemHolder {
        return CheckItemHolder(v)
    }

    class CheckItemHolder(view: View) : FastAdapter.ViewHolder<CheckItem>(view) {
        override fun bindView(item: CheckItem, payloads: List<Any>) {
            val tvLabel = itemView.findViewById<TextView>(R.id.tvLabel)
            val tvSubLabel = itemView.findViewById<TextView>(R.id.tvSubLabel)
            val switchCompat = itemView.findViewById<SwitchCompat>(R.id.switchCompat)

            tvLabel.text = item.label
            tvSubLabel.visibility = if (item.subLabel == null) View.GONE else View.VISIBLE
            tvSubLabel.text = item.subLabel
            // The checked state is read from the supplier on every bind, so the switch always
            // shows the current value, never what a recycled view held. The previous item's
            // listener comes off first, so setting the state writes to no other setting.
            switchCompat.setOnCheckedChangeListener(null)
            switchCompat.isChecked = item.checked()
            switchCompat.setOnCheckedChangeListener { buttonView, isChecked ->
                item.checkListener(buttonView, isChecked)
            }
            // A tap anywhere on the row is forwarded to the switch, so it toggles and the check
            // listener fires just as a direct tap would.
            itemView.setOnClickListener {
                switchCompat.performClick()
            }
            itemView.setRippleForeground(true)
        }

        override fun unbindView(item: CheckItem) {
        }
    }
}
