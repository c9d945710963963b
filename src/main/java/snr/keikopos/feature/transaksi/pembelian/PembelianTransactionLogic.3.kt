package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BilyetGiroEntity
import snr.keikopos.db.entities.OcrResolverEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.models.BeliHeadModel

internal suspend fun PembelianViewModel.saveTransactionBody(
    header: BeliHeadModel,
    payload: PembelianPayload,
    tanggalNota: String,
    trxId: String,
    muEmail: String,
) {
    try {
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
            // A missing supplier is stored as an empty supplier code, so such mappings are shared
            // across all supplier-less purchases.
            val supplierKode = header.supplier ?: ""
            val now = System.currentTimeMillis()
            payload.details.forEach { item ->
                val itemIdx = item.idx ?: 0
                val itemKodeBarang = item.kodeBarang ?: return@forEach
                // Only cart lines that came from OCR and whose code was changed to a different DB
                // code teach the resolver; unmatched lines are skipped.
                val ocrKode = state.ocrKodeByCartIndex[itemIdx] ?: return@forEach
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
                        // An existing mapping is rewritten only when the chosen code differs, so
                        // repeating the same choice leaves updatedAt untouched.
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
        // A giro record is created only for "bg" payments that carry a number; its dates fall back
        // to the invoice date.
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
                // Advances are drawn in selection order until the remaining balance is covered.
                // Example: sisa 150 with advances holding 100 and 80 uses all 100 of the first and
                // 50 of the second, closing the first and leaving 30 on the second.
                var remaining = state.sisa
                for (umId in state.selectedUangMukaIds) {
                    if (remaining <= 0) break
                    // An advance id that no longer resolves is skipped and does not reduce the
                    // remaining balance.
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
            println("Error linking UangMuka: ${e.message}")
        }

        // These jobs run on the scope without being awaited, so the state reset below does not
        // wait for them.
        scope.launch(block = launchSaveTransactionTwo(payload, this, trxId))
        scope.launch(block = launchSaveTransactionThree(this))
        // Buka laci kasir bila dikonfigurasi; kegagalan perangkat diabaikan.
        try {
            PeripheralManager.openCashDrawerIfConfigured(
                grandTotal = header.tunai ?: 0.0,
                sessionManager = sessionManager,
            )
        } catch (_: Exception) {
        }
        // The temporary snapshot is cleared only after a successful save; on error it is kept.
        deleteTempSnapshot()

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
        // isSaving is cleared on both success and failure so the save control is never left
        // locked.
        state = state.copy(isSaving = false)
    }
}
