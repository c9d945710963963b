package snr.keikopos.feature.transaksi.pembelian

import kotlin.time.Clock
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.siapkanUnitUntukDisimpan
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.feature.transaksi.batch.BatchStockSync
import snr.keikopos.shared.repository.AppErrorLog

/**
 * Applies a saved purchase: raises variant stock, refreshes item stock, writes BarangUnit rows and
 * feeds batch stock. Any exception from any step is swallowed, so earlier writes stay even when a
 * later step fails.
 */
private suspend fun PembelianViewModel.saveTransactionBody(
    payload: PembelianPayload,
    trxId: String
) {
    try {
        val varianDao = DatabaseHelper.getDatabase().barangVarianDao()
        val stockDao = DatabaseHelper.getDatabase().stockDao()
        payload.details.filter { it.varianId != null }.forEach { detail ->
            val varian = varianDao.selectById(detail.varianId!!)
            if (varian != null) {
                // A null qty adds nothing, so the variant is still touched with a new timestamp.
                val newStok = varian.stok + (detail.qty ?: 0.0)
                val nowEpochMs = Clock.System.now().toEpochMilliseconds()
                varianDao.updateStok(varian.id, newStok, nowEpochMs)
            }
        }
        // Runs after every variant update and once per item code, so an item with several variant
        // lines is resynced once from its final variant stock.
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
            // Units already linked to the previous transaction number get a rowVersion strictly
            // above their old one and never below now. Example: old 5, now 1000 gives 1000; old
            // 2000 gives 2001.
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

            var skipped = 0

            // Unit yang tidak disiapkan (barcode sudah dipakai unit aktif) dilewati.
            state.cartUnits.forEach { (_, units) ->
                units.forEach { unit ->
                    val prepared = siapkanUnitUntukDisimpan(unitDao, unit)
                    if (prepared == null) {
                        skipped++
                        return@forEach
                    }
                    // Values already on the unit win; form values only fill nulls. A blank trxId
                    // stores null rather than an empty string.
                    val enriched = prepared.copy(
                        noDo = prepared.noDo ?: noDoFinal,
                        supplierKode = prepared.supplierKode ?: supplierKodeFinal,
                        namaSupplier = prepared.namaSupplier ?: namaSupplierFinal,
                        noTrxBeli = prepared.noTrxBeli ?: trxId.ifBlank { null },
                        isDirty = 0,
                        isDeleted = 0
                    )
                    // Stored with isDirty 0, unlike the re-bumped units above, which are marked
                    // dirty.
                    unitDao.upsert(enriched)
                }
            }

            if (skipped > 0) {
                println("[saveTransaction] $skipped unit dilewati: barcode sudah dipakai unit aktif")
            }
        } catch (e: Exception) {
            println("[saveTransaction] BarangUnit creation failed: ${e.message}")
            AppErrorLog.lapor("UI", "saveTransaction", "[saveTransaction] BarangUnit creation failed: ${e.message}", e::class.simpleName)
        }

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
