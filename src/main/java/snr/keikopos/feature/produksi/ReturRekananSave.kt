/*
 * Records a partner return against a production order. It rereads the order, then writes the
 * return record, the order's new claim total, the stock deduction and a journal entry inside one
 * database transaction. After that it closes the return dialog, clears the selected item, reloads
 * screen data and shows the fee still owed. Any exception is shown as a danger-level error
 * snackbar.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlin.time.Clock
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.ProductionUnitSync
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionReturnEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.util.DateTimeUtils

/**
 * UI state is only changed after the transaction succeeds, so on failure the dialog and selected
 * item stay as they were.
 */
internal suspend fun saveReturRekanan(
    returSpk: ProductionOrderEntity,
    sessionManager: SessionManager,
    hasil: ReturRekananResult,
    loadData: suspend () -> Unit,
    snackbarHostState: SnackbarHostState,
    showReturDialog: MutableState<Boolean>,
    returItem: MutableState<ProductionOrderEntity?>,
    toastLevel: MutableState<ToastLevel>,
) {
    try {
        val db = DatabaseHelper.database
        val now = Clock.System.now().toEpochMilliseconds()
        // Rereading by order number gives the current fee and paid amounts; the passed entity is
        // used only if no row is found.
        val spkNow = db.productionOrderDao().selectByNoSpk(returSpk.noSpk) ?: returSpk

        val lokasi = spkNow.lokasi ?: sessionManager.lokasi
        // The return, claim total, stock and journal are written in one transaction, so a failure
        // in a later step leaves none of them and saving again does not add a second return.
        val (sisaUtang, serapUtang) = db.transaksi {
            // The sequence is the count of existing returns plus one, so two earlier returns give
            // RTN-<noSpk>-3.
            val seq = db.productionReturnDao().selectByNoSpk(spkNow.noSpk).size + 1
            val noRetur = "RTN-${spkNow.noSpk}-$seq"

            // A new random UUID is used for each call, so the upsert always adds a row. A blank
            // date falls back to the first 10 characters of the current date-time string.
            db.productionReturnDao().upsert(
                ProductionReturnEntity(
                    id = UUID.randomUUID().toString(),
                    noRetur = noRetur,
                    noSpk = spkNow.noSpk,
                    tanggal = hasil.tgl.ifBlank { DateTimeUtils.currentDateTimeString.take(10) },
                    rekananId = spkNow.rekananId,
                    kodeProduk = db.productionResultDao().selectByNoSpk(spkNow.noSpk).lastOrNull()?.kodeProduk ?: spkNow.kodeProduk,
                    qty = hasil.qty,
                    satuan = "PCS",
                    hargaKlaim = hasil.nilaiKlaim,
                    hppKain = hasil.hppKainPcs,
                    feeJasa = hasil.feePcs,
                    alasan = hasil.sebab.ifBlank { null },
                    keterangan = hasil.keterangan.ifBlank { null },
                    localAdminId = sessionManager.userId,
                    createdAt = now,
                    isSynced = 0,
                ),
            )

            // This sum is read after the upsert in the same transaction, so it includes this
            // return.
            val totalKlaim = db.productionReturnDao().sumKlaimByNoSpk(spkNow.noSpk)
            db.productionOrderDao().updateKlaimRekanan(spkNow.noSpk, totalKlaim, now)

            ProductionUnitSync.deductStockForMaterial(
                db.productionResultDao().selectByNoSpk(spkNow.noSpk).lastOrNull()?.kodeProduk ?: spkNow.kodeProduk,
                hasil.qty,
                lokasi,
            )

            // Only the part of the claim covered by the remaining unpaid fee is absorbed into the debt
            val klaimSebelumnya = (totalKlaim - hasil.nilaiKlaim).coerceAtLeast(0.0)
            // Example: fee 1,000,000, paid 600,000 and earlier claims 100,000 give sisaUtang
            // 300,000.
            val sisaUtang = (spkNow.feeRekanan - spkNow.jasaDibayar - klaimSebelumnya).coerceAtLeast(0.0)
            // Only the first component of the split is used, as the amount absorbed into the debt.
            val (serapUtang) = bagiKlaimRetur(hasil.nilaiKlaim, sisaUtang)

            ProductionJournalHelper.seedAccounts(db.connectedAccountDao())
            // The journal is dated with the current time, not hasil.tgl. A null user id is passed
            // as an empty string.
            ProductionJournalHelper.createRekananReturnJournal(
                jurnalDao = db.jurnalHeadDao(),
                detailDao = db.jurnalDetailDao(),
                accountDao = db.connectedAccountDao(),
                noRetur = noRetur,
                noSpk = spkNow.noSpk,
                tanggal = now,
                hargaKlaim = hasil.nilaiKlaim,
                utangTersedia = serapUtang,
                userId = sessionManager.userId ?: "",
                keterangan = hasil.sebab.ifBlank { null },
            )
            // Both values leave the transaction for the message below.
            sisaUtang to serapUtang
        }

        showReturDialog.value = false
        returItem.value = null
        loadData()
        toastLevel.value = ToastLevel.Success
        // Example: 300,000 owed minus 250,000 absorbed leaves 50,000. The result never drops below
        // zero.
        val sisaSetelah = (sisaUtang - serapUtang).coerceAtLeast(0.0)
        snackbarHostState.showSnackbar("Retur ${hasil.qty} pcs (${hasil.nilaiKlaim.formatCurrency()}) — sisa jasa ${sisaSetelah.formatCurrency()}")
    } catch (e: Exception) {
        toastLevel.value = ToastLevel.Danger
        snackbarHostState.showSnackbar("Error: ${e.message}")
    }
}
