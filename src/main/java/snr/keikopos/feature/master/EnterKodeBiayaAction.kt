/*
 * Adapts a suspend kode-entry callback to a CoroutineScope-taking action; the scope passed in is
 * never used.
 */
package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope

internal class EnterKodeBiayaAction(
    private val enterKodeBiaya: suspend () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit = enterKodeBiaya()
}
