package matrix.mobile.plugin.speech

import matrix.mobile.view.core.CallbackStatus
import matrix.mobile.view.core.CallbackStatusModel

class SpeechPluginException(
    val callbackStatus: CallbackStatus? = null,
    val pluginError: SpeechPluginError? = null,
    message: String? = null
) : Exception(message) {
    /**
     * Retrieving the [CallbackStatusModel]
     * from the passed **callbackStatus** or **pluginError**
     * or default [CallbackStatus]
     */
    fun getStatusModel(): CallbackStatusModel {
        // callbackStatus takes priority over pluginError; with neither set, the UNKNOWN status is
        // used.
        return (callbackStatus?.statusModel ?: pluginError?.statusModel)
                ?: CallbackStatus.UNKNOWN.statusModel
    }

    /**
     * Return the error message
     */
    fun errorMessage(): String {
        // An explicit message wins, then the status or error text, and toString() as a last
        // fallback.
        return message ?: callbackStatus?.errorMsg ?: pluginError?.errorMsg ?: toString()
    }
}
