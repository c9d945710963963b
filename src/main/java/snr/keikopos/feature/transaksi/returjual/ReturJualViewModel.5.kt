package snr.keikopos.feature.transaksi.returjual

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.models.v_BarangModel

class ReturJualViewModel(
    private val scope: CoroutineScope,
) {

    fun onBarangSelected(barang: v_BarangModel) {
        state = state.copy(showBarangDialog = false)
        checkBarang(barang.kode)
    }

    fun selectVarian(varian: BarangVarianEntity) {
        // e.g. "RED / XL"
        val label = buildString {
            append(varian.nilai1 ?: "")
            if (varian.nilai2 != null) {
                append(" / " + varian.nilai2)
            }
        }
        // With multi prices the satuan must be chosen before qty.
        state = state.copy(
            focusTarget = if (state.listMultiPrice.isNotEmpty()) ReturJualState.FocusTarget.Satuan
            else ReturJualState.FocusTarget.Qty,
            showVarianDialog = false,
            selectedVarianId = varian.id,
            selectedVarianLabel = label
        )
    }

    fun dismissVarian() {
        // Clears the selection as well, so no half-chosen varian remains.
        state = state.copy(
            showVarianDialog = false,
            listVarian = emptyList(),
            selectedVarianId = null,
            selectedVarianLabel = ""
        )
    }

    fun selectUnit(unit: BarangUnitEntity) {
        // Harga unit, jika kosong pakai harga barang
        val unitHarga = unit.harga ?: state.selectedBarang?.harga ?: 0.0
        state = state.copy(
            userInputQty = unit.stok,
            userInputHarga = unitHarga,
            showUnitDialog = false,
            returUnits = emptyList(),
            selectedUnitId = unit.id,
            selectedUnitLabel = unit.nama ?: unit.barcode ?: ""
        )
        state = state.copy(focusTarget = ReturJualState.FocusTarget.Qty)
    }

    fun dismissUnit() {
        state = state.copy(
            showUnitDialog = false,
            returUnits = emptyList(),
            selectedUnitId = null,
            selectedUnitLabel = ""
        )
    }

    fun onSatuanChange(satuan: String) {
        val barang = state.selectedBarang ?: return
        if (satuan != barang.satuan) {
            // Satuan lain: harga dikalikan konversi dari multi price
            val mp = state.listMultiPrice.find { it.satuan == satuan }
            if (mp != null) {
                // Harga scales by the conversion, e.g. base 2,000 with qty 12 gives 24,000; a
                // missing qty counts as 1.
                val conv = mp.qty ?: 1.0
                state = state.copy(
                    userInputHarga = (barang.harga ?: 0.0) * conv,
                    userInputKonversi = conv,
                    userInputSatuan = satuan
                )
            }
            return
        }
        // The base satuan resets the conversion to 1 and restores the base harga.
        state = state.copy(
            userInputHarga = barang.harga ?: 0.0,
            userInputKonversi = 1.0,
            userInputSatuan = satuan
        )
    }

    fun onQtyChange(value: Double) {
        state = state.copy(userInputQty = value)
    }

    fun onHargaChange(value: Double) {
        state = state.copy(userInputHarga = value)
    }

    fun onCustomerChange(kode: String) {
        val cust = state.listCustomer.find { it.kode == kode }
        if (cust != null) {
            state = state.copy(
                returHead = state.returHead.copy(customer = kode, namaCustomer = cust.nama),
                listFaktur = emptyList(),
                selectedFaktur = null
            )
        } else {
            state = state.copy(
                returHead = state.returHead.copy(customer = kode),
                listFaktur = emptyList(),
                selectedFaktur = null
            )
            // Customer tidak ada di list: cari nama lewat repository
            scope.launch {
                val nama = customerRepository.getCustomerByKode(kode)?.nama
                if (!nama.isNullOrBlank() && state.returHead.customer == kode) {
                    state = state.copy(returHead = state.returHead.copy(namaCustomer = nama))
                } else if (state.returHead.namaCustomer.isNullOrBlank() || state.returHead.namaCustomer == "RESERVED") {
                    state = state.copy(returHead = state.returHead.copy(namaCustomer = kode))
                }
            }
        }
        // Runs for both branches, without waiting for the name lookup, because the faktur list was
        // just cleared.
        muatFakturBelumLunas()
    }
}
