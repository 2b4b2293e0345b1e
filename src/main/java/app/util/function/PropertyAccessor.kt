/*
 * Combines KeyedProperty and ValueSource in one type, declaring no members.
 */
package app.util.function

interface PropertyAccessor<T, V> : KeyedProperty<T, V>, ValueSource<V>
