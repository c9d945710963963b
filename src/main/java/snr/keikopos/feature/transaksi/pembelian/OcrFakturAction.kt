package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.feature.transaksi.pembelian.ocr.OcrKandidatBarang
import snr.keikopos.feature.transaksi.pembelian.ocr.skorFuzzyNama
import snr.keikopos.models.v_BarangModel
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.time.Clock
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.siapkanUnitUntukDisimpan
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.OcrResolverEntity
import snr.keikopos.feature.transaksi.pembelian.ocr.hppPerSatuanTerkecil
import snr.keikopos.feature.transaksi.pembelian.ocr.pisahkanOcrUntukCart
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.shared.repository.AppErrorLog
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.feature.transaksi.pembelian.ocr.carikandidatSupplier
import snr.keikopos.feature.transaksi.pembelian.ocr.normalisasiTanggalFaktur
import snr.keikopos.feature.transaksi.pembelian.ocr.tipePpnDariOcr
import snr.keikopos.global.ToastLevel
import kotlin.io.encoding.Base64
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrClient
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrFakturResponse
import snr.keikopos.feature.transaksi.pembelian.ocr.verifikasiTotalOcr
import snr.keikopos.global.formatNumber
import snr.keikopos.services.BaseUrl
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrItemResult
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrException
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrMatchStatus
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrRawItem
import snr.keikopos.feature.transaksi.pembelian.ocr.TipePpnOcr
import snr.keikopos.feature.transaksi.pembelian.ocr.parseExcelFile
import snr.keikopos.feature.transaksi.pembelian.ocr.usulanHargaJualMarkupLama

// Builds up to five item candidates for an OCR-read name, best fuzzy score first,
// keeping only those scoring at least ambangRendah.
private fun daftarKandidatBarang(
    namaOcr: String,
    namaMaster: List<Pair<v_BarangModel, String>>,
    ambangRendah: Int = 40
): List<OcrKandidatBarang> =
    extractCleanNama(namaOcr)
        .let { cleanOcr ->
            namaMaster
                .mapNotNull { (barang, namaM) ->
                    val skor = skorFuzzyNama(cleanOcr, namaM)
                    // The threshold is inclusive, so a name scoring exactly ambangRendah (40 by
                    // default) is still offered. Below it the master item is dropped before
                    // sorting, so fewer than five candidates may come back.
                    if (skor >= ambangRendah)
                        // Each candidate copies code, name, unit, hpp and price from the master
                        // item, so a pick needs no second lookup.
                        OcrKandidatBarang(barang.kode, barang.nama, barang.satuan, barang.hpp, barang.harga, skor)
                    else null
                }
                .sortedByDescending { it.skor }
                .take(5)
        }

