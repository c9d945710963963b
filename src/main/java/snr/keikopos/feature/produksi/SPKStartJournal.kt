/*
 * Posts the accounting journals for a production order that has just started, and is meant to run
 * after the order is already saved. TITIP orders are skipped. Otherwise the start cost is computed
 * from stock, bill-of-materials, material-use and plan data, and the order's own production cost
 * is added to it. Accounts are then seeded, the start journal is written, and a separate overhead
 * journal follows only when overhead cost rows exist for the SPK. Any exception is caught and
 * printed, so the caller never sees a failure.
 */
package snr.keikopos.feature.produksi

import kotlin.time.Clock
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ProductionOrderEntity

/**
 * Helpers suspend untuk operasi jurnal/DB yang dibutuhkan start production.
 */
suspend fun postStartJournal(
    saved: ProductionOrderEntity,
    savedLokasi: String,
    savedNoSpk: String,
    sessionManager: SessionManager)
{
        // Buat jurnal akuntansi otomatis saat MULAI
        try {
            val db = DatabaseHelper.getDatabase()
            // SPK TITIP tidak diposting jurnal di sini
            if (saved.tipeProduksi == "TITIP") {
                return
            }
            val stockDao = db.stockDao()
            val billOfMaterialsDao = db.billOfMaterialsDao()
            val productionMaterialUseDao = db.productionMaterialUseDao()
            val productionPlanDao = db.productionPlanDao()
            val userId = sessionManager.getUserId() ?: ""
            val totalBiaya =
                ProductionJournalHelper.calculateStartHpp(
                    stockDao,
                    billOfMaterialsDao,
                    productionMaterialUseDao,
                    productionPlanDao,
                    savedLokasi,
                    savedNoSpk,
                    userId,
                )
            // Example: a start HPP of 500000 plus biayaProduksi of 75000 gives a start journal
            // amount of 575000.
            val totalBiayaWithOverhead = totalBiaya + saved.biayaProduksi
            // seedAccounts runs on every start, before both journal calls that take the
            // connected-account DAO.
            ProductionJournalHelper.seedAccounts(db.connectedAccountDao())
            ProductionJournalHelper.createStartJournal(
                db.jurnalHeadDao(),
                db.jurnalDetailDao(),
                db.connectedAccountDao(),
                savedNoSpk,
                Clock.System.now().toEpochMilliseconds(),
                totalBiayaWithOverhead,
                sessionManager.getUserId() ?: "",
            )
            // Auto-jurnal overhead
            val ovhItems = db.productionOverheadCostDao().selectByNoSpk(savedNoSpk)
            // When no overhead rows exist for this SPK, no overhead journal is written.
            if (ovhItems.isNotEmpty()) {
                ProductionJournalHelper.createOverheadJournal(
                    db.jurnalHeadDao(),
                    db.jurnalDetailDao(),
                    db.connectedAccountDao(),
                    savedNoSpk,
                    Clock.System.now().toEpochMilliseconds(),
                    ovhItems,
                    sessionManager.getUserId() ?: "",
                )
            }
        } catch (e: Exception) {
            // Failures are only printed, and any journal already written before the exception
            // stays as it is.
            println("[SPK] Mulai error: ${e.message}")
        }
}
