package app.util

import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs work off the main thread, one queue per group name, so tasks of a group run one at a time in
 * the order they were submitted.
 */
object BackgroundTasks {
    private val queues = ConcurrentHashMap<String, ExecutorService>()

    fun submit(runnable: Runnable, id: String, group: String) {
        // Daemon threads named after the group, so an idle queue does not keep the process alive.
        queues.getOrPut(group) { Executors.newSingleThreadExecutor { Thread(it, group).apply { isDaemon = true } } }
            .execute {
                // A failure is logged with its group and id, and the group's next task still runs.
                try {
                    runnable.run()
                } catch (e: Exception) {
                    Log.e("BackgroundTasks", "$group/$id failed", e)
                }
            }
    }
}
