package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangMultiPriceModel

// ── Simpan edit item cart + konfirmasi ubah harga master jika berubah ─────────
fun PembelianViewModel.saveEditItem() {
    val idx = state.editItemIndex
    // An index that is out of range, such as the -1 set after a save, closes the editor without
    // changing the cart.
    if (idx !in state.cartItems.indices) { closeEditItem(); return }

    val qty      = state.editQtyInput.toDoubleLocale()
    val hpp      = state.editHPPInput.toDoubleLocale()
    val disc1    = state.editDisc1Input.toDoubleLocale()
    val disc2    = state.editDisc2Input.toDoubleLocale()

    val updatedItems = state.cartItems.toMutableList()
    val oldItem      = updatedItems[idx]

    // Kalkulasi via DiskonBeli
    val selectedMulti = state.listMultiPrice.firstOrNull { it.satuan == state.editSatuanInput }
    // The conversion comes from the multi-price row matching the chosen unit, then the item's own
    // konversi, and 1.0 when neither exists.
    val itemQty = selectedMulti?.qty ?: oldItem.konversi ?: 1.0

    val kolom = kolomBeliDariPersen(hpp, qty, itemQty, disc1, disc2)

    updatedItems[idx] = oldItem.copy(
        hpp         = kolom.hpp,
        qty         = kolom.qty,
        discount    = kolom.discount,
        subDiscount = kolom.subDiscount,
        satuan      = state.editSatuanInput,
        konversi    = itemQty,
        subTotal    = kolom.subTotal,
        lokasi      = state.editLokasiInput
    )

    // The editor closes and the index returns to -1 before the coroutine runs, so the price check
    // never holds up the cart update.
    state = state.copy(
        cartItems     = updatedItems,
        showEditItem  = false,
        editItemIndex = -1
    )
    resetInput()

    // Cek perubahan harga pokok item cart
    scope.launch {
        // This compares the cart item's old hpp with the recalculated one, not with the master
        // record; a missing old value counts as 0.
        val oldHpp = oldItem.hpp ?: 0.0
        val newHpp = kolom.hpp

        if (!KonfirmasiUbahHarga.hppBerubah(oldHpp, newHpp)) return@launch

        val repo    = barangRepository
        val barang  = repo.getBarangByKode(oldItem.kodeBarang ?: "") ?: return@launch

        // This reads the current state when the coroutine runs, so a barang selected in the
        // meantime stops the confirmation.
        if (state.selectedBarang != null) return@launch

        val oldHppMaster = barang.hpp ?: 0.0
        // The master HPP is per base unit: a raw hpp of 12000 in a unit with konversi 12 gives
        // 1000.
        val newHppMaster = hpp / itemQty

        // Saran harga customer berdasarkan HPP lama master barang
        val rawDaos     = DatabaseHelper.database
        val customers   = rawDaos.customerTypeDao().selectAllActive()
        val existingRaw = rawDaos.barangHargaCustomerDao().selectByBarang(barang.kode)
        val existMap    = existingRaw.associate { it.customerTypeId to it.harga }

        val saranMap = customers
            .filter { it.isDefault != 1 }
            .associate { ctype ->
                val lama   = existMap[ctype.id] ?: existMap[ctype.nama] ?: 0.0
                ctype.nama to SaranHargaJual.hargaTurunan(lama, oldHppMaster, newHppMaster)
            }

        // Ambil multi-price barang yang belum dihapus, kosong jika gagal
        val rawMultiPrices: List<BarangMultiPriceModel> = try {
            repo.getMultiPriceByBarang(barang.kode)
                .filter { it.isDeleted == 0 }
                .toMutableList()
        } catch (_: Exception) { mutableListOf() }

        val updatedMultiPrices = rawMultiPrices.map { mp ->
            val saran = SaranHargaJual.hargaTurunan(mp.harga ?: 0.0, oldHppMaster, newHppMaster)
            // A suggestion of zero or less keeps the existing row unchanged.
            if (saran > 0) mp.copy(harga = saran, labaRp = saran * (mp.qty ?: 1.0)) else mp
        }

        val hargaJualKonfirmasi = SaranHargaJual.hargaJual(
            barang.harga ?: 0.0, oldHppMaster, newHppMaster
        )

        state = state.copy(
            konfirmasiHppBaru          = hpp,
            konfirmasiBarang           = barang,
            konfirmasiMultiPriceLama   = rawMultiPrices,
            konfirmasiKonversi         = itemQty,
            showKonfirmasiHarga        = true,
            konfirmasiHargaJualBaru    = hargaJualKonfirmasi,
            konfirmasiSaranHarga       = saranMap,
            konfirmasiHppLama          = oldHppMaster,
            konfirmasiMultiPrice       = updatedMultiPrices,
            konfirmasiDariEdit         = true,
        )
    }
}

// ── Hapus item dari cart ──────────────────────────────────────────────────────
fun PembelianViewModel.removeCartItem(index: Int) {
    if (index !in state.cartItems.indices) return
    val updated = state.cartItems.toMutableList().also { it.removeAt(index) }
    state = state.copy(cartItems = updated)
}

// ── Reset setelah simpan ──────────────────────────────────────────────────────
fun PembelianViewModel.resetBarcodeAfterSave() {
    state = state.copy(
        barcodeSaved = false
    )
}
