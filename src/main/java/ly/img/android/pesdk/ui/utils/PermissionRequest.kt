/*
 * Checks and requests runtime permissions. Each Response waits under a fresh request code until
 * the activity forwards the result to onRequestPermissionsResult.
 */
package ly.img.android.pesdk.ui.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

object PermissionRequest {
    private val responses = HashMap<Int, Response>()
    private var lastRequestCode = 0

    fun hasAllPermission(context: Context, vararg permissions: String) =
        permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    fun getPermission(activity: Activity, permissions: Array<String>, response: Response) {
        // When every permission is already held, the response is told at once and no request is
        // made.
        if (hasAllPermission(activity, *permissions)) return response.permissionGranted()
        val requestCode = synchronized(responses) {
            // Codes cycle from 1 to 65535: after 65535, 65535 % 65535 + 1 gives 1 again, so every
            // code fits in 16 bits.
            lastRequestCode = lastRequestCode % 0xFFFF + 1
            responses[lastRequestCode] = response
            lastRequestCode
        }
        ActivityCompat.requestPermissions(activity, permissions, requestCode)
    }

    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String?>, grantResults: IntArray) {
        // Each code is answered once; an unknown or already used code is ignored.
        val response = synchronized(responses) { responses.remove(requestCode) } ?: return
        // An empty result array counts as denied.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            response.permissionGranted()
        } else {
            response.permissionDenied()
        }
    }

    interface Response {
        fun permissionGranted()
        fun permissionDenied()
    }
}
