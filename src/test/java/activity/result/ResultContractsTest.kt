/*
 * Checks the two activity-result contracts, RequestMultiplePermissions and StartActivityForResult,
 * against the Robolectric application context. The permission test grants permissions through the
 * shadow application one at a time, so each grant changes what getSynchronousResult returns. The
 * other tests build answer intents by hand and check how each contract turns them into a result.
 */
package activity.result

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResultContractsTest {
    /**
     * A getter, so each use reads the application Robolectric built for the running test.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)

    @Test
    fun permissionsAreAnsweredAtOnceOnlyWhenNoneIsMissing() {
        val contract = RequestMultiplePermissions()
        // An empty request has nothing to ask, so it is answered at once with an empty map.
        assertEquals(emptyMap<String, Boolean>(), contract.getSynchronousResult(context, emptyArray())!!.androidValue)
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With only location granted, camera is still missing, so there is no synchronous answer
        // and the intent would have to be launched.
        assertNull(contract.getSynchronousResult(context, permissions))
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(mapOf(permissions[0] to true, permissions[1] to true), contract.getSynchronousResult(context, permissions)!!.androidValue)
        // The launch intent carries the requested names, in their order, under EXTRA_PERMISSIONS.
        assertEquals(permissions.toList(), contract.createIntent(context, permissions).getStringArrayExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS)!!.toList())
    }

    @Test
    fun aPermissionAnswerPairsEachNameWithItsGrant() {
        val contract = RequestMultiplePermissions()
        val answer = Intent()
            .putExtra(RequestMultiplePermissions.EXTRA_PERMISSIONS, permissions)
            .putExtra(RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        // Names and grants pair by index: GRANTED becomes true and DENIED becomes false.
        assertEquals(mapOf(permissions[0] to true, permissions[1] to false), contract.parseResult(Activity.RESULT_OK, answer))
        // A canceled answer yields an empty map even though the same extras are present.
        assertEquals(emptyMap<String, Boolean>(), contract.parseResult(Activity.RESULT_CANCELED, answer))
    }

    @Test
    fun startActivityForResultHandsTheIntentAndTheResultThrough() {
        val intent = Intent("pick")
        assertEquals(intent, StartActivityForResult().createIntent(context, intent))
        val result = StartActivityForResult().parseResult(Activity.RESULT_CANCELED, intent)
        assertEquals(Activity.RESULT_CANCELED to intent, result.resultCode to result.data)
    }
}