@OptIn(kotlin.time.ExperimentalTime::class)
fun PembelianViewModel.applyOcrItems() {
    val (itemsToAdd, _) = pisahkanOcrUntukCart(state.ocrItems)
    if (itemsToAdd.isEmpty()) return

    val now = DateTimeUtils.getCurrentDateTimeString()
    // New rows continue numbering after the current cart. Their ids and indices come from baseIdx
    // + i.
    val baseIdx = idxKeranjangBerikut(state.cartItems)

    // Setiap item OCR dikonversi lewat kolomBeliDariNominal menjadi BeliDetailModel,
    // termasuk varianId dari hasil OCR.
    val newCartItems = itemsToAdd.mapIndexed { i, ocr ->
        val konversi = ocr.konversi
        val namaDisplay = ocr.varianLabel
            ?.let { "${ocr.barangNama} ($it)" } ?: ocr.barangNama
        val cartIdx = baseIdx + i
        // hppEfektif dari hasil parse diutamakan; bila tidak ada, dihitung
        // dari hargaSatuan dan konversi.
        val hppPerPcs = ocr.hppEfektif?.toDouble()
            ?: hppPerSatuanTerkecil(ocr.hargaSatuan, konversi)
        // nominal is the price per purchase unit. For example, an hppPerPcs of 1000 with a
        // konversi of 12 gives a nominal of 12000.
        val kolom = kolomBeliDariNominal(
            nominal = hppPerPcs * konversi,
            qty = ocr.qty,
            konversi = konversi,
            supplierDiscRp = ocr.discount,
        )
        BeliDetailModel(
            id = "${sessionManager.getId() ?: ""}${state.beliHead.noTrx ?: ""}-$cartIdx",
            noTrx = state.beliHead.noTrx,
            idx = cartIdx,
            createdAt = now,
            kodeBarang = ocr.barangKode ?: "",
            namaBarang = namaDisplay,
            hpp = kolom.hpp,
            discount = kolom.discount,
            qty = kolom.qty,
            satuan1 = ocr.satuan,
            subTotal = kolom.subTotal,
            subDiscount = kolom.subDiscount,
            isBkp = ocr.bkp,
            tersediaUnit = ocr.selectedSatuan,
            konversi = konversi,
            namaTersediaUnit = state.selectedLokasi,
            varianId = ocr.varianId,
        )
    }

    // Catat kode OCR per indeks cart dari item baru, sebelum digabung ke cart.
    val newOcrKodeByCartIndex = state.ocrKodeByCartIndex.toMutableMap()
    newCartItems.forEachIndexed { i, item ->
        val ocr = itemsToAdd[i]
        // Every new item's idx is baseIdx + i, so the `?: 0` fallback never applies here. The key
        // is the item's own index even when the item is later merged into an existing row.
        newOcrKodeByCartIndex[item.idx ?: 0] = ocr.barcode ?: ocr.barangKode ?: item.kodeBarang.orEmpty()
    }

    // Gabungkan item baru ke cart saat ini.
    val merged = state.cartItems.toMutableList()
    newCartItems.forEach { item ->
        // Item yang sudah ada di cart (kodeBarang + satuan2 + varianId identik)
        // diagregasi, bukan ditambah sebagai baris baru.
        val existingIdx = merged.indexOfFirst {
            // Rows match on satuan2, not satuan1. The new items do not set satuan2 here, so they
            // match only existing rows whose satuan2 has the same value as in the model.
            it.kodeBarang == item.kodeBarang &&
                it.satuan2 == item.satuan2 &&
                it.varianId == item.varianId
        }
        if (existingIdx >= 0) {
            val ex = merged[existingIdx]
            // When rows merge, quantities add up, but subTotal is recalculated from the existing
            // row's hpp. For example, an existing row with hpp 5000 and qty 2, plus an OCR item
            // with qty 3, gives qty 5 and subTotal 25000. Discounts add up instead of being
            // recalculated.
            val newQty = (ex.qty ?: 0.0) + (item.qty ?: 0.0)
            merged[existingIdx] = ex.copy(
                qty = newQty,
                subTotal = (ex.hpp ?: 0.0) * newQty,
                subDiscount = (ex.subDiscount ?: 0.0) + (item.subDiscount ?: 0.0),
            )
        } else {
            merged.add(item)
        }
    }

    // The OCR list is cleared and the dialog closed together with the cart update, so the same
    // items are not applied twice.
    state = state.copy(
        cartItems = merged,
        ocrItems = emptyList(),
        ocrKodeByCartIndex = newOcrKodeByCartIndex,
        showOcrDialog = false,
    )

    // Simpan OcrResolver untuk item yang barcode OCR-nya berbeda dari barangKode.
    // Entri baru dibuat bila belum ada; entri lama diperbarui bila kodeBarang-nya berubah.
    scope.launch {
        try {
            val resolverDao = DatabaseHelper.database.ocrResolverDao()
            val supplier = state.beliHead.supplier ?: ""
            val nowMillis = System.currentTimeMillis()
            itemsToAdd.forEach { ocr ->
                val ocrKode = ocr.barcode
                val resolvedKode = ocr.barangKode
                if (ocrKode.isNullOrBlank() || resolvedKode.isNullOrBlank()) return@forEach
                // When the OCR barcode equals the resolved kode, no mapping is needed, so nothing
                // is stored.
                if (ocrKode == resolvedKode) return@forEach // exact barcode match — bukan case mismatch
                val existing = resolverDao.selectByOcrAndSupplier(ocrKode, supplier)
                if (existing == null) {
                    resolverDao.upsert(
                        OcrResolverEntity(
                            id = "OR-$ocrKode-$supplier",
                            ocrCode = ocrKode,
                            kodeBarang = resolvedKode,
                            supplier = supplier,
                            lastSeen = nowMillis,
                        )
                    )
                } else if (existing.kodeBarang != resolvedKode) {
                    // The existing entry is rewritten only when it points to a different barang.
                    // lastSeen is not refreshed for an unchanged mapping.
                    resolverDao.upsert(
                        existing.copy(kodeBarang = resolvedKode, lastSeen = nowMillis),
                    )
                }
            }
        } catch (e: Exception) {
            // A resolver failure is only printed. The cart update above has already been applied.
            println("[applyOcrItems] OcrResolver save failed: ${e.message}")
        }
    }

    // BarangUnit per item matched, dibuat di background; kegagalan hanya dicatat.
    // Item tanpa barcode dilewati karena BarangUnit diidentifikasi lewat barcode.
    scope.launch {
        try {
            val barangUnitDao = DatabaseHelper.database.barangUnitDao()
            val nowMillis = Clock.System.now().toEpochMilliseconds()
            val dilewati = mutableListOf<String>()
            itemsToAdd.forEach { ocr ->
                // Hanya item matched (ocr.matched + barangKode != null).
                if (!ocr.matched || ocr.barangKode == null) return@forEach
                if (ocr.barcode.isNullOrBlank()) return@forEach // skip — BarangUnit butuh identitas via barcode
                // A konversi of zero or less falls back to 1, which keeps totalTerbeli and
                // hppPerPcs usable. The cart path above uses the raw konversi without this
                // fallback.
                val konversi = if (ocr.konversi > 0.0) ocr.konversi else 1.0
                // hpp per satuan terkecil: hppEfektif bila ada, selain itu dari hargaSatuan dan konversi.
                val hppPerPcsUnit = ocr.hppEfektif?.toDouble()
                    ?: hppPerSatuanTerkecil(ocr.hargaSatuan, konversi)
                val unit = BarangUnitEntity(
                    id = "BU-${ocr.barangKode}-${ocr.barcode}-$nowMillis",
                    kodeBarang = ocr.barangKode,
                    barcode = ocr.barcode,
                    namaBarang = ocr.nama,
                    totalTerbeli = ocr.qty * konversi,
                    hppPerPcs = hppPerPcsUnit,
                    lokasiId = state.selectedLokasi,
                    useCase = "TERSEDIA",
                    tanggalTerbeli = "${
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(
                            Date()
                        )
                    }",
                    createdAt = nowMillis,
                )
                // Cek bentrok barcode sebelum disimpan; unit yang barcodenya sudah
                // dipakai unit aktif lain dilewati dan dilaporkan.
                val aman = siapkanUnitUntukDisimpan(barangUnitDao, unit)
                if (aman != null) {
                    // isSynced = 0 marks the unit for a later sync.
                    barangUnitDao.upsert(aman.copy(isSynced = 0))
                } else {
                    dilewati += ocr.barcode ?: ""
                }
            }
            if (dilewati.isNotEmpty()) {
                // The report lists at most five barcodes, but the count covers all of them.
                val msg = "[applyOcrItems] ${dilewati.size} unit TIDAK dibuat — " +
                    "barcode sudah dipakai unit aktif lain: ${dilewati.take(5).joinToString(", ")}"
                println(msg)
                AppErrorLog.lapor("UI", "applyOcrItems", msg, "BarcodeDipakaiUnitLain")
            }
        } catch (e: Exception) {
            println("[applyOcrItems] BarangUnit creation failed: ${e.message}")
            AppErrorLog.lapor("UI", "applyOcrItems", "[applyOcrItems] BarangUnit creation failed: ${e.message}", e::class.simpleName)
        }
    }
}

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

