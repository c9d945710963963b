package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.feature.transaksi.pembelian.ocr.OcrItemResult
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrKandidatBarang
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrMatchStatus
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toDoubleLocale

/** HPP efektif per pcs item OCR (hppEfektif kalau > 0, selain itu hargaSatuan ÷ konversi) — basis override & kandidat-apply. */
fun OcrItemResult.hppPerPcsEfektif(): Double {
    if (hppEfektif != null && hppEfektif > 0.0) return hppEfektif
    // Zero, negative or non-finite konversi counts as 1 so the division never yields infinity or
    // NaN.
    val konv = konversi.takeIf { it > 0.0 && it.isFinite() } ?: 1.0
    return if (hargaSatuan > 0.0) hargaSatuan / konv else 0.0
}

/**
 * Terapkan [kandidat] ke item OCR: status jadi MATCHED, kode/nama/satuan ikut kandidat, konversi tetap.
 * HPP memakai HPP kandidat kalau > 0, selain itu HPP efektif item; harga satuan mengikuti lewat konversi.
 */
fun OcrItemResult.denganKandidat(kandidat: OcrKandidatBarang): OcrItemResult {
    val konv = konversi.takeIf { it > 0.0 && it.isFinite() } ?: 1.0
    val hppDasar = hppPerPcsEfektif()
    // The candidate's HPP wins only when positive; otherwise the item's effective HPP is kept,
    // e.g. hargaSatuan 12000 with konversi 12 gives 1000 per pcs.
    val hppBaru = kandidat.hpp?.takeIf { it > 0.0 } ?: hppDasar
    val satuanBaru = kandidat.satuan?.takeIf { it.isNotBlank() } ?: satuan
    return copy(
        status = OcrMatchStatus.MATCHED,
        matched = true,
        kodeBarang = kandidat.kode,
        namaBarang = kandidat.nama,
        hargaLama = null,
        persenKeuntungan = null,
        satuan = satuanBaru,
        satuanOptions = (satuanOptions + listOfNotNull(satuanBaru)).distinct(),
        selectedSatuan = selectedSatuan?.takeIf { it.isNotBlank() } ?: satuanBaru,
        konversi = konv,
        hppPerPcs = hppBaru,
        hargaSatuan = hppBaru * konv,
        hppEfektif = hppBaru,
        featureBaris = true,
        kandidat = emptyList(),
    )
}

/** Item OCR dengan qty diganti (negatif/non-finite ditolak). */
fun OcrItemResult.denganQty(qtyBaru: Double): OcrItemResult =
    if (qtyBaru.isFinite() && qtyBaru >= 0.0) copy(qty = qtyBaru) else this

/**
 * Item OCR dengan HPP/pcs baru (harga satuan mengikuti lewat konversi).
 * Non-finite / negatif ditolak.
 */
fun OcrItemResult.denganHppPerPcs(hppPerPcs: Double): OcrItemResult {
    if (!hppPerPcs.isFinite() || hppPerPcs < 0.0) return this
    val konv = konversi.takeIf { it > 0.0 && it.isFinite() } ?: 1.0
    return copy(
        hppEfektif = hppPerPcs,
        hppPerPcs = hppPerPcs,
        hargaSatuan = hppPerPcs * konv,
    )
}

/** Item OCR pindah ke satuan lain: konversi mengikuti tabel konversi barang, HPP/pcs tetap (basis hppEfektif). */
fun OcrItemResult.denganSatuan(satuanBaru: String): OcrItemResult {
    if (satuanBaru.isBlank()) return this
    val hppPerPcs = hppPerPcsEfektif()
    // A unit missing from the conversion table falls back to 1, so a pack unit is then priced as a
    // single piece.
    val konvBaru = konversiPerSatuan[satuanBaru]?.takeIf { it > 0.0 && it.isFinite() } ?: 1.0
    return copy(
        selectedSatuan = satuanBaru,
        konversi = konvBaru,
        hppEfektif = hppPerPcs,
        hppPerPcs = hppPerPcs,
        hargaSatuan = hppPerPcs * konvBaru,
    )
}

/** Terapkan [ubah] ke satu item di daftar belum-cocok pada index [index] (out-of-range di-no-op). */
private fun PembelianViewModel.ubahBelumCocok(index: Int, ubah: (OcrItemResult) -> OcrItemResult) {
    val sisa = state.ocrBelumCocok.toMutableList()
    // An out-of-range index leaves state untouched instead of throwing.
    val item = sisa.getOrNull(index) ?: return
    sisa[index] = ubah(item)
    state = state.copy(ocrBelumCocok = sisa)
}

