package com.velmerex.usholli.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Leaves the app: started on top of a cleared task, it finishes and removes that task.
 */
class ExitActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finishAndRemoveTask()
    }

    companion object {
        fun exit(activity: Activity) {
            // CLEAR_TASK finishes every activity in the task before ExitActivity starts, so it is
            // the only one left when the task is removed.
            activity.startActivity(
                Intent(activity, ExitActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
                )
            )
            // The caller finishes too.
            activity.finish()
        }
    }
}
