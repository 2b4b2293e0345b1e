/*
 * A dialog screen for choosing the user's region in three ways: a two-page pager (provinces, then
 * the cities of the chosen province), a search list of exact name matches, or an auto-detected
 * region once location permission is granted. Every path ends in selectRegion, which downloads the
 * region's data, resets alarms and then calls saveLocation to store a RESULT_OK code and dismiss.
 * The region list is loaded in onCreate, before onViewCreated wires the pager, list and search box
 * that read it. The search box swaps the pager for the result list while a query is non-blank.
 */
package app.settings

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.AnalyticsLogger
import app.core.ViewIds
import app.core.isActivityFinishing
import app.core.setRippleForeground
import app.location.RemoteData
import app.items.MenuItem
import app.menu.AlarmScheduler
import app.period.City
import preferences.AppSettings
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.GenericItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.velmerex.usholli.R
import com.velmerex.usholli.other.ScrollableViewPager
import ui.BackPressHandler

/**
 * Back presses go to consumeBackPress so that the city page can step back to the province page
 * before the dialog closes.
 */
class LocationPagerFragment : BaseDialogFragment(), BackPressHandler {

    init {
        setLayoutRes(R.layout.fragment_location_pager)
    }

    /**
     * Holds only the current search results shown in rvCities; filterRegions replaces its contents
     * on each non-blank query.
     */
    private val itemAdapter = ItemAdapter<GenericItem>()
    /**
     * Stays null until the auto-detect callback in showAutoDetect delivers a region;
     * onAutoDetectClick shows a wait toast while it is null.
     */
    var selectedRegion: City? = null
    /**
     * Filled in onCreate, so filterRegions and the pager adapter must not run before then.
     */
    lateinit var regions: List<City>

    /**
     * Only the first grant result is read, since requestLocationPermission asks for a single
     * permission; the app-level check is repeated before auto-detect is shown.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // 98 is the location permission request made in requestLocationPermission()
        if (requestCode == 98 && grantResults.isNotEmpty()) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (app.core.hasLocationPermission()) {
                    showAutoDetect()
                }
            }
        }
    }

    /**
     * The views are wired before the permission check, because showAutoDetect and the permission
     * callback both look them up through requireView().
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupViewPager()
        setupRecyclerView()
        setupSearchView()

        // The auto-detect row starts hidden and is shown only by showAutoDetect once permission is
        // held.
        requireView().findViewById<LinearLayout>(ViewIds.llAutoDetect).visibility = View.GONE

        if (hasLocationPermission()) {
            showAutoDetect()
        }

        applyStatusBarColor()
    }

    /**
     * Returns true only when it moved the pager from the city page back to the province page;
     * false lets the caller handle the back press as usual.
     */
    override fun consumeBackPress(): Boolean {
        val pager = requireView().findViewById<ScrollableViewPager>(ViewIds.vpRegion)
        if (pager.currentItem == 1) {
            pager.setCurrentItem(0, true)
            return true
        }

        return false
    }

    /**
     * Submit and every text change run the same search, and both report the event as handled.
     */
    fun setupSearchView() {
        requireView().findViewById<SearchView>(ViewIds.svSearch).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return search(query)
            }

            override fun onQueryTextChange(newText: String): Boolean {
                return search(newText)
            }

