/*
 * Always returns the share drawable id for the share row's icon.
 */
package app.settings

import com.velmerex.usholli.R

internal object ShareIconGetter : () -> Int {
    override fun invoke(): Int = R.drawable.ic_share
}
