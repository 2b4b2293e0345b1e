package app.util.function

/**
 * Root of the value interfaces: anything that stands for a value of type V.
 */
interface BaseValue<V>
