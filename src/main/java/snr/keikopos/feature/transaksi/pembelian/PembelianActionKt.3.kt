package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.siapkanUpsertBerkunci
import snr.keikopos.db.dao.versiSetelahTombstone
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.DateTimeUtils
import kotlinx.coroutines.launch

// OCR Add Barang callbacks
internal fun PembelianViewModel.onOcrAddBarangSave() {
    val idx = state.ocrAddBarangIndex
    // A stale or unset index makes this a silent no-op, and the dialog stays open.
    if (idx !in state.cartItems.indices) return

    val nama = state.ocrAddBarangNama.trim()
    val barcode = state.ocrAddBarangBarcode.trim()
    val hpp = state.ocrAddBarangHpp
    // A blank unit falls back to PCS.
    val satuan = state.ocrAddBarangSatuan.trim().ifBlank { "PCS" }
    val qty = state.ocrAddBarangQty

    // Validation runs before launching, so a blank name never touches the database.
    if (nama.isBlank()) {
        state = state.copy(
                showToast = "Nama barang tidak boleh kosong",
                toastLevel = ToastLevel.Warning)
        return
    }

    scope.launch {
        try {
            // Kode barang baru dibentuk dari timestamp saat ini
            val newKode = "OCR-" + System.currentTimeMillis()

            val db = DatabaseHelper.getDatabase()
            val barangDao = db.barangDao()
            val now = DateTimeUtils.getCurrentDateTimeString()
            val newBarang =
                    BarangEntity(
                            newKode, newKode, nama, null, satuan, hpp, hpp, 0.0, null,
                            1, 1, 1, 1, now, now, null
                    )
            barangDao.upsert(newBarang)

            if (barcode.isNotBlank()) {
                val varianDao = db.barangVarianDao()
                val varianKandidat =
                        BarangVarianEntity(
                                barcode, newKode, barcode, "Nama", nama,
                                null, null, null, null
                        )
                // When the barcode belongs to a deleted row, that row is revived under its own id,
                // with its version advanced past the tombstone and marked unsynced. A null result
                // means an active variant already holds this barcode.
                val varian =
                        db.siapkanUpsertBerkunci(
                                tabel = "BarangVarian",
                                kunci = listOf("barcode" to barcode),
                                kandidat = varianKandidat,
                                idLama = { it.id },
                                alih = { entitas, t ->
                                    entitas.copy(
                                            id = t.id,
                                            rowVersion = versiSetelahTombstone(entitas.rowVersion, t),
                                            isDeleted = 0,
                                            isSynced = 0)
                                },
                                hormatiBuatulang = true
                        )
                // The barang row is already saved at this point, so a taken barcode skips only the
                // variant, and the save still reports success.
                if (varian == null) {
                    // Barcode sudah dimiliki varian aktif lain: barang tetap disimpan tanpa varian
                    @Suppress("RULES") kotlin.io.println(
                            "[OcrAddBarang] barcode $barcode sudah dipakai varian aktif lain " +
                                    "— varian dilewati"
                    )
                } else {
                    varianDao.upsert(varian)
                }
            }

            // Update cart dengan kode barang baru
            val item = state.cartItems[idx]
            val updatedItem =
                    item.copy(
                            kodeBarang = newKode,
                            namaBarang = nama
                    )
            val newCart = state.cartItems.toMutableList()
            newCart[idx] = updatedItem

            // Remove from unmatched
            val newUnmatched = state.ocrUnmatchedKodes - (item.kodeBarang ?: "")

            state = state.copy(
                    cartItems = newCart,
                    ocrUnmatchedKodes = newUnmatched,
                    isOcrAddBarangDialogOpen = false,
                    showToast = "Barang '$nama' berhasil ditambahkan",
                    toastLevel = ToastLevel.Info)
        } catch (e: Exception) {
            println("[OcrAddBarang] Error: ${e.message}")
            state = state.copy(
                    showToast = "Gagal tambah barang: ${e.message}",
                    toastLevel = ToastLevel.Danger)
        }
    }
}

internal fun PembelianViewModel.onOcrAddBarangCancel() {
    // Cancel only closes the dialog. The index and the entered fields stay in state.
    state = state.copy(
            isOcrAddBarangDialogOpen = false
    )
}

internal fun PembelianViewModel.onOcrAddBarangFromScreen(barang: v_BarangModel) {
    val idx = state.ocrAddBarangIndex
    if (idx !in state.cartItems.indices) return

    val item = state.cartItems[idx]
    val newCart = state.cartItems.toMutableList()
    // The chosen item's unit is written into operasiBarang.
    newCart[idx] = item.copy(
            kodeBarang = barang.kode,
            namaBarang = barang.nama,
            operasiBarang = barang.satuan
    )

    val newUnmatched = state.ocrUnmatchedKodes - (item.kodeBarang ?: "")

    state = state.copy(
            cartItems = newCart,
            ocrUnmatchedKodes = newUnmatched,
            isOcrAddBarangDialogOpen = false,
            showToast = "Barang '${barang.nama}' berhasil ditambahkan ke cart",
            toastLevel = ToastLevel.Info
    )
}
