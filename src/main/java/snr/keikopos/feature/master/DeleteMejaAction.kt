/*
 * Soft-deletes the meja held in deleteTarget through MejaDao, reloads the list, then hides the
 * confirmation and clears the target; nothing happens when no target is set.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import snr.keikopos.db.dao.MejaDao
import snr.keikopos.db.entities.MejaEntity

suspend fun deleteMejaAction(
    deleteTarget: MutableState<MejaEntity?>,
    mejaDao: MejaDao,
    loadData: suspend () -> Unit,
    showDeleteConfirm: MutableState<Boolean>
) {
    val entity = getDeleteTarget(deleteTarget)
    if (entity != null) {
        mejaDao.softDelete(entity.id)
        loadData()
        setShowDeleteConfirm(showDeleteConfirm, false)
        setDeleteTarget(deleteTarget, null)
    }
}
