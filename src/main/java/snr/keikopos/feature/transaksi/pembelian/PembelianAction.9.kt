package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.DateTimeUtils

// ============================================================================
// FITUR UBAH HARGA JUAL DI CART (PEMBELIAN HPP)
// ============================================================================

/**
 * Simpan harga jual baru dari modal edit harga di cart ke master barang.
 * Input harga per satuan item dikonversi ke harga per satuan dasar.
 */
fun PembelianViewModel.onCartUpdateHargaSave() {
    val barang = state.cartUpdateHargaBarang ?: return
    val item = state.cartItems.getOrNull(state.cartUpdateHargaIndex) ?: return
    val newHargaJualPerSatuan = toDoubleLocale(state.cartUpdateHargaJualInput)
    val konversi = item.konversi?.toDouble() ?: 1.0
    // Price entered per item unit is stored per base unit, e.g. 12000 for a unit with konversi 12
    // gives 1000. A null konversi counts as 1.
    val newHargaJualPerDasar = newHargaJualPerSatuan / konversi

    scope.launch {
        try {
            val db = DatabaseHelper.getDatabase()
            val barangDao = db.barangDao()
            // If the item no longer exists in master, the coroutine ends silently and the dialog
            // stays open.
            val existing = barangDao.selectById(barang.kode) ?: return@launch
            val now = DateTimeUtils.getCurrentDateTimeString()
            barangDao.upsert(
                existing.copy(
                    h_jual = newHargaJualPerDasar,
                    updated_at = now
                )
            )
            // On success the dialog is closed and the selected item is cleared. On failure only a
            // toast is set.
            state = state.copy(
                showCartUpdateHargaDialog = false,
                cartUpdateHargaBarang = null,
                toastMessage = "Harga jual '${barang.nama}' berhasil diupdate",
                toastLevel = ToastLevel.Info
            )
        } catch (e: Exception) {
            println("[CartUpdateHarga] Error save: ${e.message}")
            // Modal tetap terbuka, hanya tampilkan pesan gagal
            state = state.copy(
                toastMessage = "Gagal update harga: ${e.message}",
                toastLevel = ToastLevel.Danger
            )
        }
    }
}

/**
 * Batal modal edit harga jual di cart.
 */
fun PembelianViewModel.onCartUpdateHargaCancel() {
    state = state.copy(
        showCartUpdateHargaDialog = false,
        cartUpdateHargaBarang = null
    )
}

/**
 * Format angka untuk display numpad.
 */
private fun Double.angka(): String {
    // Whole numbers drop the decimal part, e.g. 1500.0 shows as 1500 while 1500.5 stays 1500.5.
    return if (this % 1.0 == 0.0) {
        toLong().toString()
    } else {
        toString()
    }
}

/**
 * HPP barang untuk addMultipleBarangs: pakai harga override jika > 0, selain itu HPP master barang.
 */
private fun PembelianViewModel.hppAddMultipleBarangs(barang: v_BarangModel, override: Double?): Double {
    // Only a positive override wins. Zero or negative falls back to the master HPP, and a missing
    // master HPP becomes 0.
    val hpp = if (override != null && override > 0.0) override else barang.hpp ?: 0.0
    return hitungHppByTipePpn(hpp, state.inputTipePpn, state.ppnRate)
}

/**
 * HPP barang untuk addMultipleBarangsWithHarga: harga override (minimal 0), tanpa melihat HPP master.
 */
private fun PembelianViewModel.hppAddMultipleBarangsWithHarga(model: v_BarangModel, override: Double?): Double {
    // Unlike the master-based variant, a null or negative override becomes 0 and the master HPP is
    // never used.
    return hitungHppByTipePpn((override ?: 0.0).coerceAtLeast(0.0), state.inputTipePpn, state.ppnRate)
}
