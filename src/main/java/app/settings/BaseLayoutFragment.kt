/*
 * Plain fragment that inflates the layout id given through setLayoutId and clears its view cache
 * when its view is destroyed.
 */
package app.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class BaseLayoutFragment : Fragment() {

    private var layoutId: Int = 0
    val viewCache = mutableMapOf<Int, View>()

    fun setLayoutId(id: Int) {
        layoutId = id
    }

    /**
     * layoutId stays 0 until setLayoutId is called, so it must be set before the view is created.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(layoutId, container, false)

    override fun onSaveInstanceState(outState: Bundle) {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViews()
    }

    open fun clearViews() {
        viewCache.clear()
    }
}
