/*
 * Keyed getter that is also a (T) -> V function and creates Bindings.
 */
package app.util.function

interface KeyedProperty<T, V> : ValueSource<V>, (T) -> V {
    operator fun get(key: T): V

    fun createBinding(): Binding<T, V>

    interface Binding<T, V> : ResultProvider<V>, (T) -> V {

    }
}
