/*
 * Adapts a suspend save callback to a CoroutineScope-taking action, ignoring the scope it is
 * given.
 */
package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope

internal class SaveBiayaAction(
    private val saveBiaya: suspend () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit = saveBiaya()
}
