/*
 * Turns an array of permission names into a request intent and reads the reply back as a map from
 * each name to whether it was granted. getSynchronousResult lets the caller skip launching when
 * the input is empty or every permission is already held. Otherwise createIntent carries the names
 * under EXTRA_PERMISSIONS, and parseResult pairs the returned name and grant-code arrays by
 * position.
 */
package activity.result

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import activity.result.ResultContract.SynchronousResult
import androidx.core.content.ContextCompat

/**
 * A [ResultContract] for requesting multiple permissions.
 *
 * The result maps each requested permission to whether it was granted.
 */
@SuppressLint("InlinedApi")
public class RequestMultiplePermissions : ResultContract<Array<String>, Map<String, Boolean>>() {
    /**
     * The context is not needed, so this delegates to the companion builder, which can make the
     * same intent without one.
     */
    override fun createIntent(context: Context, input: Array<String>): Intent {
        return Companion.createIntent(input)
    }

    /**
     * An empty [input] gives an empty [SynchronousResult]. If all permissions in [input] are
     * already granted, return a [SynchronousResult] containing a map of each permission to true.
     */
    override fun getSynchronousResult(
        context: Context,
        input: Array<String>
    ): SynchronousResult<Map<String, Boolean>>? {
        if (input.isEmpty()) return SynchronousResult(emptyMap())
        // all stops at the first permission that is not granted, so one missing permission is
        // enough to fall through to null.
        val allGranted = input.all {
            ContextCompat.checkSelfPermission(
                context,
                it
            ) == PackageManager.PERMISSION_GRANTED
        }
        if (allGranted) {
            return SynchronousResult(
                input.associateWith { true }
            )
        }
        // Null tells the caller that the request intent has to be launched.
        return null
    }

    override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
        // A non-OK result code or a missing intent gives an empty map, not a map of denials.
        if (resultCode != Activity.RESULT_OK) return emptyMap()
        if (intent == null) return emptyMap()
        val permissions = intent.getStringArrayExtra(EXTRA_PERMISSIONS)
        val grantResults = intent.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS)
        if (grantResults == null || permissions == null) return emptyMap()
        // Names and codes are paired by index: ["A","B"] with [GRANTED, DENIED] gives {A=true,
        // B=false}. zip stops at the shorter list, and toMap keeps the last entry for a repeated
        // name.
        return permissions.filterNotNull().zip(grantResults.map {
            it == PackageManager.PERMISSION_GRANTED
        }).toMap()
    }

    companion object {
        /**
         * Whatever handles the intent must read and write these exact action and extra keys.
         */
        const val ACTION_REQUEST_PERMISSIONS =
            "androidx.activity.result.contract.action.REQUEST_PERMISSIONS"
        const val EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS"
        const val EXTRA_PERMISSION_GRANT_RESULTS =
            "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"

        fun createIntent(input: Array<String>): Intent {
            return Intent(ACTION_REQUEST_PERMISSIONS)
                .putExtra(EXTRA_PERMISSIONS, input)
        }
    }
}