/**
 * Resolve OCR items: cek barcode di barang_varian → varian exact match,
 * atau barcode → multi price → barang, lalu resolver tersimpan,
 * dan terakhir pencocokan berdasarkan kesamaan nama.
 */
private suspend fun PembelianViewModel.resolveOcrItems(rawItems: List<OcrItemResult>): List<OcrItemResult> {
    // Returns early so no database or repository calls happen for an empty input.
    if (rawItems.isEmpty()) return emptyList()

    val db = DatabaseHelper.database
    return try {
        // ── Siapkan list nama master barang dari v_Barang yang sudah ada ──
        // Dipakai sebagai pool kandidat pencocokan fuzzy
        val semuaBarang = try { barangRepository.getVBarangList() } catch (_: Exception) { emptyList() }
        val namaMaster: List<Pair<v_BarangModel, String>> = semuaBarang
            .mapNotNull { b -> b.nama?.trim()?.takeIf { it.isNotEmpty() }?.let { b to it } }

        // 1. Cek barang_varian dengan barcode exact match
        val barcodes = rawItems.mapNotNull { it.barcode }.distinct()

        // ── varian ──
        val semuaVarian: List<BarangVarianEntity> = try { sumberStok.varianSemua() } catch (_: Exception) { emptyList() }
        val varianMap = mutableMapOf<String, BarangVarianEntity>()
        for (bc in barcodes) {
            try {
                // When several varian share a barcode, the first in varianSemua wins.
                semuaVarian.firstOrNull { v -> v.barcode == bc }?.let { varianMap[bc] = it }
            } catch (_: Exception) {
            }
        }

        // ── multi price ──
        // Kode barang dari multi price per barcode; barcode yang gagal dilewati
        val multiPriceMap = mutableMapOf<String, String>()
        for (bc in barcodes) {
            try {
                val modelList = barangRepository.getMultiPriceByBarcode(bc)
                // Only the first multi price entry for a barcode is used.
                modelList.firstOrNull()?.kode?.let { multiPriceMap[bc] = it }
            } catch (_: Exception) {
            }
        }

        // ── barang ──
        // Kode yang dicari: kode barang dari varian, dari multi price,
        // dan barcode yang belum match dipakai langsung sebagai kode
        val allKodes = (varianMap.values.map { it.kodeBarang } +
                multiPriceMap.values +
                barcodes.filter { it !in varianMap && it !in multiPriceMap }).distinct()

        val barangFallbackMap = mutableMapOf<String, v_BarangModel>()
        for (bc2 in allKodes) {
            try {
                // Failed or empty lookups leave no entry, and a missing entry means no match for
                // that kode.
                val barangFallback = barangRepository.getVBarangByKodePreferLokasi(bc2, state.selectedLokasi)
                if (barangFallback != null) barangFallbackMap[bc2] = barangFallback
            } catch (_: Exception) {
            }
        }

        // 4b. OcrResolver: untuk barcode yang belum match sama sekali,
        //     cek resolver entry yang tersimpan.
        //     Prioritas: match supplier yang sama dulu, lalu match global tanpa supplier.
        val supplierKode = state.beliHead.supplier ?: ""
        val unmatchedBarcodes = barcodes.filter {
            // barangFallbackMap is checked by barcode because unmatched barcodes were also queried
            // directly as kode, and resolver hits are stored under the barcode.
            varianMap[it] == null && multiPriceMap[it] == null && barangFallbackMap[it] == null
        }
        for (bc in unmatchedBarcodes) {
            try {
                val resolverDao = db.ocrResolverDao()
                val resolver = resolverDao.selectByOcrAndSupplier(bc, supplierKode)
                    ?: resolverDao.selectByOcr(bc)   // fallback: match global tanpa supplier
                if (resolver != null) {
                    val resolvedBarang = barangRepository.getVBarangByKodePreferLokasi(resolver.kodeBarang, state.selectedLokasi)
                    if (resolvedBarang != null) {
                        barangFallbackMap[bc] = resolvedBarang
                        println("[OcrResolve] OcrResolver match: '$bc' → ${resolver.kodeBarang} (supplier=$supplierKode)")
                    }
                }
            } catch (_: Exception) {
            }
        }

        rawItems.map { item ->
            val konversi = item.konversi
            // Harga per satuan terkecil
            val hppEfektif = hppPerSatuanTerkecil(item.hargaSatuan, konversi)

            fun hasilMatch(
                barangResolved: v_BarangModel?,
                kodeVarian: BarangVarianEntity?,
                ditandai: Boolean,
                cocokNama: Boolean,
                kandidatList: List<OcrKandidatBarang>
            ): OcrItemResult {
                return OcrItemResult(
                    nama = item.nama,
                    hargaSatuan = item.hargaSatuan, hpp = hppEfektif,
                    qty = item.qty,
                    satuan = item.satuan,
                    konversi = konversi,
                    namaBesar = item.namaBesar,
                    namaKecil = item.namaKecil,
                    diskon = item.diskon,
                    ppn = item.ppn,
                    subtotal = item.subtotal,
                    isPromo = item.isPromo,
                    aktif = item.aktif,
                    barcode = item.barcode,
                    ditandaiAgregat = item.ditandaiAgregat,
                    // Isi kodeBarang / kodeVarian dari hasil resolusi
                    kodeBarang = barangResolved?.kode ?: "",
                    kodeVarian = kodeVarian?.id ?: "",
                    satuanTerkecil = item.satuanTerkecil,
                    ditandai = ditandai,
                    namaMatch = if (cocokNama) barangResolved?.nama else null,
                    satuanMasterMatch = barangResolved?.satuanKecil ?: item.satuan,
                    kandidatBarangSulit = kandidatList
                )
            }

            val barcode = item.barcode
            // Order sets priority when a barcode hits several sources: varian first, then multi
            // price, then barcode-as-kode or resolver. Reordering changes which product an item
            // gets.
            when {
                // Match: barcode di barang_varian → varian exact match
                barcode != null && barcode in varianMap -> {
                    val varian = varianMap[barcode]!!
                    val kodeBarang = varian.kodeBarang
                    // The barang is looked up by the varian's kodeBarang, not by the barcode. If
                    // that lookup failed, kodeBarang stays blank while kodeVarian is still filled.
                    hasilMatch(barangFallbackMap[kodeBarang], varian, true, false, emptyList())
                }
                // Match: barcode di multi price → barang
                barcode != null && barcode in multiPriceMap -> {
                    val kodeBarang = multiPriceMap[barcode]!!
                    hasilMatch(barangFallbackMap[kodeBarang], null, true, false, emptyList())
                }
                // Match: barcode sebagai kode barang atau lewat resolver → barang
                barcode != null && barcode in barangFallbackMap -> {
                    hasilMatch(barangFallbackMap[barcode], null, true, false, emptyList())
                }
                // Tidak match barcode → cari berdasarkan kesamaan nama
                else -> {
                    // Urut semua barang berdasarkan kesamaan nama terhadap OCR
                    val kandidatList = daftarKandidatBarang(item.nama, namaMaster, 20)
                    // Takes the first candidate in list order that scores at least 60, so which
                    // product wins depends on the order daftarKandidatBarang returns.
                    val kandidatTerkecil = kandidatList.firstOrNull { it.skor >= 60 }

                    when {
                        // Skor >= 60: barang mirip ditemukan → langsung pakai
                        kandidatTerkecil != null -> {
                            val kodeBarang = kandidatTerkecil.kode
                            // If the candidate's kode is not in namaMaster, barang is null. The
                            // item then gets a blank kodeBarang and no namaMatch even though
                            // cocokNama is true.
                            val barang = namaMaster.firstOrNull { it.first.kode == kodeBarang }?.first
                            hasilMatch(barang, null, false, true, kandidatList)
                        }
                        // Skor < 60: tidak ada kandidat yang layak
                        else -> {
                            // The candidate list is kept even without a match so it can still be
                            // offered for manual choice.
                            hasilMatch(null, null, false, false, kandidatList)
                        }
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Jika resolve gagal, kembalikan items asli
        println("[OcrResolve] Gagal resolve item: ${e.message}")
        e.printStackTrace()
        // On any failure the raw items come back unresolved, and hargaSatuan is not converted to
        // the smallest unit.
        rawItems
    }
}

// Buang isi kurung, lalu ambil token setelah token kode terakhir (berisi angka/titik);
// kalau hasilnya kosong, pakai nama tanpa kurung.
private fun extractCleanNama(rawNama: String): String {
    val trimmed = rawNama.trim()
    // Non-greedy, so each bracketed segment is removed separately; an opening "(" may also be
    // closed by "]".
    val noBrackets = trimmed.replace(Regex("""[\(\[].*?[\)\]]"""), "").trim()
    val tokens = noBrackets.split(Regex("""\s+""")).filter { it.isNotBlank() }
    // Any token with a digit or a dot counts as a code. For example, "ABC 12.5 Gula Pasir" gives
    // "Gula Pasir".
    val lastCodeIndex = tokens.indexOfLast { it.contains(Regex("""[\d.]""")) }
    // If no token is a code, or the code is the last token, the whole bracket-free name is kept.
    val afterCode = if (lastCodeIndex >= 0 && lastCodeIndex < tokens.size - 1) {
        tokens.drop(lastCodeIndex + 1).joinToString(" ")
    } else {
        noBrackets
    }
    return afterCode.takeIf { it.isNotBlank() } ?: noBrackets
}



/** Buka ImagePicker untuk foto faktur (OCR). */
fun PembelianViewModel.startOcrFaktur() {
    state = state.copy(isImagePickerOpen = true)
}

fun PembelianViewModel.onOcrImagesCaptured(images: List<ByteArray>) {
    // An empty capture only closes the picker and never starts OCR.
    if (images.isEmpty()) { closeOcrPicker(); return }
    // The picker is closed and the processing flag is set before launching, so the UI shows
    // progress at once.
    state = state.copy(isImagePickerOpen = false, isOcrProcessing = true)
    scope.launch {
        try {
            jalankanOcrAi(images)
        } catch (e: OcrException) {
            AppErrorLog.lapor("PEMBELIAN", "ocrFaktur", "[OCR] ${e.message}", e::class.simpleName)
            state = state.copy(
                isOcrProcessing = false,
                errorMessage = "OCR gagal: ${e.message}",
                errorLevel = ToastLevel.Danger
            )
        } catch (e: Exception) {
            AppErrorLog.lapor("PEMBELIAN", "ocrFaktur", "[OCR] ${e.message}", e::class.simpleName)
            // Every failure clears isOcrProcessing so the UI does not stay stuck in processing.
            state = state.copy(
                isOcrProcessing = false,
                errorMessage = "OCR gagal: ${e.message}",
                errorLevel = ToastLevel.Danger
            )
        }
    }
}

// satu foto: bungkus jadi list lalu pakai jalur multi
fun PembelianViewModel.onOcrImageCaptured(imageBytes: ByteArray) = onOcrImagesCaptured(listOf(imageBytes))

/**
 * Any value other than "INCLUDED" or "NON_PPN", including an empty or unknown string, falls back
 * to EXCLUDED.
 */
private fun PembelianState.tipePpnOcr(): TipePpnOcr = when (inputTipePpn) {
    "INCLUDED" -> TipePpnOcr.INCLUDED
    "NON_PPN" -> TipePpnOcr.NON_PPN
    else -> TipePpnOcr.EXCLUDED
}

fun PembelianViewModel.closeOcrPicker(){ state = state.copy(ocrPickerVisible = false)
}

fun PembelianViewModel.saveOcrConfigToServer(
    apiKey: String,
    model: String,
    providers: String,
    onResult: (Boolean, String) -> Unit,
){
    // Without a stored email no request is made; the callback reports failure immediately.
    val email = sessionManager.muEmail ?: return onResult(false, "Email belum tersedia")
    scope.launch {
        try {
            val client = OcrClient(
                baseUrl = BaseUrl.ROOT_URL,
                email = email,
            )
            val ok = client.saveConfigToServer(
                apiKey = apiKey,
                model = model,
                providers = providers,
                ocrBaseUrl = state.ocrBaseUrl,
            )
            // The client is closed only on the success path; if saveConfigToServer throws, control
            // jumps to the catch without reaching this line.
            client.close()
            onResult(ok, if (ok) "Config OCR disimpan ke server" else "Gagal menyimpan ke server")
        } catch (exception: Exception) {
            onResult(false, "Gagal: ${exception.message}")
        }
    }
}

/**
 * Input is trimmed before truncation, so the stored number holds at most 30 characters with no
 * surrounding whitespace.
 */
fun PembelianViewModel.onNoTrxChange(value: String){ state = state.copy(beliHead = state.beliHead.copy(noTrx = value.trim().take(30)))
}

fun PembelianViewModel.startExcelImport(){
    state = state.copy(pickFaktur = true)
}

fun PembelianViewModel.closeExcelImportPicker(){
    state = state.copy(pickFaktur = false)
}

/**
 * Every converted item starts as PENDING, and the single raw unit fills both the large and the
 * small unit.
 */
private fun keOcrItem(raw: OcrRawItem): OcrItemResult = OcrItemResult(
    barcode = raw.barcode,
    nama = raw.nama,
    qty = raw.qty,
    hargaSatuan = raw.hargaSatuan,
    // Use the secondary discount field when the primary one is zero
    discount = if (raw.discount != 0.0) raw.discount else raw.diskon,
    satuanBesar = raw.satuan,
    satuanKecil = raw.satuan,
    isiKemasan = raw.konversi,
    catatanKemasan = raw.deskripsiKemasan,
    matchStatus = OcrMatchStatus.PENDING,
)

fun PembelianViewModel.onExcelFilePicked(
    filePath: String
) {
    // Loading is switched on before the coroutine starts so the UI shows progress while the file
    // is parsed.
    state = state.copy(
        isImportingExcel = false,
        ocrMatchLoading  = true,
    )

    scope.launch {
        try {
            val rawItems = parseExcelFile(filePath)

            if (rawItems.isEmpty()) {
                // Loading is cleared in its own copy before the warning, so the toast is never
                // emitted while loading is still set.
                state = state.copy(
                    ocrMatchLoading = false,
                )
                state = state.copy(
                    message         = "Tidak ada item yang ditemukan di file Excel.",
                    messageLevel    = ToastLevel.Warning,
                )
                return@launch
            }

            val resolved = resolveOcrItems(rawItems)

            state = state.copy(
                ocrMatchLoading = false,
                ocrItemsList    = resolved,
            )

            // Runs after ocrItemsList is stored, since it works from the resolved items held in
            // state.
            applyOcrItems()

            val matched = resolved.count { it.matched }
            val total   = resolved.size

            state = state.copy(
                message         = "$total item diimport dari Excel ($matched matched, ${total - matched} belum match)",
                messageLevel    = if (total > matched) ToastLevel.Warning else ToastLevel.Info,
            )

        } catch (e: Exception) {
            println("[ExcelImport] Error import Excel: ${e.message}")
            e.printStackTrace()

            // Every failure clears loading and shows the exception message, so the UI never stays
            // stuck in the loading state.
            state = state.copy(
                ocrMatchLoading = false,
                message         = "Gagal import Excel: ${e.message}",
                messageLevel    = ToastLevel.Danger,
            )
        }
    }
}

// Builds the result for one imported row, matched against the given product or left unmatched when none.
private fun hasilMatch(
    item              : OcrItemResult,
    konversi          : Double,
    hppEfektif        : Double,
    barang            : v_BarangModel?,
    varian            : BarangVarianEntity?,
    viaKode           : Boolean,
    viaFuzzy          : Boolean,
    daftarKad         : List<OcrKandidatBarang>,
): OcrItemResult {
    return if (barang == null) {
        item.copy(
            matched         = false,
            hpp             = hppEfektif,
            subtotal        = hppEfektif,
            status          = if (item.barcode != null) OcrMatchStatus.NOT_FOUND else OcrMatchStatus.NO_BARCODE,
            kandidatList    = daftarKad,
            konversiQty          = konversi,
            deskripsiKemasan     = item.deskripsiKemasan,
        )
    } else {
        val satuanOptions = barang.multiPrices
            ?.mapNotNull { it.satuan }
            ?.toMutableList()
            ?: mutableListOf()
        // The base unit goes first in the options and is added only when no multi-price already
        // lists it.
        barang.satuan?.let { if (!satuanOptions.contains(it)) satuanOptions.add(0, it) }

        // Conversion factor per unit; the base unit counts as 1
        val finalConvMap = buildMap {
            // A missing base unit is keyed by the empty string; later entries with the same unit
            // name overwrite this 1.0.
            put(barang.satuan ?: "", 1.0)
            barang.multiPrices?.forEach { mp ->
                if (!mp.satuan.isNullOrBlank()) put(mp.satuan, (mp.qty ?: 1.0).takeIf { it > 0 } ?: 1.0)
            }
        }

        val hargaJualUsulan = usulanHargaJualMarkupLama(
            hppLama    = barang.hpp,
            hargaLama  = barang.harga,
            hppBaruInput = hppEfektif,
        )

        item.copy(
            matched         = true,
            matchedKode     = barang.kode,
            matchedNama     = barang.nama,
            varianId        = varian?.id,
            varianNilai     = varian?.let { "${it.nilai1 ?: ""}${if (it.nilai2 != null) " / ${it.nilai2}" else ""}" },
            satuanDefault   = barang.satuan,
            satuanOptions   = satuanOptions,
            satuan          = item.satuan?.takeIf { it.isNotBlank() } ?: barang.satuan,
            hpp             = hppEfektif,
            hppLamaDb       = barang.hpp,
            hargaJualLamaDb = barang.harga,
            hargaJualBaruUsulan = if ((hargaJualUsulan ?: 0.0) > (barang.harga ?: 0.0)) hargaJualUsulan else null,
            bkp             = barang.bkp,
            subtotal        = hppEfektif,
            status          = OcrMatchStatus.MATCHED,
            kandidatList    = if (viaFuzzy) daftarKad else emptyList(),
            konversiQty          = konversi,
            konversiQtyPerSatuan = finalConvMap,
            deskripsiKemasan     = item.deskripsiKemasan,
        )
    }
}

// First non-null value read from the responses, in order.
private fun <T> jalankanOcrAiPertama(
    responseList: List<OcrFakturResponse>,
    ambil: (OcrFakturResponse) -> T?,
): T? {
    // Earlier responses win; an empty list gives null.
    return responseList.firstNotNullOfOrNull { response ->
        ambil(response)
    }
}

/**
 * Blank strings count as absent so a later response can supply the value.
 */
private fun OcrFakturResponse.ambilOcrAiNoNota(): String? =
    noNota?.takeIf { it.isNotBlank() }

private fun OcrFakturResponse.ambilOcrAiSupplier(): String? =
    supplier?.takeIf { it.isNotBlank() }

private fun OcrFakturResponse.ambilOcrAiBrand(): String? =
    brand?.takeIf { it.isNotBlank() }

private fun OcrFakturResponse.ambilOcrAiNoDo(): String? =
    noDo?.takeIf { it.isNotBlank() }

private fun OcrFakturResponse.ambilOcrAiPpnRate(): Double? =
    ppnRate

private fun OcrFakturResponse.ambilOcrAiPpnAmount(): Double? =
    ppnAmount

private fun OcrFakturResponse.ambilOcrAiDpp(): Double? =
    dpp
