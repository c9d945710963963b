/*
 * Builds a MejaEntity from the form fields and passes it to siapkanUpsertBerkunci, keyed on nomor
 * in table Meja, then either shows a Danger snackbar or upserts the result, reloads and resets the
 * form.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.util.UUID
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.MejaDao
import snr.keikopos.db.dao.siapkanUpsertBerkunci
import snr.keikopos.db.dao.versiSetelahTombstone
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.global.ToastLevel

suspend fun saveMejaAction(
    editItem: MutableState<MejaEntity?>,
    formNomor: MutableState<String>,
    formNama: MutableState<String>,
    formKapasitas: MutableState<String>,
    formLokasi: MutableState<String>,
    mejaDao: MejaDao,
    loadData: suspend () -> Unit,
    snackbarHostState: SnackbarHostState,
    toastLevel: MutableState<ToastLevel>,
    showForm: MutableState<Boolean>
) {
    // An edit keeps the existing id; a new meja gets MJ- followed by a random UUID.
    val id = editItem.value?.id ?: "MJ-${UUID.randomUUID()}"
    val nomor = formNomor.value.trim()
    val nama = formNama.value.trim()
    // Empty or non-numeric text such as "abc" falls back to 4.
    val kapasitas = getFormKapasitas(formKapasitas).toIntOrNull() ?: 4
    val lokasi = getFormLokasi(formLokasi)
    val status = editItem.value?.status ?: "KOSONG"
    val kandidat = MejaEntity(id, nomor, nama, kapasitas, lokasi, status, System.currentTimeMillis())
    // timpa keeps the candidate's values but takes t's id and a version from
    // versiSetelahTombstone(e.rowVersion, t), with the last two fields set to 0.
    val siap = siapkanUpsertBerkunci(
        db = DatabaseHelper.database, tabel = "Meja", kunci = listOf("nomor" to nomor),
        baru = kandidat, getId = MejaEntity::id,
        timpa = { e, t ->
            e.copy(t.id, e.nomor, e.nama, e.kapasitas, e.lokasi, e.status, versiSetelahTombstone(e.rowVersion, t), 0, 0)
        },
    )
    // null means the nomor is already taken by another meja
    if (siap == null) {
        setToastLevel(toastLevel, ToastLevel.Danger)
        snackbarHostState.showSnackbar("Nomor meja $nomor sudah dipakai")
        return
    }
    // The reset below runs only after an upsert, so a rejected nomor leaves the form open with its
    // input.
    mejaDao.upsert(siap)
    loadData()
    setShowForm(showForm, false)
    setEditItem(editItem, null)
    setFormNomor(formNomor, "")
    setFormNama(formNama, "")
    setFormKapasitas(formKapasitas, "4")
    setFormLokasi(formLokasi, "INDOOR")
}
