/*
 * Buys "check" services (name or bill lookup) for the number typed in the phone/IDPEL field, and
 * lists which of those products belong to the selected service type. Check products are recognised
 * by the whole word "cek" in their name. `cekPpob` runs the purchase in the view model scope: it
 * needs verified agent credentials and a new reference id, records the transaction locally
 * whatever the response code, then either shows the serial-number text as the result or raises an
 * error toast.
 */
package snr.keikopos.feature.transaksi.penjualan

import java.util.UUID
import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.MopulPrepaidModel
import snr.keikopos.shared.ppob.KredensialPpob
import snr.keikopos.shared.ppob.PpobBelumAktifException
import snr.keikopos.util.DateTimeUtils

/** Produk layanan cek (cek nama / cek tagihan) dari daftar harga; membelinya memotong saldo PPOB. */
data class OpsiCekPpob(val kode: String, val nama: String, val harga: Double, val tipe: String)

/** Produk layanan cek: namanya memuat kata "cek". */
fun apakahProdukCek(nama: String?): Boolean = Regex("\\bcek\\b", RegexOption.IGNORE_CASE).containsMatchIn(nama.orEmpty())

/** Layanan cek untuk tipe layanan [serviceCode] yang sedang dipilih. */
fun opsiCekPpob(serviceCode: String, daftar: List<OpsiCekPpob>): List<OpsiCekPpob> =
    daftar.filter { it.tipe.trim().equals(serviceCode.trim(), ignoreCase = true) }

/**
 * The label shows the product name with its price formatted as currency.
 */
fun labelOpsiCek(opsi: OpsiCekPpob): String = "${opsi.nama} (${formatCurrency(opsi.harga)})"

/**
 * Beli layanan cek [kode] untuk nomor di kolom No. HP/IDPEL: hasilnya (nama pelanggan / tagihan,
 * dari SN) tampil di bawah kolom nomor, dan transaksinya tercatat di riwayat prabayar.
 */
fun PenjualanViewModel.cekPpob(kode: String) {
    // The number is trimmed before it is validated and sent.
    val hp = state.noHpInput.trim()
    if (!nomorSiapUntukBeli(hp)) {
        notify("Isi nomor HP / IDPEL dulu (minimal 4 digit)", ToastLevel.Warning)
        return
    }
    // Clears the previous result and marks the loading state before the request is sent.
    state = state.copy(isCekPpobLoading = true, cekPpobHasil = "", cekPpobKode = kode)
    scope.launch {
        try {
            // Missing or unverified credentials throw `PpobBelumAktifException`, which the catch
            // below turns into an error toast.
            val kodeAgen = KredensialPpob.muat()?.takeIf { it.terverifikasi }?.kodeAgen ?: throw PpobBelumAktifException()
            val refId = KredensialPpob.berikutnyaRefId(kodeAgen)
            val r = mopulPrepaidRepository.topup(sessionManager.iakPhone ?: "", sessionManager.iakApiKey ?: "", refId, hp, kode)
            // Each field of the response is read from the top level first, then from `iakData`.
            val rc = r.rc ?: r.iakData?.rc
            val status = r.status ?: r.iakData?.status
            val pesan = r.message ?: r.iakData?.message
            // The record is saved before the response code is checked, so failed checks appear in
            // the prepaid history too. If no status was returned, it is derived from the response
            // code.
            repositorySwitcher.localMopulPrepaidRepository.saveTransaction(
                MopulPrepaidModel(
                    id = UUID.randomUUID().toString(), userId = refId, tujuan = hp, produkKode = kode,
                    status = status ?: if (rc == "00") "SUCCESS" else "FAILED", pesan = pesan,
                    sn = r.sn ?: r.iakData?.sn, trIdIak = r.tr_id ?: r.iakData?.tr_id,
                    timestamp = DateTimeUtils.getCurrentDateTimeString(),
                )
            )
            // Response code "00" counts as success; the result text is the serial number, or the
            // message when there is none.
            if (rc == "00") {
                state = state.copy(isCekPpobLoading = false, cekPpobHasil = (r.sn ?: r.iakData?.sn ?: pesan).orEmpty())
            } else {
                state = state.copy(isCekPpobLoading = false)
                notify(pesanGalatRespons(rc, status, pesan), ToastLevel.Danger)
            }
        } catch (e: Exception) {
            // Every exception, including one thrown while saving the record, clears the loading
            // state and shows a translated error.
            state = state.copy(isCekPpobLoading = false)
            notify(pesanGalatTransaksiPpob(e), ToastLevel.Danger)
        }
    }
}
