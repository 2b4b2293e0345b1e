/*
 * Activity with the common layout that gives the current fragment first claim on back presses.
 */
package ui

import com.velmerex.usholli.R

abstract class CommonActivity : BaseActivity() {

    init {
        setLayoutResId(R.layout.activity_common)
    }

    override fun onBackPressed() {
        val fragment = currentFragment

        if (fragment !is BackPressHandler || !fragment.consumeBackPress()) {
            super.onBackPressed()
        }
    }
}
