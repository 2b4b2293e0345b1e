/*
 * Returns a fixed developer name used as a settings row value.
 */
package app.settings

internal object DeveloperName : () -> String {
    override fun invoke(): String = "Budi Contoh"
}
