/*
 * Always returns null; used as value text for rows without one.
 */
package app.settings

internal object NullSubtitleGetter : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
