// Stand-in for the host framework's permission helper, which can't be had: checks a permission on
// the plug-in's activity and asks the activity for it, routing the answer to the plug-in.
package matrix.mobile.view.core

import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import matrix.mobile.base.plugin.MatrixMobilePlugin

object PermissionHelper {
    fun hasPermission(plugin: MatrixMobilePlugin, permission: String) =
        ContextCompat.checkSelfPermission(plugin.pluginActivity, permission) ==
            PackageManager.PERMISSION_GRANTED

    fun requestPermissions(plugin: MatrixMobilePlugin, requestCode: Int, permissions: Array<String>) {
        plugin.pluginActivity.activityResultRegistry.register(
            "permissions$requestCode",
            ActivityResultContracts.RequestMultiplePermissions()
        ) { plugin.onRequestPermissionResult(requestCode, it) }.launch(permissions)
    }
}
