/*
 * Renders a single footer row whose text is the app name string and the version name joined by one
 * space. The item holds no data of its own, so every instance binds the same text.
 */
package app.items

import android.view.View
import android.widget.TextView
import app.core.getAppVersionName
import app.core.getStringById
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import com.velmerex.usholli.R

class FooterItem : AbstractItem<FooterItem.FooterItemHolder>() {
    override val layoutRes: Int = R.layout.item_footer
    override val type: Int = FooterItem::class.hashCode()

    override fun getViewHolder(v: View): FooterItemHolder {
        return FooterItemHolder(v)
    }

    class FooterItemHolder(view: View) : FastAdapter.ViewHolder<FooterItem>(view) {
        /**
         * Looked up once when the holder is constructed, whereas the other items here search the
         * view tree again on every bind.
         */
        private val appLabelView: TextView = itemView.findViewById(R.id.tvAppLabel)

        override fun bindView(item: FooterItem, payloads: List<Any>) {
            appLabelView.text = "${R.string.app_name.getStringById()} ${getAppVersionName()}"
        }

        override fun unbindView(item: FooterItem) {
        }
    }
}
