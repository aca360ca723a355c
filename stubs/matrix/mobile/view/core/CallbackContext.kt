// Stand-in for the host framework's request callback, which can't be had: each result of one
// request from the page is handed, as text, to the host's sink.
package matrix.mobile.view.core

class CallbackContext(private val sink: (String) -> Unit) {
    fun success() = sink("success")

    fun success(message: String) = sink("success: $message")

    fun error(status: CallbackStatusModel, message: String) = sink("error ${status.code}: $message")

    fun error(status: CallbackStatus, message: String) = error(status.statusModel, message)
}
