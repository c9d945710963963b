package snr.keikopos.feature.transaksi.penjualan

import java.util.UUID
import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.hardware.PoleFormat
import snr.keikopos.models.MopulPrepaidModel
import snr.keikopos.shared.ppob.KredensialPpob
import snr.keikopos.util.DateTimeUtils

// Starts a prepaid top-up purchase, checks that the number was verified with IAK,
// saves the outcome and reports it.
fun PenjualanViewModel.confirmBuyMopul() {
    state = state.copy(sukses = false, error = "")
    // The number is captured before launch, so the verification check compares the number as it
    // was when the purchase was confirmed.
    val hp = state.noHpInput
    scope.launch {
        // Tutup dialog, hentikan loading, lalu tampilkan pesan galat.
        fun gagalUmum(e: Exception) { state = state.copy(showConfirmMopulDialog = false, isLoadingMopul = false); notify(pesanGalatTransaksiPpob(e), ToastLevel.Danger) }
        // Without active credentials no ref_id can be made, so the flow stops with a warning and
        // clears the status text.
        val kodeAgen = try { kredensialPpobAktif() } catch (e: Exception) { state = state.copy(showConfirmMopulDialog = false, statusTransaksiMopul = "", isLoadingMopul = false); notify(pesanGalatTransaksiPpob(e), ToastLevel.Warning); return@launch }
        state = state.copy(showConfirmMopulDialog = true, statusTransaksiMopul = "MEMPROSES TRANSAKSI...", isLoadingMopul = true)
        val finalKode = state.kodePulsaInput.trim()
        val isPln = adalahProdukPln(state.selectedServiceCode, state.selectedService, state.kodePulsaInput)
        val jenis = jenisPraBeli(state.selectedServiceCode, state.kodePulsaInput, state.selectedService)
        // Nomor pra-bayar harus sudah divalidasi IAK; jika belum, tolak.
        if (jenis != JenisPraBeli.TIDAK_PERLU &&
            (state.praBeliNomorDiverifikasi != hp || state.praBeliNomorPakai.isBlank())
        ) {
            state = state.copy(showConfirmMopulDialog = false, isLoadingMopul = false)
            notify("Nomor belum divalidasi ke IAK. Tekan Beli lagi supaya nomornya dicek dulu.", ToastLevel.Warning)
            return@launch
        }
        // Produk dengan pra-beli memakai nomor hasil validasi IAK.
        val hpTransaksi = if (jenis != JenisPraBeli.TIDAK_PERLU) state.praBeliNomorPakai else hp
        // ref_id berikutnya untuk agen ini.
        val refId = KredensialPpob.berikutnyaRefId(kodeAgen)
        val response = try {
            mopulPrepaidRepository.topup(iakPhone = sessionManager.iakPhone ?: "", iakApiKey = sessionManager.iakApiKey ?: "", refId = refId, tujuan = hpTransaksi, kodeProduk = finalKode)
        } catch (e: Exception) { gagalUmum(e); return@launch }
        val respMsg = response.message ?: (response.iakData?.message ?: "")
        val rcVal = response.rc ?: (response.iakData?.rc)
        val statusVal = response.status ?: (response.iakData?.status)
        // rc=39, status 0/PROCESS, atau pesan berisi PROCESS berarti transaksi masih diproses.
        val isProcess = (rcVal == "39") || statusVal?.uppercase().let { it == "0" || it == "PROCESS" } || respMsg.contains("PROCESS", ignoreCase = true)
        state = state.copy(
            showConfirmMopulDialog = false,
            isLoadingMopul = if (isProcess) true else false,
            statusTransaksiMopul = if (isProcess) "PROSES: $respMsg" else respMsg
        )
        // rc "39" takes the success branch too, so a pending top-up is saved locally and added to
        // the cart before its final outcome is known.
        if (rcVal == "00" || rcVal == "39") {
            val txId = UUID.randomUUID().toString()
            val txTrId = response.tr_id ?: response.iakData?.tr_id
            val txTimestamp = DateTimeUtils.getCurrentDateTimeString()
            val newTransaction = MopulPrepaidModel(
                id = txId, userId = refId, tujuan = hp, produkKode = finalKode,
                status = statusVal, pesan = response.message ?: response.iakData?.message,
                sn = response.sn ?: response.iakData?.sn,
                trIdIak = txTrId, timestamp = txTimestamp
            )
            val local = repositorySwitcher.localMopulPrepaidRepository
            try {
                // If the local save fails, the flow stops before the cart or the receipt is
                // touched.
                local.saveTransaction(newTransaction)
            } catch (e: Exception) { gagalUmum(e); return@launch }
            try {
                if (isProcess) {
                    // Masih diproses: masukkan ke keranjang lalu pantau statusnya.
                    state = state.copy(statusTransaksiMopul = if (isPln) "DIPROSES — token menyusul" else "DIPROSES — SN menyusul", isLoadingMopul = false, lastNomorTujuan = refId)
                    tambahKeKeranjangSekali(newTransaction)
                    PeripheralManager.showOnPole(sessionManager, PoleFormat.status("PENDING", "SN MENYUSUL"))
                    // PLN: cek status cepat sebelum polling.
                    if (isPln) cekCepatIakPrabayar(refId)
                    pollStatusPrabayar(refId)
                    notify(response.message ?: (response.iakData?.message ?: "Transaksi sedang diproses"), ToastLevel.Info)
                    return@launch
                }
                // PLN: tampilkan token dan cetak struk.
                if (isPln) {
                    val tokenData = response.formattedResult
                    state = state.copy(statusTransaksiMopul = tokenData)
                    tambahKeKeranjangSekali(newTransaction)
                    receiptService.printPlnPrepaidReceipt(newTransaction)
                } else {
                    tambahKeKeranjangSekali(newTransaction)
                }
                // Tampilkan SN di pole
                try { val sn = response.sn ?: (response.iakData?.sn) ?: newTransaction.sn; if (!sn.isNullOrBlank()) PeripheralManager.showOnPole(sessionManager, PoleFormat.status("SUKSES", "SN: $sn")) } catch (_: Exception) {}
                bersihkanFormPpob(newTransaction.tujuan)
                notify(response.message ?: (response.iakData?.message ?: "Transaksi Berhasil"), ToastLevel.Success)
            } catch (e: Exception) { gagalUmum(e) }
        } else {
            // Gagal
            try {
                val msg = response.message ?: (response.iakData?.message)
                // Pesan galat dari rc, status dan pesan respons.
                val errFriendly = pesanGalatRespons(rcVal, statusVal, msg)
                state = state.copy(showConfirmMopulDialog = false, statusTransaksiMopul = errFriendly, isLoadingMopul = false)
                notify(errFriendly, ToastLevel.Danger)
                // A failure is recorded only when the response carries an rc; a reply with no rc
                // at all leaves no local record.
                if (rcVal != null) {
                    val errTransaction = MopulPrepaidModel(id = UUID.randomUUID().toString(), userId = refId, tujuan = hp, produkKode = finalKode, status = statusVal ?: "FAILED", pesan = response.message ?: (response.iakData?.message), trIdIak = response.tr_id ?: (response.iakData?.tr_id), timestamp = DateTimeUtils.getCurrentDateTimeString())
                    // This save sits inside the try, so if it throws, gagalUmum shows a second
                    // toast after the Danger one above.
                    repositorySwitcher.localMopulPrepaidRepository.saveTransaction(errTransaction)
                }
            } catch (e: Exception) { gagalUmum(e) }
        }
    }
}
