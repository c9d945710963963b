/*
 * Saves a new rekanan from the add form and updates the screen state around it. run builds the
 * entity from the trimmed fields, upserts it, reloads the whole list, selects the new record and
 * puts its label in the picker field, then closes the dialog and clears the form.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.RekananEntity
import java.util.UUID

internal class AddRekananAction(
    private val newRekananNama: MutableState<String>,
    private val newRekananJenisProses: MutableState<String>,
    private val newRekananAlamat: MutableState<String>,
    private val newRekananTelepon: MutableState<String>,
    private val rekananList: MutableState<List<RekananEntity>>,
    private val selectedRekananId: MutableState<String?>,
    private val rekananTfv: MutableState<TextFieldValue>,
    private val showAddRekanan: MutableState<Boolean>
) {
    suspend fun run() {
        try {
            // Each run gets a fresh random id, and optional fields that are blank after trimming
            // are stored as null.
            val rekanan = RekananEntity(id = UUID.randomUUID().toString(), 
                                        nama = newRekananNama.value.trim(),
                                        jenisProses = newRekananJenisProses.value.trim().takeIf { it.isNotBlank() },
                                        alamat = newRekananAlamat.value.trim().takeIf { it.isNotBlank() },
                                        telepon = newRekananTelepon.value.trim().takeIf { it.isNotBlank() },
                                        createdAt = System.currentTimeMillis())
            DatabaseHelper.database.rekananDao().upsert(rekanan)
            rekananList.value = DatabaseHelper.database.rekananDao().selectAllList()
            selectedRekananId.value = rekanan.id
            // The label is the name plus the process type in parentheses: "Budi" with "Jahit"
            // gives "Budi (Jahit)", and a null type gives just "Budi".
            rekananTfv.value = TextFieldValue("${rekanan.nama}${rekanan.jenisProses?.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: ""}")
            showAddRekanan.value = false
            newRekananNama.value = ""
            newRekananJenisProses.value = ""
            newRekananAlamat.value = ""
            newRekananTelepon.value = ""
        } catch (e: Exception) {
            // On any exception the dialog stays open and the fields keep their input, because
            // those resets come after the failing call.
            println("Error tambah rekanan: ${e.message}")
        }
    }
}
