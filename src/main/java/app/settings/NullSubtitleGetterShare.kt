/*
 * Always returns null; the share row's value supplier in settings.
 */
package app.settings

internal object NullSubtitleGetterShare : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
