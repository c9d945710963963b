/*
 * Runs the SIPNAP form required when a nota contains narcotic or psychotropic drugs. A drug counts
 * when its farmasi record's kategoriObat is NARKOTIKA or PSIKOTROPIKA. promptSipnapForm stops a
 * save and shows the form. confirmSipnapForm checks the required fields and calls
 * savePendingTransaction again with the stored print choice. writeSipnapRecords then inserts one
 * SipnapEntity per matching detail line, filled with the patient data from state.
 */
package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.SipnapEntity
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel

// Form SIPNAP (resep narkotika/psikotropika) yang wajib sebelum nota berisi obat itu disimpan.

private val GOLONGAN_SIPNAP = setOf("NARKOTIKA", "PSIKOTROPIKA")

/** Nama pasien, NIK dan dokter sudah terisi. */
fun PenjualanViewModel.hasCompleteSipnapForm(): Boolean =
    state.sipnapNamaPasien.isNotBlank() && state.sipnapNIK.isNotBlank() && state.sipnapDokter.isNotBlank()

/** Tampilkan form SIPNAP; simpan diulang dengan pilihan cetak [shouldPrint] setelah form diisi. */
fun PenjualanViewModel.promptSipnapForm(shouldPrint: Boolean) {
    // isLoading is cleared because the interrupted save ends here, and a later save would be
    // refused while it stays true.
    state = state.copy(showSipnapForm = true, shouldPrintAfterConfirm = shouldPrint, sipnapError = null, isLoading = false)
}

fun PenjualanViewModel.closeSipnapForm() { state = state.copy(showSipnapForm = false) }

/** Konfirmasi form SIPNAP: bila lengkap, nota disimpan lagi. */
fun PenjualanViewModel.confirmSipnapForm() {
    if (!hasCompleteSipnapForm()) {
        state = state.copy(sipnapError = "Nama pasien, NIK dan dokter wajib diisi")
        return
    }
    state = state.copy(showSipnapForm = false, sipnapError = null)
    // The save starts again as final, so the payment and underpaid checks run again.
    savePendingTransaction(pendingOnly = false, isPrint = state.shouldPrintAfterConfirm)
}

/** Nama obat narkotika/psikotropika di keranjang (untuk form). */
fun PenjualanViewModel.namaObatSipnap(): List<String> {
    val farmasi = DatabaseHelper.database.barangFarmasiDao()
    // Each cart line triggers its own farmasi lookup. Lines with no kodeBarang, or with no farmasi
    // record, are left out.
    return state.cartItems.filter { d -> d.kodeBarang?.let { farmasi.selectByBarang(it)?.kategoriObat } in GOLONGAN_SIPNAP }
        .mapNotNull { it.namaBarang }
}

/** Catat baris obat narkotika/psikotropika nota [head] bersama data pasien dari form. */
fun PenjualanViewModel.writeSipnapRecords(head: JualHeadModel, details: List<JualDetailModel>) {
    // With an incomplete form, nothing is written and the function returns without an error.
    if (!hasCompleteSipnapForm()) return
    val farmasi = DatabaseHelper.database.barangFarmasiDao()
    val dao = DatabaseHelper.database.sipnapDao()
    val s = state
    // satuan2 is used as the unit when present, otherwise satuan. rowVersion is the current time
    // in milliseconds.
    details.filter { d -> d.kodeBarang?.let { farmasi.selectByBarang(it)?.kategoriObat } in GOLONGAN_SIPNAP }.forEach { d ->
        dao.insert(
            SipnapEntity(
                noTrx = head.noTrx, tanggal = head.tanggal, kodeBarang = d.kodeBarang, namaBarang = d.namaBarang,
                qty = d.qty, satuan = d.satuan2 ?: d.satuan, namaPasien = s.sipnapNamaPasien, nik = s.sipnapNIK,
                alamat = s.sipnapAlamat, dokter = s.sipnapDokter, noSip = s.sipnapNoSIP, asalResep = s.sipnapAsalResep,
                rowVersion = System.currentTimeMillis(),
            )
        )
    }
}
