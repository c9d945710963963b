/*
 * Extension functions on PembelianViewModel that save, list, open, edit, delete and restore
 * purchase notes, reading and replacing the shared immutable `state` through `copy`. Saving starts
 * in saveTransaction, which checks the cart synchronously, builds the header and priced details,
 * then launches saveTransactionJob on `scope`. The two saveTransactionBody overloads do the
 * database writes: one saves the note and its linked records, and the other applies stock, unit
 * and batch effects. Editing, deleting and restoring first pass through checkAuthorization, which
 * runs the action at once or parks it until an admin approves. Most secondary steps catch and log
 * their own failures, so a later step still runs after an earlier one fails.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BeliHeadModel
import kotlin.math.max
import kotlin.time.Clock
import snr.keikopos.db.dao.siapkanUnitUntukDisimpan
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.feature.transaksi.batch.BatchStockSync
import snr.keikopos.shared.repository.AppErrorLog
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.BilyetGiroEntity
import snr.keikopos.db.entities.OcrResolverEntity
import snr.keikopos.hardware.PeripheralManager
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.models.BarangModel
import snr.keikopos.models.toModel
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.polaLikeKata
import snr.keikopos.util.resolveDateRange

/**
 * Deletes a purchase in three steps: soft-delete its units, delete the note through the
 * repository, then drop its cached details and reload history. A unit failure is logged and the
 * note is still deleted; a note failure shows a Danger toast; `isLoading` is cleared in every
 * case.
 */
