/*
 * Keeps the whole warranty screen state in one immutable WarrantyUiState, and every method
 * replaces it with a copy, so Compose sees each change as a single new value. load fills both the
 * warranty list and the item list, which supplies names and the picker. save, klaim and delete all
 * upsert a copy stamped with updatedAt, then reload and trigger a master sync. warrantyStatusColor
 * picks the badge colour used by the list rows.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import java.time.LocalDate
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.WarrantyEntity
import snr.keikopos.models.v_BarangModel
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.theme.successSoft

/** Isi layar garansi; [form] null = form tertutup, [lama] = lama garansi (hari) sebagai teks isian. */
data class WarrantyUiState(
    val items: List<WarrantyEntity> = emptyList(),
    val barangs: List<v_BarangModel> = emptyList(),
    val search: String = "",
    val form: WarrantyEntity? = null,
    val lama: String = "",
    val error: String? = null,
)

/** Master garansi: daftar, cari, tambah/ubah, klaim, hapus lunak. */
class WarrantyViewModel {
    private val db get() = DatabaseHelper.database
    var state by mutableStateOf(WarrantyUiState()); private set

    fun load() { state = state.copy(items = db.warrantyDao().selectAll(), barangs = db.barangDao().selectAllVBarang()) }

    /**
     * A blank query returns every warranty. Otherwise a warranty matches when its transaction
     * number, item code, invoice number or looked-up item name contains the query, ignoring case,
     * with nulls treated as empty.
     */
    fun tampil(): List<WarrantyEntity> = state.search.let { q ->
        if (q.isBlank()) state.items else state.items.filter { w ->
            listOf(w.noTrx, w.kodeBarang, w.serviceNoTrx, state.barangs.firstOrNull { it.kode == w.kodeBarang }?.nama).any { it.orEmpty().contains(q, true) }
        }
    }

    fun onSearch(q: String) { state = state.copy(search = q) }
    fun openAdd() { state = state.copy(form = WarrantyEntity(tglMulai = LocalDate.now().toString()), lama = "", error = null) }
    fun openEdit(w: WarrantyEntity) { state = state.copy(form = w, lama = w.lamaGaransi.toString(), error = null) }
    fun closeForm() { state = state.copy(form = null, error = null) }
    fun update(w: WarrantyEntity) { state = state.copy(form = w) }
    /**
     * Non-digits are dropped, e.g. "3a0" becomes "30".
     */
    fun updateLama(v: String) { state = state.copy(lama = v.filter(Char::isDigit)) }

    /** Simpan form: tanggal selesai = tanggal mulai + lama garansi (hari). Barang, tanggal (yyyy-MM-dd) dan lama wajib. */
    fun save() {
        val f = state.form ?: return
        val lama = state.lama.toIntOrNull()
        val mulai = f.tglMulai?.let { runCatching { LocalDate.parse(it.trim()) }.getOrNull() }
        // Only the first failing check is reported, in the order item, date, length.
        val error = when {
            f.kodeBarang.isNullOrBlank() -> "Pilih barang."
            mulai == null -> "Tanggal mulai harus yyyy-MM-dd."
            // A digit string too large for Int gives null here, so it fails with the same message
            // as an empty field.
            lama == null || lama <= 0 -> "Lama garansi (hari) wajib diisi."
            else -> null
        }
        if (error != null) { state = state.copy(error = error); return }
        // The parsed date is stored back in ISO form, and the end date adds whole days, e.g. day
        // 20 of a 31-day month plus 30 gives day 19 of the next month.
        db.warrantyDao().upsert(f.copy(tglMulai = mulai.toString(), lamaGaransi = lama!!,
            tglSelesai = mulai!!.plusDays(lama.toLong()).toString(), updatedAt = System.currentTimeMillis()))
        state = state.copy(form = null, error = null)
        load()
        BackgroundSyncManager.triggerMasterSync()
    }

    /** Klaim garansi [w]: status menjadi KLAIM. */
    fun klaim(w: WarrantyEntity) {
        // Only the status changes. A row whose status is no longer AKTIF shows no claim button.
        db.warrantyDao().upsert(w.copy(status = "KLAIM", updatedAt = System.currentTimeMillis()))
        load()
        BackgroundSyncManager.triggerMasterSync()
    }

    fun delete(w: WarrantyEntity) {
        // A soft delete: the flag is written through upsert and the row stays in the table.
        db.warrantyDao().upsert(w.copy(isDeleted = 1, updatedAt = System.currentTimeMillis()))
        load()
        BackgroundSyncManager.triggerMasterSync()
    }
}

/** Warna lencana status garansi. */
@Composable
fun warrantyStatusColor(status: String): Color = when (status) {
    "AKTIF" -> successSoft
    "KLAIM" -> MaterialTheme.colorScheme.tertiary
    else -> MaterialTheme.colorScheme.onSurfaceVariant
}
