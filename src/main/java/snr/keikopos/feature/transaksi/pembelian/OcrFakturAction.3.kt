package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.transaksi.pembelian.ocr.carikandidatSupplier
import snr.keikopos.feature.transaksi.pembelian.ocr.normalisasiTanggalFaktur
import snr.keikopos.feature.transaksi.pembelian.ocr.tipePpnDariOcr
import snr.keikopos.global.ToastLevel

// This part of the file holds the routine that applies the values read from a
// scanned purchase invoice to the purchase screen: invoice number, delivery note,
// tax, shipping, payment term, supplier and the supplier search.
// Members used from the other parts:
//   var PembelianViewModel.state: PembelianState
//   val PembelianViewModel.supplierRepository: SupplierRepository
private suspend fun PembelianViewModel.terapkanNotaDanSupplier(
    response: snr.keikopos.feature.transaksi.pembelian.ocr.OcrFakturResponse
) {
    // 1. Nomor nota: applied whenever OCR read a non-blank number
    val ocrNoNota = response.noNota?.trim()?.takeIf { it.isNotBlank() }
    if (ocrNoNota != null) {
        state = state.copy(beliHead = state.beliHead.copy(noTrx = ocrNoNota))

        // Warn when the number is already used by another transaction (different id).
        // Lookup errors are ignored.
        val conflict = try {
            val dbLocal = DatabaseHelper.getDatabase()
            val beliDaoLocal = dbLocal.beliDao()
            val existing = beliDaoLocal.selectHeadByNoTrx(ocrNoNota)
            // A match on the same id is the transaction being edited, so it does not count as a
            // conflict.
            existing != null && existing.id != state.beliHead.id
        } catch (_: Exception) { false }

        if (conflict) {
            state = state.copy(
                message = "No. nota '${ocrNoNota}' sudah dipakai transaksi lain. Ganti atau biarkan?",
                toastLevel = ToastLevel.Warning
            )
        }
    }

    // 1a. Nomor DELIVERY ORDER / Surat Jalan.
    val noDo = response.noDo?.trim()?.takeIf { it.isNotBlank() }

    // 1b. Rate PPN & nilai PPN + DPP, dibaca langsung dari hasil OCR faktur.
    val ppnRate = response.ppnRate
    val ppnAmount = response.ppnAmount
    val dpp = response.dpp

    // 1d. No Delivery Order → beliHead; field input no DO hanya diisi kalau masih kosong.
    if (noDo != null) {
        // Unlike the input field, beliHead.noDo is always replaced by the OCR value.
        val yangdiisi = state.inputNoDo.ifBlank { noDo }
        state = state.copy(
            beliHead = state.beliHead.copy(noDo = noDo),
            inputNoDo = yangdiisi
        )
    }

    // 1e. Tanggal faktur → inputTanggal — hanya kalau kasir belum isi tanggal manual.
    val tanggalOcr = normalisasiTanggalFaktur(response.tanggal)
    // An OCR date fills the field only when it is blank, so a date the cashier already typed is
    // never overwritten by a later scan.
    if (tanggalOcr != null && state.inputTanggal.isBlank()) {
        state = state.copy(inputTanggal = tanggalOcr)
    }

    // 1f. Potongan akhir / diskon transaksi (header) → beliHead.potonganTotal,
    // selalu diterapkan kalau OCR baca nilai > 0.
    val potonganOcr = response.potonganAkhir?.takeIf { it > 0.0 }
    if (potonganOcr != null) {
        // This overwrites any discount already entered, which differs from the shipping and term
        // steps that fill only empty fields.
        state = state.copy(beliHead = state.beliHead.copy(potonganTotal = potonganOcr))
    }

    // 1g. Ongkir (pengiriman) → inputBiayaPerolehan. Hanya kalau
    // kasir belum isi (0).
    val ongkirOcr = response.ongkir?.takeIf { it > 0.0 }
    // A value of zero or below counts as not yet entered.
    if (ongkirOcr != null && state.inputBiayaPerolehan <= 0.0) {
        state = state.copy(inputBiayaPerolehan = ongkirOcr)
    }

    // 1h. Termin pembayaran (hari) → inputJatuhTempoDays.
    // Hanya kalau kasir belum isi.
    val terminOcr = response.terminHari?.takeIf { it > 0 }
    if (terminOcr != null && state.inputJatuhTempoDays <= 0) {
        state = state.copy(inputJatuhTempoDays = terminOcr)
    }

    // Tipe PPN faktur (INCLUDED/EXCLUDED/NON_PPN) — terapkan sebagai setelan
    // header halaman.
    val tipeOcr = tipePpnDariOcr(dpp, ppnAmount, response.totalTercetak)
    if (tipeOcr != null) {
        val nilai = when (tipeOcr) {
            snr.keikopos.feature.transaksi.pembelian.ocr.TipePpnOcr.INCLUDED -> "INCLUDED"
            snr.keikopos.feature.transaksi.pembelian.ocr.TipePpnOcr.EXCLUDED -> "EXCLUDED"
            snr.keikopos.feature.transaksi.pembelian.ocr.TipePpnOcr.NON_PPN -> "NON_PPN"
        }
        // The assignment is skipped when the type is unchanged, which avoids an extra state
        // emission.
        if (state.inputTipePpn != nilai) {
            state = state.copy(inputTipePpn = nilai)
        }
    }

    // Cek konflik rate PPN → warning, biar kasir sadar setelan beda.
    if (ppnRate != null && ppnRate > 0.0 && state.ppnRate > 0.0 && kotlin.math.abs(ppnRate - state.ppnRate) > 0.01) {
        // This replaces the message set for a duplicate invoice number, so when both apply only
        // the tax-rate warning is shown.
        state = state.copy(
            message = "PPN di faktur ${ppnRate.toInt()}% berbeda dengan setelan ${state.ppnRate.toInt()}% — periksa sebelum simpan.",
            toastLevel = ToastLevel.Warning
        )
    }

    // 2. Supplier: hanya isi kalau state.beliHead.supplier belum diisi.
    // Cari di master supplier berdasarkan nama + brand.
    val ocrSupplier = response.supplier?.trim()?.takeIf { it.isNotBlank() }
    val ocrBrand = response.brand?.trim()?.takeIf { it.isNotBlank() }
    if (ocrSupplier != null) {
        try {
            val alreadyHasSupplier = !state.beliHead.supplier.isNullOrBlank()
            if (!alreadyHasSupplier) {
                val supplierRepo = supplierRepository
                val suppliers = supplierRepo.getSupplierList()

                // Kandidat supplier terbaik dari nama + brand, beserta skornya.
                val best = carikandidatSupplier(ocrSupplier, ocrBrand, suppliers)

                val matchedSupplier = best?.first
                // The score is truncated to an int before the check, so 39.9 becomes 39 and is
                // rejected. A null result counts as score 0.
                val score = best?.second?.toInt() ?: 0

                // Skor minimal 40 supaya gak false-positive
                if (matchedSupplier != null && score >= 40) {
                    state = state.copy(
                        beliHead = state.beliHead.copy(
                            supplier = matchedSupplier.kode,
                            namaSupplier = matchedSupplier.nama
                        ),
                        inputNamaSupplier = matchedSupplier.nama,
                        inputKodeSupplier = matchedSupplier.kode
                    )
                    println("[OcrResolve] Supplier matched: '${matchedSupplier.nama}' (kode=${matchedSupplier.kode}) skor=$score dari OCR '$ocrSupplier' brand='$ocrBrand'")
                } else {
                    state = state.copy(
                        inputNamaSupplier = ocrSupplier,
                        inputKodeSupplier = null
                    )
                    println("[OcrResolve] Supplier '$ocrSupplier' (brand=$ocrBrand) belum dipercaya — kasir pilih sendiri")
                }
            } else {
                // The input fields are re-synced from beliHead, so the screen shows the cashier's
                // supplier rather than the OCR text.
                state = state.copy(
                    inputNamaSupplier = state.beliHead.namaSupplier,
                    inputKodeSupplier = state.beliHead.supplier
                )
                println("[OcrResolve] Supplier sudah diisi kasir (${state.beliHead.supplier}) — OCR '$ocrSupplier' diabaikan utk beliHead")
            }
        } catch (e: Exception) {
            println("[OcrResolve] Error search supplier: ${e.message}")
            // Any failure in the lookup or matching is logged and swallowed, and the supplier
            // fields keep their previous values. Step 3 still runs.
            snr.keikopos.shared.repository.AppErrorLog.lapor("UI", "terapkanNotaDanSupplier", "[OcrResolve] Error search supplier: ${e.message}", e::class.simpleName)
        }
    }

    // 3. Simpan raw hasil OCR + rate PPN ke state untuk referensi UI.
    state = state.copy(
        ocrNoNota = ocrNoNota,
        ocrSupplier = ocrSupplier,
        ocrBrand = ocrBrand,
        ocrNoDo = noDo,
        ocrPpnRate = ppnRate,
        ocrPpnAmount = ppnAmount,
        ocrDpp = dpp,
        ocrTotalTercetak = response.totalTercetak,
        ocrGagalAlasan = null
    )
}
