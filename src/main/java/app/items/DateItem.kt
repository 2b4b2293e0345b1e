/*
 * Shows one list row with two date lines. The Gregorian text is produced fresh for the current day
 * on each bind, and the Hijri text is derived from the prayer schedule the item carries.
 */
package app.items

import android.view.View
import android.widget.TextView
import app.core.getHijriDateText
import app.core.getTodayDateString
import app.prayer.PrayerTime
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import com.velmerex.usholli.R

class DateItem : AbstractItem<DateItem.DateItemHolder>() {
    override val layoutRes: Int = R.layout.item_date
    override val type: Int = DateItem::class.hashCode()

    /**
     * Must be assigned before the row is bound, because bindView reads it and an unset lateinit
     * property throws on first access.
     */
    lateinit var todaySchedule: PrayerTime

    override fun getViewHolder(v: View): DateItemHolder {
        return DateItemHolder(v)
    }

    class DateItemHolder(view: View) : FastAdapter.ViewHolder<DateItem>(view) {
        override fun bindView(item: DateItem, payloads: List<Any>) {
            val tvGregorian = itemView.findViewById<TextView>(R.id.tvGregorian)
            val tvHijri = itemView.findViewById<TextView>(R.id.tvHijri)

            tvGregorian.text = getTodayDateString()
            tvHijri.text = getHijriDateText(item.todaySchedule)
        }

        override fun unbindView(item: DateItem) {
        }
    }
}
