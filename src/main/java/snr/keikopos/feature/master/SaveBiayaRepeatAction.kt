/*
 * Has the same shape as the plain save action: the scope argument is unused, and invoking it only
 * awaits saveBiaya.
 */
package snr.keikopos.feature.master

import kotlinx.coroutines.CoroutineScope

internal class SaveBiayaRepeatAction(
    private val saveBiaya: suspend () -> Unit
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope): Unit = saveBiaya()
}
