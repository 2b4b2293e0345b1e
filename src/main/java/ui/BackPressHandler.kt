/*
 * Lets a screen claim a back press; true means handled.
 */
package ui

interface BackPressHandler {
    fun consumeBackPress(): Boolean
}
