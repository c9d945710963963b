package snr.keikopos.feature.transaksi.pembelian

import kotlin.io.encoding.Base64
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrClient
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrFakturResponse
import snr.keikopos.feature.transaksi.pembelian.ocr.pisahkanOcrUntukCart
import snr.keikopos.feature.transaksi.pembelian.ocr.verifikasiTotalOcr
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatNumber
import snr.keikopos.services.BaseUrl
import snr.keikopos.shared.repository.AppErrorLog

// Baca faktur dari gambar lewat AI, verifikasi totalnya (dengan koreksi diri bila
// perlu), cocokkan baris ambigu, lalu masukkan hasilnya ke keranjang.
private suspend fun PembelianViewModel.jalankanOcrAi(images: List<ByteArray>) {
    val client = OcrClient(
        state.ocrApiKey, BaseUrl.ROOT_URL, sessionManager.muEmail ?: "",
        state.ocrBaseUrl, state.ocrModel, state.ocrProviders
    )
    val responses = mutableListOf<OcrFakturResponse>()
    try {
        images.forEachIndexed { i, bytes ->
            if (images.size > 1) state = state.copy(
                photoToast = "Membaca lembar ${i + 1} dari ${images.size}…",
                photoToastLevel = ToastLevel.Info,
            )
            responses.add(client.extractItems(Base64.encode(bytes)))
        }
    } finally {
        client.close()
    }
    // Nota gabungan: tiap field ikut lembar pertama yang mengisinya,
    // baris barang dari semua lembar digabung.
    fun <T> pertama(ambil: (OcrFakturResponse) -> T?): T? =
        responses.firstNotNullOfOrNull { ambil(it)?.let { nilai -> if (nilai is String && nilai.isBlank()) return@firstNotNullOfOrNull null; nilai } }
    val response = OcrFakturResponse(
        pertama { it.noFaktur },
        pertama { it.tanggal },
        pertama { it.jatuhTempo },
        pertama { it.supplier },
        pertama { it.totalTercetak },
        pertama { it.ppnAmount },
        pertama { it.diskonFaktur },
        items = responses.flatMap { it.items },
    )
    terapkanNotaDanSupplier(response)
    val ocrItems = response.items.map { keOcrItem(it) }
    // Tanpa baris barang: catat ke Log Error, tampilkan pesan, lalu berhenti.
    if (ocrItems.isEmpty()) {
        val pesan = "Tidak ada baris barang pada jawaban AI (model=${state.ocrModel}, provider=${state.ocrProviders.joinToString()})." +
                " Coba model lain di Pengaturan > OCR/AI; jawaban mentahnya tercatat di Log Error."
        AppErrorLog.lapor("PEMBELIAN", "ocrFaktur", "[OCR] $pesan", "OcrKosong")
        state = state.copy(ocrLoading = false, photoToast = pesan, photoToastLevel = ToastLevel.Danger)
        return
    }
    // Cocokkan baris OCR dengan barang lokal.
    var resolved = resolveOcrItems(ocrItems)

    // Verifikasi total: jumlah baris dibandingkan dg total tercetak.
    var verifikasi = verifikasiTotalOcr(resolved, response.totalTercetak, response.ppnAmount, state.tipePpnOcr())
    // Self-correction runs only for a single image, because the retry re-sends images[0] alone. A
    // multi-sheet invoice would be re-read from its first sheet only. It also needs a non-blank
    // key and a verification result that exists but does not match.
    if (verifikasi != null && !verifikasi.cocok && images.size == 1 && state.ocrApiKey.isNotBlank()) {
        // KOREKSI DIRI: selisih total → suruh AI baca ULANG gambar dengan
        // menyebut total tercetak vs total hitung, lalu pakai hasil BARU kalau
        // selisihnya lebih kecil. Hanya utk satu gambar.
        val petunjuk = "Total yang TERCETAK di faktur Rp ${formatNumber(verifikasi.totalTercetak)}, sedangkan jumlah baris yang kamu hasilkan Rp ${formatNumber(verifikasi.totalHitung)} (selisih Rp ${formatNumber(verifikasi.selisih)}). Periksa ulang qty/harga/diskon tiap baris dan keluarkan JSON yang jumlahnya cocok dengan total tercetak."
        try {
            val clientUlang = OcrClient(state.ocrApiKey, ocrBaseUrl = state.ocrBaseUrl, ocrModel = state.ocrModel, ocrProviders = state.ocrProviders)
            val responUlang = try {
                clientUlang.extractItems(photoBase64 = Base64.encode(images[0]), catatanKoreksi = petunjuk)
            } finally {
                clientUlang.close()
            }
            val resolvedUlang = resolveOcrItems(responUlang.items.map { keOcrItem(it) })
            // If the retry leaves the printed total or the VAT empty, the first reading's value is
            // used, so both readings are checked against the same total.
            val tercetakUlang = responUlang.totalTercetak ?: response.totalTercetak
            val ppnUlang = responUlang.ppnAmount ?: response.ppnAmount
            val verifikasiUlang = verifikasiTotalOcr(resolvedUlang, tercetakUlang, ppnUlang, state.tipePpnOcr())
            // The retry is kept only when it strictly shrinks the absolute difference. Example: an
            // original difference of 5000 and a retry difference of -2000 gives 2000 < 5000, so
            // the retry wins. A tie keeps the original.
            if (verifikasiUlang != null && kotlin.math.abs(verifikasiUlang.selisih) < kotlin.math.abs(verifikasi.selisih)) {
                println("[OcrResolve] koreksi diri memperbaiki selisih: ${verifikasi.selisih} → ${verifikasiUlang.selisih}")
                resolved = resolvedUlang
                verifikasi = verifikasiUlang
            }
        } catch (e: Exception) {
            // koreksi diri gagal → tetap hasil awal
            println("[OcrResolve] koreksi diri gagal (diabaikan): ${e.message}")
        }
    }
    // Pencocokan AI utk baris AMBIGU (belum cocok tapi punya kandidat):
    // biar AI pilih padanannya. Hanya kalau KEY terisi; gagal → diabaikan.
    if (state.ocrApiKey.isNotBlank()) {
        // Only rows that are unmatched but have candidates go to the AI. Rows with no candidates
        // at all stay in the not-yet-found list.
        val ambigu = resolved.withIndex()
            .filter { (_, b) -> !b.matched && b.kandidatBarang.isNotEmpty() }
        if (ambigu.isNotEmpty()) {
            try {
                val clientCocok = OcrClient(state.ocrApiKey, ocrBaseUrl = state.ocrBaseUrl, ocrModel = state.ocrModel, ocrProviders = state.ocrProviders)
                val pilihan = try {
                    clientCocok.pilihKandidatBarang(
                        ambigu.map { (i, b) ->
                            OcrClient.BarisKandidat(
                                indeks = i, ocrNama = b.nama, ocrCode = b.barcode,
                                kandidat = b.kandidatBarang.map {
                                    OcrClient.KandidatRingkas(it.kode, it.nama, it.satuan)
                                },
                            )
                        }
                    )
                } finally {
                    clientCocok.close()
                }
                if (pilihan.isNotEmpty()) {
                    // The keys of pilihan are indices into the whole resolved list, because
                    // BarisKandidat carries the original index i, not the position within ambigu.
                    // A returned code that is not among that row's candidates leaves the row
                    // unchanged.
                    resolved = resolved.mapIndexed { i, b ->
                        pilihan[i]?.let { kode ->
                            b.kandidatBarang.firstOrNull { it.kode == kode }
                                ?.let { b.denganKandidat(it) } ?: b
                        } ?: b
                    }
                    println("[OcrResolve] AI mencocokkan ${pilihan.size} baris ambigu")
                }
            } catch (e: Exception) {
                println("[OcrResolve] AI pencocok gagal (diabaikan): ${e.message}")
            }
        }
    }
    val (cocok, belum) = pisahkanOcrUntukCart(resolved)
    // The difference is kept only when verification says the totals do not match. Otherwise it is
    // null, and the toast has no difference suffix.
    val selisihTotal = verifikasi?.takeIf { !it.cocok }?.selisih
    // Simpan hasil (cocok vs belum) dulu; pesan sukses dihitung dari dua list ini.
    state = state.copy(
        ocrLoading = false,
        ocrCart = cocok,
        ocrUnmatched = belum,
        ocrTotalTercetak = verifikasi?.totalTercetak ?: response.totalTercetak,
        ocrTotalSelisih = selisihTotal,
    )
    // applyOcrItems reads ocrCart and ocrUnmatched, so they must already be stored in state before
    // this call.
    applyOcrItems()
    val pesanSelisih = if (selisihTotal != null) " · selisih ${formatNumber(selisihTotal)} dari total faktur" else ""
    val pesan = "${cocok.size} baris masuk keranjang" +
        if (belum.isNotEmpty()) " · ${belum.size} baris belum ditemukan" else ""
    state = state.copy(
        photoToast = pesan + pesanSelisih,
        photoToastLevel = if (belum.isEmpty() && selisihTotal == null) ToastLevel.Info
        else ToastLevel.Warning,
    )
}
