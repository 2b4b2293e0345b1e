package app.functions

/**
 * Produces the next value of a source on each call, and null once the source is used up.
 */
public interface SourceFunction<out T : Any> : Function0<T?>
