// Stand-in for the host framework's coroutine helper, which can't be had: runs the block in the
// scope on the given dispatcher and hands any throw to the error function.
package matrix.mobile.utils

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun CoroutineScope.launchSafety(
    dispatcher: CoroutineContext,
    errorFun: (Throwable) -> Unit,
    liveFun: suspend CoroutineScope.() -> Unit
): Job = launch(dispatcher) {
    try {
        liveFun()
    } catch (e: Throwable) {
        errorFun(e)
    }
}

fun CoroutineScope.launchSafety(
    dispatcher: CoroutineContext = EmptyCoroutineContext,
    catchFunc: suspend CoroutineScope.() -> Unit,
    finallyFunc: (Throwable) -> Unit
): Job = launchSafety(dispatcher, errorFun = finallyFunc, liveFun = catchFunc)
