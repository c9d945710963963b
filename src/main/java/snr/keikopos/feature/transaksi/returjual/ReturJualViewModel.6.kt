package snr.keikopos.feature.transaksi.returjual

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import snr.keikopos.feature.shared.FakturPilihan
import snr.keikopos.feature.shared.toFakturPilihan
import snr.keikopos.models.ReturJualModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.AppErrorLog
import snr.keikopos.util.DateTimeUtils
import java.util.UUID

@StabilityInferred(parameters = 0)
class ReturJualViewModel {

    /**
     * SupervisorJob keeps one failed launch from cancelling the other coroutines in this scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    fun muatFakturBelumLunas() {
        val kode = state.returHead.customer
        // An empty customer or "000" has no receivables to list, so the picker is cleared and
        // nothing is loaded.
        if (kode.isNullOrBlank() || kode == "000") {
            state = state.copy(pickerFakturPiutang = emptyList(), isLoadingFakturPiutang = false)
            return
        }
        // The loading flag is set before launching, and both the success and failure paths clear
        // it, so the picker never stays in loading.
        state = state.copy(isLoadingFakturPiutang = true)
        scope.launch {
            try {
                val piutangs = localPiutangRepository
                    .getUnpaidInvoices(kode)
                val list = piutangs.map { it.toFakturPilihan() }
                state = state.copy(pickerFakturPiutang = list, isLoadingFakturPiutang = false)
            } catch (e: Exception) {
                println("Error memuat faktur belum lunas: ${e.message}")
                state = state.copy(isLoadingFakturPiutang = false)
                AppErrorLog.lapor("UI", "muatFakturBelumLunas", "Error memuat faktur belum lunas: ${e.message}", e::class.simpleName)
            }
        }
    }

    fun bukaPilihFaktur() { state = state.copy(showPickerFakturPotong = true) }
    fun tutupPilihFaktur() { state = state.copy(showPickerFakturPotong = false) }
    // choosing a faktur also closes the picker
    fun onFakturPotongSelected(faktur: FakturPilihan?) { state = state.copy(showPickerFakturPotong = false, fakturDipotong = faktur) }
    fun onLokasiChange(kode: String) { state = state.copy(selectedLokasi = kode) }

    // add item to the cart
    fun addItem() {
        // Without a selected item nothing is added and input is left as is.
        val barang = state.selectedBarang ?: return
        // A row is reused only when item, satuan2, variant and unit all match; any difference
        // starts a new cart row.
        val existing = state.cartItems.firstOrNull {
            it.kodeBarang == barang.kode &&
            it.satuan2 == state.satuan2 &&
            it.varianId == state.selectedVarianId &&
            it.unitId == state.selectedUnitId
        }

        if (existing != null) {
            // The input quantity is scaled by konversi into base units before adding, e.g. 2 boxes
            // at konversi 12 add 24 to qty.
            val newQty = (existing.qty ?: 0.0) + (state.inputQty * state.konversi)
            val updatedItem = existing.copy(
                qty = newQty, total = newQty * (existing.harga ?: 0.0), totalHpp = newQty * (barang.hpp ?: 0.0)
            )
            val updatedList = state.cartItems.map { if (it.id == existing.id) updatedItem else it }
            state = state.copy(cartItems = updatedList)
        } else {
            val rowNow = DateTimeUtils.getCurrentDateTimeString()
            // harga is stored per base unit and qty in base units, so total equals inputHarga *
            // inputQty: 2 boxes at 12,000 with konversi 12 give qty 24, harga 1,000, total 24,000.
            val newItem = ReturJualModel(
                id = UUID.randomUUID().toString(),
                kodefaktur = state.returHead.noTrx,
                timestamp = rowNow,
                no = state.cartItems.size + 1,
                kodeBarang = barang.kode,
                namaBarang = buildString { append(barang.nama); if (state.selectedVarianLabel.isNotBlank()) append(" (${state.selectedVarianLabel})"); if (state.selectedUnitLabel.isNotBlank()) append(" [${state.selectedUnitLabel}]") },
                qty = state.inputQty * state.konversi,
                satuan = barang.satuan,
                satuan2 = state.satuan2,
                harga = state.inputHarga / state.konversi,
                total = state.inputHarga * state.inputQty,
                lokasi = state.selectedLokasi,
                varianId = state.selectedVarianId,
                unitId = state.selectedUnitId,
                totalHpp = (barang.hpp ?: 0.0) * state.inputQty * state.konversi,
                bkp = barang.bkp,
                konversi = state.konversi
            )
            state = state.copy(cartItems = state.cartItems + newItem)
        }
        // Input is reset and payment fields recomputed after every cart change so the totals
        // follow the new cart.
        resetInput()
        refreshPaymentFields()
        updateFocusTarget(ReturJualState.FocusTarget.Barcode)
    }

    // masukkan banyak item sekaligus — qty minimal 1 per item
    fun addMultipleBarangs(items: Map<String, Pair<v_BarangModel, Double>>) {
        items.forEach { (_, pair) ->
            val (barang, qty) = pair
            // A requested quantity below 1, including zero or negative, is raised to 1, so every
            // selected item adds at least one unit.
            val finalQty = qty.coerceAtLeast(1.0)
            val currentHarga = barang.harga ?: 0.0
            val hppPerUnit = barang.hpp ?: 0.0

            // Only rows without a variant or unit are merged; a row added with a variant or unit
            // stays separate, and a new base row is created beside it.
            val existing = state.cartItems.firstOrNull {
                it.kodeBarang == barang.kode && it.varianId == null && it.unitId == null
            }
            if (existing != null) {
                val newQty = (existing.qty ?: 0.0) + finalQty
                val updatedItem = existing.copy(
                    qty = newQty, total = newQty * currentHarga, totalHpp = newQty * hppPerUnit
                )
                val updatedList = state.cartItems.map {
                    if (it.id == existing.id) updatedItem else it
                }
                state = state.copy(cartItems = updatedList)
            } else {
                val rowNow = DateTimeUtils.getCurrentDateTimeString()
                val newItem = ReturJualModel(
                    id = UUID.randomUUID().toString(),
                    kodefaktur = state.returHead.noTrx,
                    timestamp = rowNow,
                    no = state.cartItems.size + 1,
                    kodeBarang = barang.kode,
                    namaBarang = barang.nama ?: barang.kode,
                    qty = finalQty,
                    satuan = barang.satuan,
                    satuan2 = barang.satuan,
                    harga = currentHarga,
                    total = currentHarga * finalQty,
                    lokasi = state.selectedLokasi,
                    totalHpp = hppPerUnit * finalQty,
                    bkp = barang.bkp,
                    konversi = 1.0
                )
                state = state.copy(cartItems = state.cartItems + newItem)
            }
        }
        // Payment fields are refreshed once after the whole batch instead of per item; the input
        // fields are not reset here.
        refreshPaymentFields()
        updateFocusTarget(ReturJualState.FocusTarget.Barcode)
    }

}
