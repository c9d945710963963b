package snr.keikopos.feature.transaksi.returbeli

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import snr.keikopos.feature.shared.FakturPilihan
import snr.keikopos.feature.shared.toFakturPilihan
import snr.keikopos.feature.transaksi.pembelian.hitungHppByTipePpn
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.shared.repository.AppErrorLog
import snr.keikopos.util.DateTimeUtils
import java.util.UUID

// This file shows part 6 of 10 of the class ReturBeliViewModel. This part holds the
// handlers for the purchase-return cart, the invoice picker and the unpaid-invoice loading.
// Members used here and declared in other parts:
//   private fun getLocalHutangRepository(): HutangRepository
//   var state: ReturBeliState
//   private fun resetInput()
//   private fun refreshPaymentFields()
//   fun updateFocusTarget(target: ReturBeliState.FocusTarget?)
class ReturBeliViewModel {
    internal val scope = CoroutineScope(Dispatchers.Main)

    fun muatFakturBelumLunas() {
        val kode = state.returHead.supplier
        // A blank supplier or code "000" has no payables to pick from, so the list is cleared and
        // no fetch is started.
        if (kode.isNullOrBlank() || kode == "000") {
            state = state.copy(fakturBelumLunas = emptyList(), isFetchingFaktur = false)
            return
        }
        // The flag is set before launching so the picker shows loading until the coroutine clears
        // it on success or failure.
        state = state.copy(isFetchingFaktur = true)
        scope.launch {
            try {
                val repo = getLocalHutangRepository()
                val sisaFaktur = repo.getUnpaidInvoices(kode)
                val mapped = sisaFaktur.map { it.toFakturPilihan() }
                state = state.copy(fakturBelumLunas = mapped, isFetchingFaktur = false)
            } catch (e: Exception) {
                println("Error memuat faktur belum lunas: ${e.message}")
                // On failure the previous fakturBelumLunas list is kept; only the loading flag is
                // cleared.
                state = state.copy(isFetchingFaktur = false)
                AppErrorLog.lapor(
                    "UI",
                    "muatFakturBelumLunas",
                    "Error memuat faktur belum lunas: ${e.message}",
                    e::class.simpleName
                )
            }
        }
    }

    fun bukaPilihFaktur() {
        state = state.copy(showPilihFaktur = true)
    }

    fun tutupPilihFaktur() {
        state = state.copy(showPilihFaktur = false)
    }

    fun onFakturPotongSelected(faktur: FakturPilihan?) {
        // Passing null clears the chosen invoice while still closing the picker.
        state = state.copy(showPilihFaktur = false, fakturYangDipotong = faktur)
    }

    fun onLokasiChange(kode: String) {
        state = state.copy(lokasiBeliKode = kode)
    }

    fun addItem() {
        val brg = state.selectedBarang ?: return

        // Find an existing cart line with the same barang, satuan2, variant and unit;
        // any difference means a separate cart line.
        val existing = state.cartItems.find {
            it.kodeBarang == brg.kode && it.satuan2 == state.satuan2 &&
                it.varianId == state.selectedVarianId && it.unitId == state.selectedUnitId
        }

        val newCartItems: List<ReturBeliModel>
        if (existing != null) {
            // Merging adds in satuan1 (input qty × konversi) and recomputes total from the stored
            // satuan1 harga, e.g. 2 boxes × 12 on a line at 500 adds 24 pcs, total = qty × 500.
            val newQty = (existing.qty ?: 0.0) + state.inputQty * state.konversi
            val updated = existing.copy(qty = newQty, total = newQty * (existing.harga ?: 0.0))
            // Lines are matched by id, so only the merged line changes and cart order is kept.
            newCartItems = state.cartItems.map { if (it.id == existing.id) updated else it }
        } else {
            val now = DateTimeUtils.getCurrentDateTimeString()
            val base = state.returHead
            val varianLabel = state.selectedVarianLabel

            // Display label with variant and unit.
            val nama = buildString {
                append(brg.nama ?: "")
                if (varianLabel.isNotBlank()) append(" ($varianLabel)")
                if (state.selectedUnitLabel.isNotBlank()) append(" [${state.selectedUnitLabel}]")
            }

            // QTY arrives in input satuan; convert to satuan1.
            val qtySatuan1 = state.inputQty * state.konversi
            // HARGA and HPP are converted to satuan1 (÷ konversi).
            val hppExPpn = hitungHppByTipePpn(state.inputHarga, state.inputTipePpn, state.ppnRate)
            // Dividing by konversi assumes it is non-zero; a zero konversi gives Infinity or NaN
            // for HPP and harga.
            val hpp1 = hppExPpn / state.konversi
            val hargaSatuan1 = state.inputHarga / state.konversi
            // New-line total stays in input satuan: 2 boxes at 6000 give 12000, the same as 24 pcs
            // × 500 after conversion.
            val totalSatuan2 = state.inputHarga * state.inputQty

            val newCartItem = ReturBeliModel(
                idItem = UUID.randomUUID().toString(),
                noTransaksi = base.noTrx,
                tgl = now,
                nomor = state.cartItems.size + 1,
                kodeBarang = brg.kode,
                namaBarang = nama,
                qty = qtySatuan1,
                satuan = brg.satuan,
                harga = hargaSatuan1,
                total = totalSatuan2,
                ket = state.selectedUnitNoDo?.takeIf { it.isNotBlank() }?.let { "No.DO: $it" },
                lokasi = state.selectedLokasi,
                varianId = state.selectedVarianId,
                cogs = hpp1,
                bkp = brg.bkp,
                satuan2 = state.satuan2,
                konversi = state.konversi,
                unitId = state.selectedUnitId
            )
            newCartItems = state.cartItems + newCartItem
        }

        // The cart is stored before resetInput and refreshPaymentFields run, so payment totals see
        // the new line.
        state = state.copy(cartItems = newCartItems)

        // Reset input
        resetInput()
        refreshPaymentFields()
        updateFocusTarget(ReturBeliState.FocusTarget.Barcode)
    }

}