suspend fun PembelianViewModel.deleteHistoryJob(item: BeliHeadModel) {
    try {
        try {
            // 1. Soft-delete the available units linked to this transaction
            try {
                val db = DatabaseHelper.database
                val unitDao = db.barangUnitDao()
                val nowTs = System.currentTimeMillis()

                // A null transaction number is queried as an empty string.
                val unitsByTrx = unitDao.selectByNoTrxBeli(item.noTrx ?: "")
                // Only units still TERSEDIA are retired; other statuses are left as they are.
                // `max(nowTs, rowVersion + 1)` keeps the version rising even when the clock is
                // behind; for example, a rowVersion of 5000 with nowTs 4000 gives 5001.
                unitsByTrx.filter { it.status == "TERSEDIA" }.forEach { u ->
                    unitDao.upsert(
                        u.copy(
                            isDeleted = 1,
                            rowVersion = max(nowTs, u.rowVersion + 1),
                            syncStatus = 0
                        )
                    )
                }

                // Units recorded only by delivery order are removed when no other purchase uses that DO
                if (!item.noDo.isNullOrBlank()) {
                    // A count of at most one means no other purchase shares this DO, so its
                    // DO-only units can go too.
                    val doCount = DatabaseHelper.database.beliDao().countByNoDo(item.noDo!!)
                    if (doCount <= 1) {
                        val unitsByDo = unitDao.selectByNoDo(item.noDo!!)
                        // Units that already carry a transaction number are skipped, so units
                        // belonging to another purchase on the same DO are not touched.
                        unitsByDo.filter { it.noTrxBeli == null && it.status == "TERSEDIA" }.forEach { u ->
                            unitDao.upsert(
                                u.copy(
                                    isDeleted = 1,
                                    rowVersion = max(nowTs, u.rowVersion + 1),
                                    syncStatus = 0
                                )
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // The error is swallowed so the note deletion below still runs.
                val msg = "[deleteHistory] Failed to soft-delete units: ${e.message}"
                println(msg)
                snr.keikopos.shared.repository.AppErrorLog.lapor(
                    context = "UI",
                    operasi = "deleteHistory",
                    pesan = "[deleteHistory] Failed to soft-delete units: ${e.message}",
                    tipe = e::class.simpleName
                )
            }

            // 2. Delete the transaction from the database
            beliRepository.deleteTransaction(item.noTrx ?: "")

            // 3. Update UI state and reload the history
            state = state.copy(
                historyDetails = state.historyDetails - item.id,
                toastMessage = "Transaksi berhasil dihapus",
                toastLevel = ToastLevel.Success
            )

            // loadHistory only launches a coroutine, so the `finally` below clears `isLoading`
            // before the reload finishes.
            loadHistory()
        } catch (e: Exception) {
            val msg = "Exception saat menghapus transaksi pembelian: ${e.message}, NoTrx=${item.noTrx}"
            println(msg)
            state = state.copy(toastMessage = "Gagal menghapus: ${e.message}", toastLevel = ToastLevel.Danger)
        }
    } finally {
        state = state.copy(isLoading = false)
    }
}

/**
 * Applies the stock side of a saved purchase in this order: add quantities to variants, recompute
 * product stock from the variants, create or refresh barcode units, then record batch stock. The
 * outer catch is silent, so a failure part way through keeps earlier writes and skips the later
 * ones.
 */
internal suspend fun PembelianViewModel.saveTransactionBody(
    payload: PembelianPayload,
    trxId: String
) {
    try {
        val varianDao = DatabaseHelper.getDatabase().barangVarianDao()
        val stockDao = DatabaseHelper.getDatabase().stockDao()
        // Details without a variant, or whose variant is not found, add nothing. A null qty counts
        // as 0, so stok 10 with qty 3 becomes 13.
        payload.details.filter { it.varianId != null }.forEach { detail ->
            val varian = varianDao.selectById(detail.varianId!!)
            if (varian != null) {
                val newStok = varian.stok + (detail.qty ?: 0.0)
                val nowEpochMs = Clock.System.now().toEpochMilliseconds()
                varianDao.updateStok(varian.id, newStok, nowEpochMs)
            }
        }
        // Each product is synced once, after all of its variants have been updated, so the sync
        // sees the new variant totals.
        payload.details.filter { it.kodeBarang != null }.map { it.kodeBarang!! }.distinct().forEach { kodeBarang ->
            syncStockFromVariants(kodeBarang, stockDao)
        }

        // Buat BarangUnit untuk setiap unit dalam cartUnits.
        try {
            val unitDao = DatabaseHelper.getDatabase().barangUnitDao()
            val nowEpochMs = System.currentTimeMillis()

            // Unit TERSEDIA dari transaksi sebelumnya: bump rowVersion.
            // Kegagalan di sini tidak menghentikan pembuatan unit.
            val prevNoTrx = state.beliHead.noTrx
            // When the form holds an existing transaction number, its TERSEDIA units get a higher
            // rowVersion and `isDirty = 1`. Setting `isDeleted = 0` also brings back any such unit
            // that was soft-deleted. Errors here are ignored.
            if (prevNoTrx != null) {
                try {
                    unitDao.selectByNoTrxBeli(prevNoTrx)
                        .filter { it.status == "TERSEDIA" }
                        .forEach {
                            unitDao.upsert(
                                it.copy(
                                    rowVersion = maxOf(nowEpochMs, it.rowVersion + 1L),
                                    isDirty = 1,
                                    isDeleted = 0
                                )
                            )
                        }
                } catch (_: Exception) {}
            }

            // Gunakan noDo dan supplier saat form disubmit
            val noDoFinal = state.inputNoDo.ifBlank { null }
            val supplierKodeFinal = state.beliHead.supplier
            val namaSupplierFinal = state.beliHead.namaSupplier

            // Counts units that were not written because preparation returned null.
            var skipped = 0

            // Unit yang tidak disiapkan (barcode sudah dipakai unit aktif) dilewati.
            state.cartUnits.forEach { (_, units) ->
                units.forEach { unit ->
                    val prepared = siapkanUnitUntukDisimpan(unitDao, unit)
                    // `return@forEach` leaves only the lambda for this unit, so the loop goes on
                    // with the next one.
                    if (prepared == null) {
                        skipped++
                        return@forEach
                    }
                    // Only fields the prepared unit lacks are filled from the form; values already
                    // on the unit win. A blank trxId gives a null noTrxBeli.
                    val enriched = prepared.copy(
                        noDo = prepared.noDo ?: noDoFinal,
                        supplierKode = prepared.supplierKode ?: supplierKodeFinal,
                        namaSupplier = prepared.namaSupplier ?: namaSupplierFinal,
                        noTrxBeli = prepared.noTrxBeli ?: trxId.ifBlank { null },
                        isDirty = 0,
                        isDeleted = 0
                    )
                    unitDao.upsert(enriched)
                }
            }

            if (skipped > 0) {
                println("[saveTransaction] $skipped unit dilewati: barcode sudah dipakai unit aktif")
            }
        } catch (e: Exception) {
            // A unit failure is logged, and batch stock below is still recorded.
            println("[saveTransaction] BarangUnit creation failed: ${e.message}")
            AppErrorLog.lapor("UI", "saveTransaction", "[saveTransaction] BarangUnit creation failed: ${e.message}", e::class.simpleName)
        }

        // Only details with both a batch number and a product code reach the batch sync. A null
        // location defaults to "TK", and a null qty or hpp defaults to 0.
        payload.details.forEach { detail ->
            if (!detail.noBatch.isNullOrBlank() && detail.kodeBarang != null) {
                BatchStockSync.onPembelian(
                    kodeBarang = detail.kodeBarang!!,
                    noBatch = detail.noBatch,
                    tglExpired = detail.tglExpired,
                    lokasi = detail.lokasi ?: "TK",
                    qty = detail.qty ?: 0.0,
                    hpp = detail.hpp ?: 0.0
                )
            }
        }
    } catch (_: Exception) {}
}

/**
 * Saves the note and its linked records: the header and details with supplier-adjusted product
 * updates, then OCR code mappings, a bilyet giro, and the use of supplier advances. It then
 * launches two follow-up coroutines, tries the cash drawer, deletes the temp snapshot, and resets
 * the form with the receipt dialog open. If the repository save throws, only the Danger toast
 * follows. `isSaving` is always cleared at the end.
 */
internal suspend fun PembelianViewModel.saveTransactionBody(
    header: BeliHeadModel,
    payload: PembelianPayload,
    tanggalNota: String,
    trxId: String,
    muEmail: String,
) {
    try {
        // Gives every product on the note the note's supplier, unless the supplier is empty or
        // "000".
        val barangUpdatesFinal = denganSupplierTransaksi(header.supplier, payload)

        beliRepository.saveTransaction(
            header,
            payload.details,
            barangUpdatesFinal,
            payload.barangMultiPriceUpdates,
            payload.hargaCustomerUpdates,
        )

        // ── Simpan OCR Resolver (learning: OCR kode → kode DB) ─────────────
        try {
            val resolverDao = DatabaseHelper.database.ocrResolverDao()
            val supplierKode = header.supplier ?: ""
            val now = System.currentTimeMillis()
            // A cart index with no OCR code, or a detail with no product code, is skipped. A null
            // idx is looked up as 0, and a null supplier is stored as "".
            payload.details.forEach { item ->
                val itemIdx = item.idx ?: 0
                val itemKodeBarang = item.kodeBarang ?: return@forEach
                val ocrKode = state.ocrKodeByCartIndex[itemIdx] ?: return@forEach
                // A mapping is learned only when the user's chosen code differs from the OCR
                // reading. For example, OCR "A12" matched to "A120" for supplier "S1" is stored
                // with id "OR-A12-S1".
                if (ocrKode != itemKodeBarang) {
                    val existing = resolverDao.selectByOcrAndSupplier(ocrKode, supplierKode)
                    if (existing == null) {
                        resolverDao.upsert(
                            OcrResolverEntity(
                                id = "OR-${ocrKode}-${supplierKode}",
                                ocrKode = ocrKode,
                                kodeBarang = itemKodeBarang,
                                supplierKode = supplierKode,
                                updatedAt = now,
                            )
                        )
                    } else if (existing.kodeBarang != itemKodeBarang) {
                        // An existing mapping is rewritten only when it points to a different
                        // product, which avoids needless writes.
                        resolverDao.upsert(existing.copy(kodeBarang = itemKodeBarang, updatedAt = now))
                    }
                }
            }
        } catch (ex: Exception) {
            println("[saveTransaction] OcrResolver save failed: ${ex.message}")
            snr.keikopos.shared.repository.AppErrorLog.lapor(
                kelas = "UI", fungsi = "saveTransaction",
                pesan = "[saveTransaction] OcrResolver save failed: ${ex.message}",
                namaException = ex::class.simpleName
            )
        }

        // ── BG Management ─────────────────────────────────────────────────
        val bgNoBG = header.noBG
        // A giro record is created only for payment method "bg" with a giro number. Missing giro
        // dates fall back to the note date, and the amount is `state.totalBayar`. A failure is
        // logged and the save continues.
        if (header.metodeBayar == "bg" && bgNoBG != null) {
            try {
                val bgDao = DatabaseHelper.database.bilyetGiroDao()
                val bgEntity = BilyetGiroEntity(
                    id = java.util.UUID.randomUUID().toString(),
                    nomor = bgNoBG,
                    tanggalBG = header.tglBG ?: tanggalNota,
                    jatuhTempo = header.jatuhTempoBG ?: tanggalNota,
                    nominal = state.totalBayar,
                    bankPenerbit = header.bankBG ?: "",
                    status = "BEREDAR",
                    arah = "KELUAR",
                    sumberTipe = "PEMBELIAN",
                    sumberId = trxId,
                    dibuatOleh = muEmail,
                    createdAt = System.currentTimeMillis(),
                )
                bgDao.upsert(bgEntity)
            } catch (e: Exception) {
                println("Error creating BilyetGiro: ${e.message}")
                snr.keikopos.shared.repository.AppErrorLog.lapor(
                    kelas = "UI", fungsi = "saveTransaction",
                    pesan = "Error creating BilyetGiro: ${e.message}",
                    namaException = e::class.simpleName
                )
            }
        }

        // ── UangMuka Integration ──────────────────────────────────────────
        try {
            if (state.selectedUangMukaIds.isNotEmpty()) {
                val umDao = DatabaseHelper.database.uangMukaSupplierDao()
                // Selected advances are used in list order against the open balance. For example,
                // sisa 150 with advances of 100 and 80 uses 100 (closed) and then 50, which leaves
                // 30 open on the second advance.
                var remaining = state.sisa
                for (umId in state.selectedUangMukaIds) {
                    if (remaining <= 0) break
                    // An advance that is not found is skipped, and the loop stops once the balance
                    // is covered.
                    val um = umDao.selectById(umId) ?: continue
                    val usable = kotlin.math.min(um.sisa, remaining)
                    umDao.updatePenggunaan(
                        id = umId,
                        sudahDigunakan = um.sudahDigunakan + usable,
                        sisa = um.sisa - usable,
                        lastUsedInvoice = trxId,
                        updatedAt = System.currentTimeMillis(),
                        isClosed = (um.sisa - usable) <= 0,
                    )
                    remaining -= usable
                }
            }
        } catch (e: Exception) {
            // Advance errors are only printed and do not fail the save.
            println("Error linking UangMuka: ${e.message}")
        }

        // Both coroutines are launched without waiting, so the code below runs before they finish.
        scope.launch(block = launchSaveTransactionTwo(payload, this, trxId))
        scope.launch(block = launchSaveTransactionThree(this))
        // Buka laci kasir bila dikonfigurasi; kegagalan perangkat diabaikan.
        try {
            // The cash amount is passed as the total, with null treated as 0.
            PeripheralManager.openCashDrawerIfConfigured(
                grandTotal = header.tunai ?: 0.0,
                sessionManager = sessionManager,
            )
        } catch (_: Exception) {
        }
        deleteTempSnapshot()

        // Caches the saved details under the header id so history can show them without a fresh
        // query.
        state = state.copy(
            noNota = "",
            keterangan = "",
            searchQuery = "",
            toastMessage = "Transaksi berhasil disimpan",
            toastLevel = ToastLevel.Success,
            historyDetails = state.historyDetails + (header.id to payload.details),
            showStrukDialog = true,
            strukDetails = payload.details,
        )
        toggleView()

    } catch (e: Exception) {
        state = state.copy(toastMessage = "Error: ${e.message}", toastLevel = ToastLevel.Danger)
    } finally {
        state = state.copy(isSaving = false)
    }
}

/**
 * Starts a history reload and returns immediately.
 */
fun PembelianViewModel.loadHistory() {
    scope.launch { internalLoadHistory() }
}

/**
 * Loads one history page for the current filters, keeps an id only for rows with a live local
 * note, sorts the rows by date descending, and then computes footer totals. Any failure clears the
 * loading flag and shows a Danger toast.
 */
private suspend fun PembelianViewModel.internalLoadHistory() {
    state = state.copy(isLoadingHistory = true)
    
    try {
        val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
        
        // Rentang tanggal dari filter riwayat
        val dateRange = resolveDateRange(mapLabelToDateFilter(state.historyDateFilter), today, state.historyStartDate, state.historyEndDate)
        val fromDate = dateRange.from
        val toDate = dateRange.to

        val result = localBeliRepository.getRecentPurchases(
            page = state.currentPage,
            pageSize = state.historyPageSize,
            searchTerm = if (state.searchTerm.isNotBlank()) polaLikeKata(state.searchTerm) else "",
            selectedDateFrom = fromDate,
            selectedDateTo = toDate,
            tampilkanYangDihapus = state.tampilkanYangDihapus
        )
        // A null result only clears the loading flag and leaves the previous history in place.
        if (result != null) {
            // If the DAO cannot be opened, it is null and every row gets a null id.
            val beliDaoLocal = try { DatabaseHelper.database.beliDao() } catch (_: Exception) { null }
            val resolvedItems = result.items?.map { head ->
                val localMatch = if (head.noTrx != null) {
                    // An id is kept only when a local head exists, is not deleted, and its id
                    // equals the transaction number; otherwise the row's id becomes null.
                    beliDaoLocal?.selectHeadByNoTrx(head.noTrx!!)?.takeIf { it.isDeleted == 0 && it.id == head.noTrx }
                } else null
                head.copy(id = localMatch?.id)
            }

            val resolvedResult = result.copy(items = resolvedItems?.sortedByDescending { it.tanggal }.orEmpty())
            // The list is published before the totals, so the footer can briefly show old totals.
            state = state.copy(isLoadingHistory = false, historyResult = resolvedResult)
            // Calculate totals for footer
            var totalNetto = 0.0
            var totalBayar = 0.0
            var totalSisa = 0.0

            // Deleted rows may be listed but are excluded from the totals. Paid is cash plus
            // non-cash, so tunai 100 with nonTunai 50 adds 150.
            resolvedResult.items?.filter { !it.isDeleted }?.forEach {
                totalNetto += ringkasanNotaBeli(it).totalNetto
                totalBayar += (it.tunai ?: 0.0) + (it.nonTunai ?: 0.0)
                totalSisa += (it.sisa ?: 0.0)
            }

            state = state.copy(
                totalNetto = totalNetto,
                totalBayar = totalBayar,
                totalSisa = totalSisa
            )
        } else {
            state = state.copy(isLoadingHistory = false)
        }
    } catch (e: Exception) {
        state = state.copy(
            isLoadingHistory = false,
            toastMessage = "Gagal memuat riwayat: ${e.message}",
            toastLevel = ToastLevel.Danger
        )
    }
}

/**
 * Runs the save guards, builds the header and details with acquisition cost folded into hpp, then
 * launches saveTransactionJob. An empty cart returns without any message.
 */
fun PembelianViewModel.saveTransaction() {
    if (state.cartItems.isEmpty()) return

    // Guard: ada barang belum match database (merah) → tolak simpan.
    val unmatched = state.ocrUnmatchedKodes
    // Blocks the save while any cart product code is still in the unmatched OCR set.
    if (state.cartItems.any { it.kodeBarang in unmatched }) {
        state = state.copy(
            toastMessage = "Masih ada barang yang belum sesuai database (merah). Edit atau hapus terlebih dahulu.",
            toastLevel = ToastLevel.Danger
        )
        return
    }

    // Guard: supplier UMUM tidak boleh hutang. Kalau sisa > 0, nota dijadikan tunai penuh
    // dan penyimpanan dibatalkan.
    if (state.beliHead.supplier == "000" && state.sisa > 0) {
        // `isSaving` has not been set yet, so returning here leaves nothing to reset. The user
        // must save again after this change.
        state = state.copy(
            beliHead = state.beliHead.copy(tunai = state.grandTotal, nonTunai = 0.0),
            toastMessage = "Supplier UMUM tidak bisa hutang. Nota dijadikan tunai penuh — pilih supplier dulu kalau memang mau hutang.",
            toastLevel = ToastLevel.Warning
        )
        return
    }

    // Set before the email check, so the email branch below must clear it again.
    state = state.copy(isSaving = true)

    // Email user wajib ada sebelum data disimpan.
    val muEmail = sessionManager.muEmail
    if (muEmail.isNullOrBlank()) {
        state = state.copy(
            isSaving = false,
            toastMessage = "Email belum tersedia. Silakan login ulang.",
            toastLevel = ToastLevel.Danger
        )
        return
    }

    val tz = TimeZone.currentSystemDefault()
    val nowInstant = Clock.System.now()
    val nowLocalDateTime = nowInstant.toLocalDateTime(tz)
    val nowDate = nowLocalDateTime.date
    val currentTime = DateTimeUtils.getCurrentDateTimeString()
    
    // A null transaction number becomes an empty string, which is then used as the id for the
    // header and every detail.
    val noTrx = state.beliHead.noTrx ?: ""
    val id = noTrx

    // 1. Prepare Head
    // Gabung tgl user + HH:mm:ss dari currentDateTime.
    val waktuSekarang = currentTime.substringAfter(' ', "")
    val tanggalStr = tanggalNotaDenganJam(state.inputTanggal, nowDate.toString(), waktuSekarang)
    // Jatuh tempo dihitung dari tanggal nota.
    val jTempoDate = if (state.sisa > 0) {
        jTempoDariTanggalNota(tanggalStr, state.inputJatuhTempoDays, nowDate)
    } else {
        tanggalStr.take(10)
    }

    val headerModel = state.beliHead.copy(
        noTrx = id,
        tanggal = tanggalStr,
        jTempo = jTempoDate,
        subtotal = state.subtotalAll,
        discount = state.discountAll,
        sisa = state.sisa,
        sisaNota = state.sisa,
        lunas = state.sisa <= 0,
        dpp = state.dpp,
        ppnRate = state.ppnRate,
        ppnAmount = state.ppnAmount,
        totalBayar = state.totalBayar,
        noDo = state.inputNoDo.takeIf { it.isNotBlank() },
        // Biaya perolehan sekali bayar dan biaya perolehan hutang disimpan terpisah.
        biayaPerolehan = state.inputBiayaPerolehan,
        biayaPerolehanHutang = state.inputBiayaPerolehanHutang,
        tipeBiayaPerolehan = state.inputTipeBiayaPerolehan,
        expedisiId = state.selectedExpedisiId,
        metodeBayar = state.metodeBayar,
        noBG = state.noBG,
        tglBG = state.tglBG,
        jatuhTempoBG = state.jatuhTempoBG,
        bankBG = state.bankBG,
        tipePpn = state.inputTipePpn
    )

    // 1b. Alokasi biaya perolehan per item, sebanding dengan nilai hpp × qty.
    val biayaPerolehanEffective =
        state.inputBiayaPerolehan

    // Each cart index is weighted by hpp × qty. For example, hpp 1000 × qty 2 and hpp 500 × qty 4
    // both weigh 2000, so a proportional split of 300 gives 150 each.
    val alokasiInputs = state.cartItems.mapIndexed { idx, item ->
        idx to ((item.hpp ?: 0.0) * (item.qty ?: 0.0))
    }
    val alokasiMap = hitungAlokasiBiayaPerolehan(alokasiInputs, biayaPerolehanEffective)

    val itemsToSave = state.cartItems.mapIndexed { idx, item ->
        val alokasi = alokasiMap[idx] ?: 0.0
        val hppFinal = hitungHppDenganBiayaPerolehan(
            hargaBeli = item.hpp ?: 0.0,
            biayaPerolehan = alokasi,
            qty = item.qty ?: 0.0
        )
        // The detail id is the transaction id plus the item index, for example "B01-3". The stored
        // hpp is the cost-inclusive value.
        item.copy(
            id = "$id-${item.idx}",
            noTrx = id,
            hpp = hppFinal,
            alokasi = alokasi
        )
    }

    // Daftar update yang kosong dikirim sebagai null.
    val finalBarangUpdates = state.pendingBarangUpdates.takeIf { it.isNotEmpty() }
    val finalMultiPrices = state.pendingBarangMultiPriceUpdates.takeIf { it.isNotEmpty() }
    // Customer prices are converted to models before the emptiness check, so an empty list still
    // becomes null.
    val finalHargaCst = state.pendingBarangHargaCustomerUpdates.map { it.toModel() }.takeIf { it.isNotEmpty() }

    val payload = PembelianPayload(
        head = headerModel,
        details = itemsToSave,
        barangUpdates = finalBarangUpdates,
        multiPriceUpdates = finalMultiPrices,
        hargaCustomerUpdates = finalHargaCst
    )

    scope.launch {
        saveTransactionJob(
            viewModel = this@saveTransaction,
            headerModel = headerModel,
            payload = payload,
            tanggalStr = tanggalStr,
            id = id,
            muEmail = muEmail
        )
    }
}

/**
 * Fetches a note's details and caches them under the note's id, or under its transaction number
 * when the id is blank. A failed fetch caches an empty list and shows a Danger toast.
 */
fun PembelianViewModel.openDetail(item: BeliHeadModel) {
    scope.launch {
        var detailsError = false
        val details = try {
            localBeliRepository.getBeliDetails(item.noTrx ?: "")
        } catch (e: Exception) {
            // This flag keeps the empty-note warning below from overwriting the error toast.
            detailsError = true
            state = state.copy(
                toastMessage = "Gagal memuat detail nota: ${e.message}",
                toastLevel = ToastLevel.Danger
            )
            null
        }
        // Simpan di map keyed by item.id (fallback noTrx).
        state = state.copy(
            historyDetails = state.historyDetails + (item.id.ifBlank { item.noTrx ?: "" } to (details ?: emptyList()))
        )
        // Surface info ke Toast kalau nota memang tidak punya detail.
        // Jangan warning kalau sebelumnya sudah error.
        if (!detailsError && details.isNullOrEmpty()) {
            state = state.copy(
                toastMessage = "Nota ${item.noTrx ?: ""} tidak punya item",
                toastLevel = ToastLevel.Warning
            )
        }
    }
}

fun PembelianViewModel.closeDetail() {
    state = state.copy(isDetailOpen = false)
}

/**
 * Once authorized, closes the detail modal, loads the note into the form and syncs the tab title.
 * Edit mode is set only after applyHistory has finished.
 */
fun PembelianViewModel.editHistory(item: BeliHeadModel) {
    checkAuthorization { 
        scope.launch {
            tutupModalPermanen("detail")
            applyHistory(item)
            syncTabTitle()
            state = state.copy(isEditMode = true, isDetailOpen = false)
        }
    }
}

/**
 * Loads a saved note back into the purchase form: its details, their units, amounts normalized to
 * gross, and the restored cost, tax and due-date inputs. Any unexpected failure shows a Danger
 * toast.
 */
internal suspend fun PembelianViewModel.applyHistory(item: BeliHeadModel) {
    try {
        state = state.copy(isLoadingApply = true)
        // A details failure gives an empty list, so the form opens with an empty cart instead of
        // an error.
        val details = try {
            localBeliRepository.getBeliDetails(item.noTrx ?: "")
        } catch (_: Exception) { emptyList() }

        // Fallback lookup by noDo hanya dipakai kalau no_do itu dipakai oleh satu nota beli saja.
        val fallbackNoDo = item.noDo?.takeIf { it.isNotBlank() }?.let { noDo ->
            try {
                if (DatabaseHelper.database.beliDao().countByNoDo(noDo) <= 1) noDo else null
            } catch (_: Exception) { null }
        }

        // Load units for all items. Primary lookup by (noTrxBeli, kodeBarang).
        // Fallback keyed by noDo includes kodeBarang match to avoid cross-item leak
        // when one no_do covers multiple items.
        val loadedUnits = mutableMapOf<Int, List<BarangUnitEntity>>()
        try {
            val unitDao = DatabaseHelper.database.barangUnitDao()
            details.forEachIndexed { idx, detail ->
                val kode = detail.kodeBarang ?: return@forEachIndexed
                // Units are looked up first by transaction and product code. The DO fallback is
                // used only when this lookup finds nothing and the DO belongs to a single note.
                // Results are keyed by detail index.
                val primary = unitDao.selectByNoTrxBeliAndKode(item.noTrx ?: "", kode)
                    .filter { it.isDeleted == 0 }
                val units = if (primary.isNotEmpty()) primary
                    else if (fallbackNoDo != null) unitDao.selectByNoDo(fallbackNoDo)
                        .filter { it.isDeleted == 0 && it.kodeBarang == kode }
                    else emptyList()
                if (units.isNotEmpty()) loadedUnits[idx] = units
            }
        } catch (e: Exception) {
            // On failure, units already loaded for earlier details are kept.
            println("[applyHistory] Failed to load units: ${e.message}")
            AppErrorLog.lapor(
                "UI",
                "applyHistory",
                "[applyHistory] Failed to load units: ${e.message}",
                e::class.simpleName
            )
        }

        // Normalize legacy items (NETTO subTotal) to GROSS subTotal for internal calculation consistency.
        val konvensiNota = konvensiSubTotalBeli(details)
        // Only notes detected as NETTO_LEGACY are rewritten; other notes keep their details
        // unchanged.
        val detailsNormalized = if (konvensiNota == KonvensiSubTotalBeli.NETTO_LEGACY) {
            details.map { detail ->
                detail.copy(subTotal = subTotalBrutoBeli(detail, konvensiNota))
            }
        } else details

        // Sanitize bank if it contains " - "
        val sanitizedBank = item.bank?.substringBefore(" - ")?.trim()
        val finalHead = item.copy(bank = sanitizedBank)

        // Fallback 'EXCLUDED' untuk data tanpa tipe_ppn.
        val tipePpn = item.tipePpn ?: "EXCLUDED"
        val biayaPerolehan = item.biayaPerolehan ?: 0.0
        val biayaPerolehanHutang = item.biayaPerolehanHutang ?: 0.0
        // Tipe biaya perolehan dipulihkan dari tipe tersimpan, expedisi dan biaya perolehan hutang.
        val tipeBiayaDipulihkan = tipeBiayaPerolehanDipulihkan(
            item.tipeBiayaPerolehan,
            item.expedisiId,
            item.biayaPerolehanHutang ?: 0.0
        )

        // A missing date gives empty input fields. If the day difference cannot be computed, the
        // due-day input is 0.
        state = state.copy(
            isLoading = false,
            beliHead = finalHead,
            cartItems = detailsNormalized,
            loadedUnits = loadedUnits,
            inputBiayaPerolehan = biayaPerolehan,
            inputBiayaPerolehanHutang = biayaPerolehanHutang,
            inputTipeBiayaPerolehan = tipeBiayaDipulihkan,
            selectedExpedisiId = item.expedisiId,
            inputTanggal = item.tanggal?.take(10) ?: "",
            inputJatuhTempoDays = selisihHari(item.tanggal ?: "", item.jTempo ?: "") ?: 0,
            jTempo = item.jTempo?.take(10) ?: "",
            inputTipePpn = tipePpn,
            isLoadingApply = false,
        )

    } catch (e: Exception) {
        state = state.copy(
            isLoadingApply = false,
            toastMessage = "Gagal memuat transaksi: ${e.message}",
            toastLevel = ToastLevel.Danger
        )
    }
}

/**
 * Once authorized, marks the view as saving and starts the delete job in `scope`.
 */
fun PembelianViewModel.deleteHistory(item: BeliHeadModel) {
    checkAuthorization { 
        state = state.copy(isSaving = true)
        scope.launch { 
            deleteHistoryJob(item, this@deleteHistory)
        }
    }
}

/**
 * Once authorized, marks the view as saving and starts the restore job in `scope`.
 */
fun PembelianViewModel.undeleteHistory(item: BeliHeadModel) {
    checkAuthorization { 
        state = state.copy(isSaving = true)
        scope.launch {
            undeleteHistoryJob(item, this@undeleteHistory)
        }
    }
}

/// Authorization check.
/// Jika session user punya "Editing" permission → langsung execute.
/// Kalau tidak, buka modal otorisasi dan simpan action sebagai pendingAuthAction.
fun PembelianViewModel.checkAuthorization(action: () -> Unit) {
    val hak = sessionManager.currentHakAkses
    if (hak != null && hak.hasPermission("Editing")) {
        action()
        return
    }

    // Simpan action untuk dieksekusi setelah admin otorisasi berhasil.
    pendingAuthAction = action

    // Opens the authorization modal with every user whose level grants Editing. The list is built
    // asynchronously, so the modal appears after both repositories have answered.
    scope.launch {
        // Ambil daftar user dengan akses editing (admin)
        val allUsers = userRepository.getAllUsers()
        val allHakAkses = hakAksesRepository.getAllHakAkses()
        val authorizedLevels = allHakAkses
            .filter { it.hasPermission("Editing") }
            .map { it.level }

        val adminUsers = allUsers
            .filter { (it.level ?: "") in authorizedLevels }
            .map { UserEntity(it.id, it.userId, it.userName, it.password, it.level, it.rowVersion, it.isDeleted, 0) }

        state = state.copy(
            authState = state.authState.copy(
                true,
                adminUsers,
                null,
                "",
                null
            )
        )
    }
}

/**
 * Sinkronisasi supplier barang berdasar nota beli.
 *
 * Semua barang di nota mendapat supplier nota. Barang yang ada di
 * `barangUpdates` dipakai lebih dulu; sisanya diambil dari database, dan
 * barang yang tidak ditemukan dilewati. Hasil digabung dengan
 * `barangUpdates` supaya tidak ada data yang hilang.
 *
 * Supplier kosong atau UMUM ("000") mengembalikan `barangUpdates` apa adanya.
 */
internal suspend fun PembelianViewModel.denganSupplierTransaksi(
    supplier: String?,
    payload: PembelianPayload,
): List<BarangModel>? {
    // A null, blank or "000" supplier returns the original updates, which may be null.
    val supCode = supplier?.takeIf { it.isNotBlank() && it != "000" }
        ?: return payload.barangUpdates
    val pendingUpdates = payload.barangUpdates ?: emptyList()
    val pendingMap = pendingUpdates.associateBy { it.kode }
    // One timestamp and one date-time string are shared by every updated product.
    val now = Clock.System.now().toEpochMilliseconds()
    val currentDT = DateTimeUtils.getCurrentDateTimeString()

    val mirrorList = payload.details
        .mapNotNull { it.kodeBarang?.takeIf { k -> k.isNotBlank() } }
        .distinct()
        .mapNotNull { kode ->
            val pending = pendingMap[kode]
            if (pending != null) {
                pending.copy(supplier = supCode, updatedAt = currentDT, rowVersion = now)
            } else {
                DatabaseHelper.database.barangDao().selectByKode(kode)
                    ?.toModel()
                    ?.copy(supplier = supCode, updatedAt = currentDT, rowVersion = now)
            }
        }

    // Details-based entries come first, so `distinctBy` keeps the supplier-updated copy. Pending
    // updates for products not on the note are kept unchanged. For example, pending [A, B] with
    // note items [A, C] gives [A', C', B].
    val merged = (mirrorList + pendingUpdates).distinctBy { it.kode }
    // An empty merge falls back to the original updates.
    return merged.ifEmpty { payload.barangUpdates }
}
