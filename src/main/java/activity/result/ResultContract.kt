package activity.result

import android.content.Context
import android.content.Intent

/**
 * A contract specifying that an activity can be called with an input of type [I]
 * and produce an output of type [O].
 *
 * [getSynchronousResult] may return a result right away, without starting the activity.
 */
public abstract class ResultContract<I, O> {

    /**
     * Returning null means the activity must be launched; a non-null result is delivered without
     * launching it.
     */
    open fun getSynchronousResult(
        context: Context,
        input: I
    ): SynchronousResult<O>? = null

    abstract fun createIntent(context: Context, input: I): Intent

    abstract fun parseResult(resultCode: Int, intent: Intent?): O

    /**
     * The wrapper lets a null output count as a real result, apart from "no synchronous result".
     */
    public class SynchronousResult<T>(public val androidValue: T)
}
