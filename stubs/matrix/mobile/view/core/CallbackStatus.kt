// Stand-in for the host framework's callback statuses, which can't be had.
package matrix.mobile.view.core

data class CallbackStatusModel(val code: String)

enum class CallbackStatus(val errorMsg: String) {
    INVALID_PARAM("Invalid parameter"),
    UNKNOWN("Unknown error"),
    NOT_DEFINED_ACTION("Not defined action"),
    NO_PERMISSION("Permission denied");

    val statusModel = CallbackStatusModel(name)
}
