/*
 * Shows a dropdown whose entries are the keys of a map supplied on each bind, and reports the
 * matching map value when the user picks one. The map's iteration order decides both the display
 * order and the index used to restore the current selection.
 */
package app.items

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.appcompat.widget.AppCompatSpinner
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.items.AbstractItem
import com.velmerex.usholli.R

class SpinnerItem<T> : AbstractItem<SpinnerItem.SpinnerItemHolder<T>>() {
    override val layoutRes: Int = R.layout.item_spinner
    override val type: Int = SpinnerItem::class.hashCode()

    /**
     * Keys are the display strings; values are what selectListener receives. The map is built
     * again on every bind.
     */
    lateinit var data: () -> Map<String, T>
    lateinit var selectedData: () -> T
    lateinit var selectListener: (data: T) -> Unit

    override fun getViewHolder(v: View): SpinnerItemHolder<T> {
        return SpinnerItemHolder(v)
    }

    class SpinnerItemHolder<T>(view: View) : FastAdapter.ViewHolder<SpinnerItem<T>>(view) {
        override fun bindView(item: SpinnerItem<T>, payloads: List<Any>) {
            val spinner = itemView.findViewById<AppCompatSpinner>(R.id.spinner)
            val data = item.data.invoke()
            spinner.adapter = ArrayAdapter(
                itemView.context,
                android.R.layout.simple_spinner_item,
                data.keys.toList()
            ).apply {
                setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            }
            // Finds the position by value, so with {"A" to 10, "B" to 20} and a selected value of
            // 20 the index is 1 and "B" is shown. If the value is absent, indexOf yields -1.
            spinner.setSelection(data.values.indexOf(item.selectedData.invoke()))
            spinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    @Suppress("UNCHECKED_CAST")
                    item.selectListener.invoke(data[parent.getItemAtPosition(position).toString()] as T)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            })
        }

        override fun unbindView(item: SpinnerItem<T>) {
        }
    }
}
