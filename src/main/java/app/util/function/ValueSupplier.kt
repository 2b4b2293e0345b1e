/*
 * Value source that is also a no-argument function, exposing get().
 */
package app.util.function

interface ValueSupplier<V> : ValueSource<V>, () -> V {
    fun get(): V
}
