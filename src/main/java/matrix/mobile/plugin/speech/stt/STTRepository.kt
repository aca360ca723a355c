/*
 * A speech engine contract: an observable state, start and stop flows yielding STTData, and
 * teardown.
 */
package matrix.mobile.plugin.speech.stt

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

interface STTRepository {
    fun engineStateListener() : StateFlow<STTState>
    fun start(language: String) : Flow<STTData>
    fun stop() : Flow<STTData>
    fun destroy()
}
