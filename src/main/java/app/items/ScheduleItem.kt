/*
 * Binds one prayer-period row: the label, a zero-padded HH:MM time, a notification icon chosen
 * from the period's notification type, and a check badge once the period has passed. When the
 * current time lies between this period and a neighbouring one today, a horizontal marker is
 * placed in proportion within the row's height. Click handlers, preference handlers and the active
 * background come from the item's lambdas, and bindView reads all of them.
 */
package app.items

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import app.core.dpToPx
import app.core.getColor
import app.core.getCurrentHour
import app.core.getCurrentMinute
import app.core.getHour
import app.core.getMinute
import app.core.padTwoDigits
import app.core.setRippleForeground
import app.period.PeriodTime
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import com.velmerex.usholli.R

class ScheduleItem : AbstractItem<ScheduleItem.ScheduleItemHolder>() {
    override val layoutRes: Int = R.layout.item_schedule
    override val type: Int = ScheduleItem::class.hashCode()

    lateinit var periodTime: PeriodTime
    /**
     * These are lateinit properties, so each must be assigned before binding; any unset one throws
     * when bindView reads it.
     */
    lateinit var clickListener: (View) -> Unit
    lateinit var active: () -> Boolean
    lateinit var preferenceClickListener: (View) -> Unit

    override fun getViewHolder(v: View): ScheduleItemHolder {
        return ScheduleItemHolder(v)
    }

    class ScheduleItemHolder(view: View) : FastAdapter.ViewHolder<ScheduleItem>(view) {
        override fun bindView(item: ScheduleItem, payloads: List<Any>) {
            val tvLabel = itemView.findViewById<TextView>(R.id.tvLabel)
            val tvTime = itemView.findViewById<TextView>(R.id.tvTime)
            val ivChecklist = itemView.findViewById<AppCompatImageView>(R.id.ivChecklist)
            val vIndicatorBefore = itemView.findViewById<View>(R.id.vIndicatorBefore)
            val vIndicatorAfter = itemView.findViewById<View>(R.id.vIndicatorAfter)
            val ivNotif = itemView.findViewById<AppCompatImageView>(R.id.ivNotif)
            val btnPreference = itemView.findViewById<AppCompatImageButton>(R.id.btnPreference)

            // Unknown types fall through to 0, which leaves the icon empty; "ringtone" and
            // "default" share the bell icon.
            val notifIconRes = when (item.periodTime.setting.notifType) {
                "takbir" -> R.drawable.ic_adzan_simple
                "adzan" -> R.drawable.ic_adzan_full
                "vibrate" -> R.drawable.ic_vibrate
                "ringtone", "default" -> R.drawable.ic_bell
                "silent" -> R.drawable.ic_silent
                "nothing" -> R.drawable.ic_block
                else -> 0
            }
            ivNotif.setImageResource(notifIconRes)
            val hour = item.periodTime.calendar.getHour().padTwoDigits()
            val minute = item.periodTime.calendar.getMinute().padTwoDigits()
            tvLabel.text = item.periodTime.period.name
            tvTime.text = "${hour}:${minute}"
            itemView.setRippleForeground(true)
            // The active supplier is asked on every bind, so the highlight follows its current
            // answer and not the state when the item was created.
            itemView.setBackgroundColor(getColor(if (item.active.invoke()) R.color.window else android.R.color.white))
            itemView.setOnClickListener(item.clickListener)
            btnPreference.setOnClickListener(item.preferenceClickListener)

            val isPassed = item.periodTime.isPassed()
            val isInRangeWithPrevious = item.periodTime.isInRangeWithPrevious()
            val isInRange = item.periodTime.isInRange()
            // Both measure specs are unspecified, since a raw 0 equals makeMeasureSpec(0,
            // UNSPECIFIED). This gives measuredHeight its natural value before layout, and the
            // indicator offsets below are fractions of that height.
            itemView.measure(0, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            val height = itemView.measuredHeight
            ivChecklist.setImageResource(if (isPassed) R.drawable.ic_check else 0)
            // Checks run in order, so a passed period always gets the filled badge, even if it is
            // also in range with its previous period.
            ivChecklist.setBackgroundResource(when {
                isPassed -> R.drawable.oval_fill_dark
                isInRangeWithPrevious -> R.drawable.oval_border_active
                else -> R.drawable.oval_border_inactive
            })
            val isValidRange = isInRange || isInRangeWithPrevious
            if (!isValidRange) {
                vIndicatorBefore.visibility = View.GONE
                vIndicatorAfter.visibility = View.GONE
            } else {
                // Both markers are hidden first, so a recycled row never keeps a marker from an
                // earlier bind; at most one is shown again below.
                vIndicatorBefore.visibility = View.GONE
                vIndicatorAfter.visibility = View.GONE
                // Place the current-time indicator proportionally between this period and the adjacent one
                if (isInRangeWithPrevious) {
                    val rangePeriodTime = item.periodTime.previousPeriodTime
                    if (rangePeriodTime != null && rangePeriodTime.isToday()) {
                        // Example: previous at 12:00 (720 minutes), this period at 15:00 (900),
                        // now 13:30 (810). That gives timeGap 180 and timeGapFromNow 90, so y =
                        // marginTop - 0.5h + 0.5h = marginTop. At 12:00 the marker sits half a row
                        // above that point, and at 15:00 it sits half a row below.
                        val timeGap = item.periodTime.getMinuteTotal() - rangePeriodTime.getMinuteTotal()
                        val timeGapFromNow = item.periodTime.getMinuteTotal() - (getCurrentHour() * 60 + getCurrentMinute())
                        // The negative dp value shifts every marker position upward by the same
                        // pixel amount.
                        val marginTop = dpToPx(-10)
                        // The y value is relative to the marker's parent, so the height fractions
                        // map onto the row that was just measured.
                        vIndicatorAfter.y = marginTop - height * 0.5F + height * (timeGap - timeGapFromNow) / (1.0F * timeGap)
                        vIndicatorAfter.visibility = View.VISIBLE
                    }
                } else if (isInRange) {
                    val rangePeriodTime = item.periodTime.nextPeriodTime
                    if (rangePeriodTime != null && rangePeriodTime.isToday()) {
                        // Example: this period at 15:00 (900 minutes), next at 18:00 (1080), now
                        // 16:00 (960). That gives timeGap 180 and timeGapFromNow 60, so y =
                        // marginTop + 0.5h + h/3, and the marker moves down from mid-row as the
                        // next period nears.
                        val timeGap = rangePeriodTime.getMinuteTotal() - item.periodTime.getMinuteTotal()
                        val timeGapFromNow = (getCurrentHour() * 60 + getCurrentMinute()) - item.periodTime.getMinuteTotal()
                        val marginTop = dpToPx(-10)
                        vIndicatorBefore.y = marginTop + height * 0.5F + height * timeGapFromNow / (1.0F * timeGap)
                        vIndicatorBefore.visibility = View.VISIBLE
                    }
                }
            }
        }

        override fun unbindView(item: ScheduleItem) {
        }
    }
}
