/*
 * Shows a list of cities as menu rows in a vertical RecyclerView and passes the tapped City to a
 * callback supplied by the caller. One ItemAdapter lives as long as the fragment: onViewCreated
 * wraps it in a FastAdapter, and each showCities call replaces everything in it. The boolean mode
 * picks both the sort key and the row title, city names when true and province names when false,
 * so the list order always matches the shown text.
 */
package app.settings

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmerex.usholli.R
import app.core.ViewIds
import app.items.MenuItem
import app.period.City
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.GenericItem
import com.mikepenz.fastadapter.adapters.ItemAdapter

class CityListFragment : BaseLayoutFragment() {

  /**
   * Created with the fragment rather than the view, so rows set by showCities are still held if
   * the view is rebuilt.
   */
  private val adapter = ItemAdapter<GenericItem>()

  init {
    setLayoutId(R.layout.fragment_recyclerview)
  }

  override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
    super.onViewCreated(rootView, savedInstanceState)
    val recyclerView = rootView.findViewById<RecyclerView>(ViewIds.recyclerView)
    recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
    recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
    recyclerView.adapter = createAdapter()
    // With no item animator, replacing the whole list redraws the rows at once instead of
    // animating each change.
    recyclerView.itemAnimator = null
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }

  fun createAdapter(): FastAdapter<GenericItem> = FastAdapter.with(adapter)

  fun showCities(cities: List<City>, mode: Boolean, click: (City) -> Unit) {
    // sortedWith returns a new sorted list, so the caller's list keeps its order.
    adapter.set(cities.sortedWith(CityComparator(mode)).map {
      MenuItem().apply {
        title = if (mode) it.city else it.province
        clickListener = CityClickAction(click, it)
      }
    })
  }

  /**
   * Compares the same field that showCities uses as the title, so rows come out in alphabetical
   * order of their shown text.
   */
  private class CityComparator(private val mode: Boolean) : Comparator<City> {
    override fun compare(p0: City, p1: City): Int {
      return compareValues(
          if (mode) p0.city else p0.province,
          if (mode) p1.city else p1.province,
      )
    }
  }

  /**
   * Each row gets its own action holding its City, so a tap on any row passes that row's City to
   * the shared click callback.
   */
  private class CityClickAction(private val click: (City) -> Unit, private val city: City) : (View) -> Unit {
    override fun invoke(view: View) {
      onItemClick(view)
    }

    private fun onItemClick(view: View) {
      click(city)
    }
  }
}
