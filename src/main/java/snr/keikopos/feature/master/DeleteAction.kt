/*
 * When invoked, writes its captured entity into the shared deleteTarget state, replacing any
 * earlier value.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState

import snr.keikopos.db.entities.MekanikEntity

class DeleteAction(private val item: MekanikEntity, private val deleteTarget: MutableState<MekanikEntity?>) : Function0<Unit> {
    override fun invoke() { deleteTarget.value = item }
}