/** Ubah qty item belum-cocok. */
fun PembelianViewModel.onOcrBelumCocokQtyChange(index: Int, teks: String) =
    ubahBelumCocok(index) { it.denganQty(teks.toDoubleLocale()) }

/** Override HPP/pcs item belum-cocok. */
fun PembelianViewModel.onOcrBelumCocokHppChange(index: Int, teks: String) =
    ubahBelumCocok(index) { it.denganHppPerPcs(teks.toDoubleLocale()) }

/** Ganti satuan item belum-cocok; konversi ikut tabel konversi barang. */
fun PembelianViewModel.onOcrBelumCocokSatuanChange(index: Int, satuan: String) =
    ubahBelumCocok(index) { it.denganSatuan(satuan) }

/** Buang item dari daftar belum-cocok (tidak ikut masuk keranjang). */
fun PembelianViewModel.onOcrBelumCocokBuang(index: Int) {
    val sisa = state.ocrBelumCocok.toMutableList()
    if (index in sisa.indices) {
        sisa.removeAt(index)
        state = state.copy(ocrBelumCocok = sisa)
    }
}

/**
 * Cocokkan manual item [index] (baris faktur belum-cocok) ke barang pilihan, lalu pindahkan item itu
 * dari daftar belum-cocok ke hasil OCR dan terapkan ke keranjang.
 */
fun PembelianViewModel.cocokkanOcrBelumCocok(
    index: Int,
    kode: String,
    nama: String?,
    satuan: String?,
    hppMaster: Double?,
) {
    val item = state.ocrBelumCocok.getOrNull(index) ?: return
    var item2 = item.denganKandidat(
        OcrKandidatBarang(kode = kode, nama = nama, satuan = satuan, hpp = hppMaster, confidence = 100),
    )
    // denganKandidat falls back to the item's own HPP when the candidate has none, so this only
    // fires when that fallback also yielded zero; the invoice-line HPP is then reapplied
    // explicitly.
    if (item2.hppPerPcsEfektif() <= 0.0 && item.hppPerPcsEfektif() > 0.0) {
        // Tanpa HPP dari barang pilihan, HPP dari baris faktur tetap dipakai.
        item2 = item2.denganHppPerPcs(item.hppPerPcsEfektif())
    }
    // A matched line with zero qty would add nothing to the cart, so it defaults to 1.
    if (item2.qty <= 0.0) item2 = item2.denganQty(1.0)
    // removeAt is safe here because getOrNull above already proved index is in range; the item
    // moves out of the unmatched list before the cart is touched.
    val sisa = state.ocrBelumCocok.toMutableList().apply { removeAt(index) }
    // ocrResults is replaced with just this one item so applyOcrItems pushes only the manually
    // matched line into the cart, not earlier OCR results.
    state = state.copy(ocrBelumCocok = sisa, ocrResults = listOf(item2))
    applyOcrItems(this)
}

/**
 * Scan [kode] langsung untuk baris faktur belum-cocok [index].
 * Kalau barang ketemu (dan bukan BARANG_JADI), input direset lalu baris dicocokkan lewat [cocokkanOcrBelumCocok].
 * Kalau tidak, baris tetap di daftar belum-cocok + peringatan.
 */
fun PembelianViewModel.scanUntukBarisBelumCocok(index: Int, kode: String) {
    val kodeBersih = kode.trim()
    if (kodeBersih.isBlank()) return
    state.ocrBelumCocok.getOrNull(index) ?: return
    // The cleaned code is stored before the lookup so the scan result is visible even when
    // checkBarang finds nothing.
    state = state.copy(plainModeBarcodeScanResult = kodeBersih)
    checkBarang(this, kodeBersih) {
        val barang = state.selectedBarang
        // A found BARANG_JADI item is treated the same as not found, so the line stays unmatched
        // with a warning.
        if (barang != null && barang.tipeProduk != "BARANG_JADI") {
            // The input is reset before matching so the scanned item does not also stay selected
            // as a normal cart entry.
            resetInput()
            cocokkanOcrBelumCocok(index, barang.kode, barang.nama, barang.satuan, barang.hpp)
        } else {
            val snackbar = "Barcode '$kodeBersih' tidak ditemukan di data barang — baris faktur tetap di daftar belum ditemukan."
            state = state.copy(snackbarMessage = snackbar, snackbarLevel = ToastLevel.Warning)
        }
    }
}
