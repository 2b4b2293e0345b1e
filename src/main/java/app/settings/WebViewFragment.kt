/*
 * Dialog that loads the URL from its "url" argument in a WebView and puts the page title, or a
 * load error's description, into its toolbar. Views are found once through findCachedView and kept
 * in viewCache2 until the view is destroyed.
 */
package app.settings

import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.widget.Toolbar
import com.velmerex.usholli.R
import app.core.ViewIds

class WebViewFragment : BaseDialogFragment() {

    /**
     * Read on first access; it throws if the fragment has no arguments bundle and falls back to an
     * empty string when the key is absent.
     */
    val url: String by lazy {
        arguments!!.getString("url") ?: ""
    }

    val viewCache2 = mutableMapOf<Int, View>()

    init {
        setLayoutRes(R.layout.fragment_webview)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (findCachedView(ViewIds.toolbar) as Toolbar).apply {
            // Stays until onReceivedTitle supplies the page title.
            title = "Memuat halaman..."
            inflateMenu(R.menu.toolbar_dialog)
            // Consumes every item click, but only the close item dismisses.
            setOnMenuItemClickListener { item ->
                if (item.itemId == R.id.menu_close) {
                    this@WebViewFragment.dismiss()
                }
                true
            }
        }

        (findCachedView(ViewIds.webView) as WebView).apply {
            webChromeClient = object : WebChromeClient() {
                override fun onReceivedTitle(view: WebView?, title: String?) {
                    super.onReceivedTitle(view, title)
                    (findCachedView(ViewIds.toolbar) as Toolbar?).apply {
                        this?.title = title
                    }
                }
            }
            webViewClient = object : WebViewClient() {
                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError) {
                    super.onReceivedError(view, request, error)
                    // WebResourceError.getDescription needs API 23, so older devices rely on the
                    // overload below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        (findCachedView(ViewIds.toolbar) as Toolbar?).apply {
                            this?.title = error.description
                        }
                    }
                }

                override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String?) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    (findCachedView(ViewIds.toolbar) as Toolbar?).apply {
                        this?.title = description
                    }
                }
            }
            // Loaded only after both clients are set, so the first page's callbacks reach them.
            loadUrl(this@WebViewFragment.url)
        }
    }

    override fun clearViewCache() {
        viewCache2.clear()
    }

    /**
     * getOrPut is inline, so return null leaves this function without caching anything; a view
     * that is found is stored and reused on later calls.
     */
    fun findCachedView(id: Int): View? = viewCache2.getOrPut(id) {
        getView()?.findViewById(id) ?: return null
    }
}
