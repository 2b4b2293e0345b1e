package base

/**
 * Marker for anything that holds a result of type R.
 */
interface ResultHolder<R>
