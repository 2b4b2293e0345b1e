/*
 * A configurable FastAdapter card whose setters only store colours, texts, click handlers and a
 * visibility lambda in private fields; the holder reads all of them on each bind. A setter
 * therefore takes effect at the next bind of the item. The message is a lambda, so its text is
 * rebuilt on every bind rather than fixed when it is set.
 */
package app.items

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import com.velmerex.usholli.R

/**
 * A coloured message card with two buttons and a close mark; it is bound hidden while its visible
 * condition is false.
 */
class WarningCard : AbstractItem<WarningCard.WarningCardHolder>() {
    override val layoutRes: Int = R.layout.item_warning
    override val type: Int = WarningCard::class.hashCode()

    /**
     * Both colours default to 0, which as an ARGB int is fully transparent, so a card whose
     * colours are never set shows no background and invisible text and buttons.
     */
    private var backgroundColor = 0
    private var textColor = 0
    private var message: () -> CharSequence = { "" }
    private var primaryText = ""
    private var secondaryText = ""
    private var onPrimaryClick: (View) -> Unit = {}
    private var onSecondaryClick: (View) -> Unit = {}
    private var onCloseClick: (View) -> Unit = {}
    /**
     * With the default condition the card is always shown.
     */
    private var visibleCondition: () -> Boolean = { true }

    fun setBackgroundColor(color: Int) { backgroundColor = color }
    fun setTextColor(color: Int) { textColor = color }
    fun setMessage(message: () -> CharSequence) { this.message = message }
    fun setPrimaryText(text: String) { primaryText = text }
    fun setSecondaryText(text: String) { secondaryText = text }
    fun setOnPrimaryClick(listener: (View) -> Unit) { onPrimaryClick = listener }
    fun setOnSecondaryClick(listener: (View) -> Unit) { onSecondaryClick = listener }
    fun setOnCloseClick(listener: (View) -> Unit) { onCloseClick = listener }
    fun setVisibleCondition(condition: () -> Boolean) { visibleCondition = condition }

    override fun getViewHolder(v: View): WarningCardHolder {
        return WarningCardHolder(v)
    }

    class WarningCardHolder(view: View) : FastAdapter.ViewHolder<WarningCard>(view) {
        override fun bindView(item: WarningCard, payloads: List<Any>) {
            // The condition is read on every bind, so a refresh hides a dismissed card.
            if (!item.visibleCondition()) {
                itemView.visibility = View.GONE
                // Holders are recycled, so a view bound hidden here may later be bound to a
                // visible card; the visible path below restores both the visibility and the
                // height.
                itemView.layoutParams.height = 0
                return
            }
            itemView.visibility = View.VISIBLE
            // Without this reset, a view collapsed by an earlier hidden bind would keep height 0
            // even while visible.
            itemView.layoutParams.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            itemView.setBackgroundColor(item.backgroundColor)
            val tvMessage = itemView.findViewById<TextView>(R.id.tvMessage)
            tvMessage.text = item.message()
            tvMessage.setTextColor(item.textColor)
            itemView.findViewById<TextView>(R.id.btnClose).apply {
                setTextColor(item.textColor)
                // The (View) -> Unit handlers are passed straight in as click listeners, so each
                // receives the tapped view.
                setOnClickListener(item.onCloseClick)
            }
            itemView.findViewById<Button>(R.id.btnPrimary).apply {
                text = item.primaryText
                setTextColor(item.textColor)
                setOnClickListener(item.onPrimaryClick)
            }
            itemView.findViewById<Button>(R.id.btnSecondary).apply {
                text = item.secondaryText
                setTextColor(item.textColor)
                setOnClickListener(item.onSecondaryClick)
            }
        }

        /**
         * Nothing is cleared on unbind; the listeners stay attached until the next bind replaces
         * them.
         */
        override fun unbindView(item: WarningCard) {
        }
    }
}
