/*
 * Gives named get and set functions for state owned elsewhere as MutableState. Actions can read
 * and write the table form, the delete confirmation and the toast level without holding the states
 * directly. Each function only reads or assigns .value, so every write triggers recomposition
 * wherever that state is observed.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.global.ToastLevel

// Baca/tulis state form meja dan state bersama layar master (tingkat toast, konfirmasi hapus),
// dipakai aksi meja (simpan, hapus, edit) yang menerima state itu sebagai MutableState.

internal fun setToastLevel(toastLevel: MutableState<ToastLevel>, level: ToastLevel) { toastLevel.value = level }
/**
 * Only switches the confirmation on or off; the target is stored separately through
 * setDeleteTarget.
 */
internal fun setShowDeleteConfirm(showDeleteConfirm: MutableState<Boolean>, value: Boolean) { showDeleteConfirm.value = value }
/**
 * Null means no table is waiting to be deleted.
 */
internal fun getDeleteTarget(deleteTarget: MutableState<MejaEntity?>): MejaEntity? = deleteTarget.value
internal fun setDeleteTarget(deleteTarget: MutableState<MejaEntity?>, value: MejaEntity?) { deleteTarget.value = value }
/**
 * The table being edited; null goes with adding a new one.
 */
internal fun setEditItem(editItem: MutableState<MejaEntity?>, value: MejaEntity?) { editItem.value = value }
internal fun setShowForm(showForm: MutableState<Boolean>, value: Boolean) { showForm.value = value }
internal fun setFormNomor(formNomor: MutableState<String>, value: String) { formNomor.value = value }
internal fun setFormNama(formNama: MutableState<String>, value: String) { formNama.value = value }
/**
 * Capacity is kept as the raw text from the field; any conversion to a number happens where it is
 * read.
 */
internal fun getFormKapasitas(formKapasitas: MutableState<String>): String = formKapasitas.value
internal fun setFormKapasitas(formKapasitas: MutableState<String>, value: String) { formKapasitas.value = value }
internal fun getFormLokasi(formLokasi: MutableState<String>): String = formLokasi.value
internal fun setFormLokasi(formLokasi: MutableState<String>, value: String) { formLokasi.value = value }
