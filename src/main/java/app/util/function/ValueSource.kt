/*
 * Subtype of BaseValue that declares no members of its own.
 */
package app.util.function

interface ValueSource<V> : BaseValue<V>
