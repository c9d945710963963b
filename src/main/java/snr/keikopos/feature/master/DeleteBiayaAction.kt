/*
 * Wraps a suspend delete callback as a scope-taking action; the CoroutineScope it receives is
 * ignored and the callback is awaited directly.
 */
package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope

internal class DeleteBiayaAction(
    private val deleteBiaya: suspend () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit = deleteBiaya()
}
