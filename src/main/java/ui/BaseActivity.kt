/*
 * Activity base that inflates a layout chosen by subclasses in onCreate and passes activity
 * results from outside callers to onActivityResult. The layout id must be set before onCreate
 * runs.
 */
package ui

import android.content.Intent
import android.os.Bundle
import base.FragmentHostActivity

abstract class BaseActivity : FragmentHostActivity() {

    private var layoutResId: Int = 0

    fun setLayoutResId(layoutResId: Int) {
        this.layoutResId = layoutResId
    }

    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutResId)
    }
}