            private fun search(keyword: String): Boolean {
                applySearch(keyword)
                return true
            }
        })
    }

    /**
     * Matching is whole-name and case-insensitive, not a prefix match: "bandung" matches a city
     * named "Bandung", but "band" matches nothing. Results are sorted by the same "province -
     * city" label they display, and each click selects without auto-detect, with referrer
     * "filter".
     */
    fun filterRegions(keyword: String) {
        val filteredRegions = regions
            .filter { region ->
                region.city.equals(keyword, ignoreCase = true) || region.province.equals(keyword, ignoreCase = true)
            }
            .sortedWith { r1, r2 ->
                val r1Label = "${r1.province} - ${r1.city}"
                val r2Label = "${r2.province} - ${r2.city}"
                r1Label.compareTo(r2Label)
            }
            .map { region ->
                return@map MenuItem().also {
                    it.title = "${region.province} - ${region.city}"
                    it.clickListener = {
                        selectRegion(region, false, "filter")
                    }
                }
            }

        itemAdapter.set(filteredRegions)
    }

    fun applyStatusBarColor() {
        val arguments = this.arguments
        // getInt returns 0 when the "color" argument is absent, so 0 means no color was passed and
        // the status bar is left unchanged.
        val color = arguments?.getInt("color") ?: 0
        if (color != 0) {
            activity?.window?.apply {
                clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                statusBarColor = color
            }
        }
    }

    /**
     * Returns false whenever permission is missing. It asks for permission only when no rationale
     * is due, so after an earlier denial it neither asks again nor shows auto-detect.
     */
    fun hasLocationPermission(): Boolean {
        if (!app.core.hasLocationPermission()) {
            if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestLocationPermission()
            }
            return false
        }

        return true
    }

    /**
     * The flow: log the choice, show a progress dialog and download the region. On failure it
     * shows a toast and saves nothing. On success resetAlarms gets two callbacks: one saves at
     * once, the other first downloads next year's data and saves only if that download succeeds.
     */
    fun selectRegion(region: City, save: Boolean, referrer: String) {
        AnalyticsLogger.logLocationChoice(referrer, region.id, region.province, region.city)

        val progressDialog = app.core.showProgressDialog(context)
        RemoteData.downloadRegion(region) { success ->
            if (isActivityFinishing()) return@downloadRegion
            progressDialog.dismiss()

            if (!success) {
                app.core.showShortToast("Gagal mengambil data, pastikan koneksi internet Anda tersedia")
                return@downloadRegion
            }

            AlarmScheduler.resetAlarms(context, {
                if (isActivityFinishing()) return@resetAlarms
                saveLocation(save)
            }, {
                if (isActivityFinishing()) return@resetAlarms

                val progressDialogNested = app.core.showProgressDialog(context)
                RemoteData.downloadNextYear { success ->
                    if (isActivityFinishing()) return@downloadNextYear
                    progressDialogNested.dismiss()

                    if (!success) {
                        app.core.showShortToast("Gagal mengambil data, pastikan koneksi internet Anda tersedia")
                        return@downloadNextYear
                    }

                    saveLocation(save)
                }
            })
        }
    }

    /**
     * The flag is true only on the auto-detect path; the pager and search paths pass false.
     */
    fun saveLocation(autoDetect: Boolean) {
        AppSettings.autoDetectLocation = autoDetect

        // RESULT_OK is stored as the result code before dismiss(), so whatever reads this
        // fragment's result sees the choice as confirmed.
        setResultCode(RESULT_OK)
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Loaded here, before any view exists, so the pager and search can read it during
        // onViewCreated.
        regions = app.core.loadRegions()
    }

    /**
     * Called once from setupRecyclerView; later calls to itemAdapter.set reach the list through
     * this wrapper.
     */
    fun getItemAdapter() = FastAdapter.with(itemAdapter)

    /**
     * Uses the child fragment manager because the pages live inside this fragment.
     */
    fun createPagerAdapter() = RegionPagerAdapter(childFragmentManager)

    /**
     * A blank query only swaps the views back and leaves the old results in itemAdapter until the
     * next non-blank search.
     */
    fun applySearch(keyword: String) {
        if (keyword.isNotBlank()) {
            requireView().findViewById<ScrollableViewPager>(ViewIds.vpRegion).visibility = View.GONE
            requireView().findViewById<RecyclerView>(ViewIds.rvCities).visibility = View.VISIBLE
            filterRegions(keyword)
        } else {
            requireView().findViewById<ScrollableViewPager>(ViewIds.vpRegion).visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(ViewIds.rvCities).visibility = View.GONE
        }
    }

    /**
     * Request code 98 must match the check in onRequestPermissionsResult.
     */
    fun requestLocationPermission() {
        requestPermissions(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            98
        )
    }

    /**
     * The click listener is set before detection finishes, so an early tap reaches
     * onAutoDetectClick with selectedRegion still null. The callback finds its views through the
     * nullable fragment view, which skips the update if the view is already gone.
     */
    fun showAutoDetect() {
        requireView().findViewById<LinearLayout>(ViewIds.llAutoDetect).apply {
            visibility = View.VISIBLE
            RemoteData.requestRegion { city ->
                selectedRegion = city
                view?.findViewById<ProgressBar>(ViewIds.pbAutoDetect)?.let { it.visibility = View.GONE }
                view?.findViewById<TextView>(ViewIds.tvAutoDetectCity)?.let { it.text = city.city }
            }

            setRippleForeground(true)
            setOnClickListener { onAutoDetectClick(it) }
        }
    }

    private fun onAutoDetectClick(view: View) {
        if (selectedRegion != null) {
            selectRegion(selectedRegion!!, true, "auto")
        } else {
            Toast.makeText(context, "Mohon tunggu hingga lokasi anda terdeteksi", Toast.LENGTH_SHORT).show()
        }
    }

    fun setupRecyclerView() {
        val rvCities = requireView().findViewById<RecyclerView>(ViewIds.rvCities)
        rvCities.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        rvCities.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        rvCities.adapter = getItemAdapter()
        // With no animator, each set() in filterRegions replaces rows without change animations.
        rvCities.itemAnimator = null
    }

    fun setupViewPager() {
        val vpRegion = requireView().findViewById<ScrollableViewPager>(ViewIds.vpRegion)
        vpRegion.adapter = createPagerAdapter()
        // Swiping is off, so pages change only in code: a province click moves to page 1, and
        // consumeBackPress moves back to page 0.
        vpRegion.setCanScroll(false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * Inner so that its pages can read regions, call selectRegion and find the pager in the
     * fragment's view.
     */
    inner class RegionPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        /**
         * Both page fragments are created once with the adapter, so getItem always hands back the
         * same two instances and the province callback can fill cityPage before the pager shows
         * it.
         */
        private val provincePage = CityListFragment()
        val cityPage = CityListFragment()

        override fun getCount(): Int {
            return 2
        }

        /**
         * Page 0 gets one entry per province; distinctBy keeps the first region listed for each. A
         * province click fills cityPage with that province's regions, each of which selects with
         * referrer "nested", and then slides to page 1.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> {
                    provincePage.showCities(
                        regions.distinctBy { it.province },
                        mode = false,
                        click = { regionProvince ->
                            cityPage.showCities(regions.filter { it.province == regionProvince.province }, true, { regionCity ->
                                selectRegion(regionCity, false, "nested")
                            })
                            requireView().findViewById<ScrollableViewPager>(ViewIds.vpRegion).setCurrentItem(1, true)
                        }
                    )
                    provincePage
                }
                else -> cityPage
            }
        }
    }

    companion object {
    }
}
