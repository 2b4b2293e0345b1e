/*
 * Base for full-frame dialogs that inflate a layout id set by subclasses and keep a per-instance
 * view cache, which is cleared when the view is destroyed. Subclasses must call setLayoutRes
 * before onCreateView runs, usually from an init block. On dismiss, the stored result code goes to
 * both the host activity and the target fragment. Showing is skipped once the manager's state is
 * saved, and dismissing ignores state loss, so neither throws after onSaveInstanceState.
 */
package app.settings

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.velmerex.usholli.R
import ui.BaseActivity

abstract class BaseDialogFragment : DialogFragment() {

    private var layoutId: Int = 0
    /**
     * Stays 0 unless setResultCode is called, and is what onDismiss reports.
     */
    private var resultCode = 0
    val viewCache = mutableMapOf<Int, View>()

    fun setLayoutRes(id: Int) {
        layoutId = id
    }

    fun setResultCode(code: Int) {
        resultCode = code
    }

    /**
     * A null manager makes this a no-op.
     */
    fun showSafely(fragmentManager: FragmentManager?, tag: String?) {
        fragmentManager?.let { show(it, tag) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // The target and request code stay, so a dismiss after the app comes back still reaches
        // the target; the dialog's view state is saved too.
        super.onSaveInstanceState(outState)
    }

    /**
     * Both receivers get the same targetRequestCode and resultCode with null data; the activity
     * call is skipped when the host is not a BaseActivity, and the fragment call when no target is
     * set.
     */
    override fun onDismiss(dialog: DialogInterface) {
        (activity as? BaseActivity)?.dispatchActivityResult(
            targetRequestCode,
            resultCode,
            null
        )

        targetFragment?.onActivityResult(
            targetRequestCode,
            resultCode,
            null
        )

        super.onDismiss(dialog)
    }

    override fun dismiss() {
        // Avoids the IllegalStateException a plain dismiss would throw after state is saved.
        super.dismissAllowingStateLoss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(layoutId, container, false)

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    open fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Returns without showing when state is already saved, and swallows any IllegalStateException
     * from the commit.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        if (manager.isStateSaved) return
        try {
            super.show(manager, tag)
        } catch (ignored: IllegalStateException) {
        }
    }
}
