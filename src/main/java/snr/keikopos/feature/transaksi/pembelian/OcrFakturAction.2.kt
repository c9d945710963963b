package snr.keikopos.feature.transaksi.pembelian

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
