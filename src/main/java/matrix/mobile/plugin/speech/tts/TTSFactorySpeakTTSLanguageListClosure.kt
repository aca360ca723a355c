/*
 * Supplies the full TTSFactory.LanguageList set as a suspend closure; the coroutine scope argument
 * goes unused.
 */
package matrix.mobile.plugin.speech.tts

import kotlinx.coroutines.CoroutineScope

internal class TTSFactorySpeakTTSLanguageListClosure : suspend (CoroutineScope) -> Array<TTSFactory.LanguageList> {
    override suspend fun invoke(scope: CoroutineScope): Array<TTSFactory.LanguageList> {
        return TTSFactory.LanguageList.values()
    }
}
