/*
 * Opens the meja form for editing an existing MejaEntity, copying its fields into the form states
 * and recording it as the edited item.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.MejaEntity

class EditMejaAction(
    val meja: MejaEntity,
    val editItem: MutableState<MejaEntity?>,
    val formNomor: MutableState<String>,
    val formNama: MutableState<String>,
    val formKapasitas: MutableState<String>,
    val formLokasi: MutableState<String>,
    val showForm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setEditItem(editItem, meja)
        setFormNomor(formNomor, meja.nomor)
        setFormNama(formNama, meja.nama)
        // The form field holds text, so the Int kapasitas is shown as its string form.
        setFormKapasitas(formKapasitas, meja.kapasitas.toString())
        setFormLokasi(formLokasi, meja.lokasi)
        setShowForm(showForm, true)
    }
}
