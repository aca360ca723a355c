// Stand-in for the host framework's plug-in base class, which can't be had: the host hands the
// plug-in its activity, web view and coroutine scope, and joins onStop / onDestroy to the activity.
package matrix.mobile.base.plugin

import android.content.Context
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import matrix.mobile.view.core.CallbackContext

abstract class MatrixMobilePlugin {
    lateinit var pluginActivity: ComponentActivity
        private set
    lateinit var pluginWebView: WebView
        private set
    lateinit var matrixMobileScope: CoroutineScope
        private set
    val pluginContext: Context get() = pluginActivity

    /** Called by the host before [pluginInitialize]. */
    fun attach(activity: ComponentActivity, webView: WebView, scope: CoroutineScope) {
        pluginActivity = activity
        pluginWebView = webView
        matrixMobileScope = scope
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStop(owner: LifecycleOwner) = this@MatrixMobilePlugin.onStop()
            override fun onDestroy(owner: LifecycleOwner) = this@MatrixMobilePlugin.onDestroy()
        })
    }

    open fun pluginInitialize() {}

    abstract fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean

    open fun onRequestPermissionResult(requestCode: Int, permissions: Map<String, Boolean>) {}

    open fun onStop() {}

    open fun onDestroy() {}
}
