/*
 * Closes a production order and settles its leftovers. It rereads the order, computes the leftover
 * fabric cost and leftover handover value with hitungSisaTutupSpk, then posts a closing journal
 * and shifts their difference into finished-goods stock cost. Next it lowers the fees by the
 * handover value, saves the order as COMPLETED, and consumes each material unit recorded for the
 * order. Finally it closes the dialog, reloads the screen data and shows a snackbar. Any exception
 * in these steps ends in a Danger snackbar carrying the exception message.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlin.time.Clock
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.ProductionUnitSync
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.shared.repository.ProductionOrderRepository
import snr.keikopos.util.DateTimeUtils

internal class SpkTutupAction(
    private val tSpk: ProductionOrderEntity,
    private val sessionManager: SessionManager,
    private val spkRepo: ProductionOrderRepository,
    private val loadData: suspend () -> Unit,
    private val snackbarHostState: SnackbarHostState,
    private val showTutupDialog: MutableState<Boolean>,
    private val tutupItem: MutableState<ProductionOrderEntity?>,
    private val toastLevel: MutableState<ToastLevel>,
) {
    suspend operator fun invoke() {
                                try {
                                    val db = DatabaseHelper.database
                                    val nowMs = Clock.System.now().toEpochMilliseconds()
                                    // Reads the current row so the leftover and fee maths use
                                    // saved values, falling back to the passed entity when no row
                                    // matches.
                                    val spkNow = db.productionOrderDao().selectByNoSpk(tSpk.noSpk) ?: tSpk
                                    // Hitung sisa; nilai serah sisa dikoreksi ke fee secara berurutan
                                    // (jasa, kirim, admin), sisa HPP kain ditambahkan ke hpp_bahan.
                                    val s = hitungSisaTutupSpk(spkNow)
                                    val hppSisa = s.sisaHppKain; val nilaiSisa = s.sisaNilaiSerah
                                    // The order's own location wins, and the session location is
                                    // used only when the order has none.
                                    val lokasi = spkNow.lokasi ?: sessionManager.lokasi
                                    // Jurnal penutupan SPK titip.
                                    ProductionJournalHelper.seedAccounts(db.connectedAccountDao())
                                    ProductionJournalHelper.createTitipCloseJournal(
                                        db.jurnalHeadDao(), db.jurnalDetailDao(), db.connectedAccountDao(),
                                        spkNow.noSpk, nowMs, hppSisa, nilaiSisa, sessionManager.userId ?: ""
                                    )
                                    // Sesuaikan biaya stok barang jadi dari kode produk hasil terakhir.
                                    val kodeProdukTutup = db.productionResultDao()
                                        .selectByNoSpk(spkNow.noSpk).lastOrNull()?.kodeProduk
                                        ?: spkNow.kodeProduk
                                    // The stock cost moves by cost minus value, so a fabric cost
                                    // of 50,000 with a handover value of 30,000 adds 20,000.
                                    ProductionJournalHelper.adjustStockCost(
                                        db.stockDao(), kodeProdukTutup, lokasi, hppSisa - nilaiSisa)
                                    // Fees are reduced in the order jasa, kirim, admin. For
                                    // example, a value of 70 against fees of 50, 30 and 10 leaves
                                    // fees of 0, 10 and 10.
                                    var sisaKoreksi = nilaiSisa
                                    var fJasa = spkNow.feeJasa; var fKirim = spkNow.feeKirim; var fAdmin = spkNow.feeAdmin
                                    val kJasa = minOf(sisaKoreksi, fJasa); fJasa -= kJasa; sisaKoreksi -= kJasa
                                    val kKirim = minOf(sisaKoreksi, fKirim); fKirim -= kKirim; sisaKoreksi -= kKirim
                                    // Any value above the sum of all three fees is dropped,
                                    // because the remainder is not carried past admin.
                                    val kAdmin = minOf(sisaKoreksi, fAdmin); fAdmin -= kAdmin
                                    // The completion date is the first ten characters of the
                                    // current date-time string.
                                    spkRepo.save(spkNow.copy(
                                        status = "COMPLETED", tglSelesai = DateTimeUtils.getCurrentDateTimeString().take(10),
                                        hppBahan = spkNow.hppBahan + hppSisa,  // sisa tutup dibebankan
                                        totalFee = fJasa + fKirim + fAdmin,
                                        feeJasa = fJasa, feeKirim = fKirim, feeAdmin = fAdmin
                                    ))
                                    // Habiskan roll yang sudah dipakai (MPU).
                                    val unitIds = db.productionMaterialUseDao()
                                        .selectByNoSpk(spkNow.noSpk).mapNotNull { it.unitId }
                                    // Each unit is consumed on its own, so one failure is only
                                    // printed and does not stop the rest or the close.
                                    unitIds.forEach { uid ->
                                        try { ProductionUnitSync.consumeUnit(uid) } catch (e: Exception) { println("[SPK] habiskan roll saat tutup: ${e.message}") }
                                    }
                                    // Clears the dialog state and reloads before the snackbar is
                                    // shown, so the list already shows the closed order.
                                    showTutupDialog.value = false; tutupItem.value = null; loadData()
                                    toastLevel.value = ToastLevel.Success
                                    snackbarHostState.showSnackbar("SPK ditutup — sisa kain ${formatCurrency(hppSisa)} dibebankan ke HPP barang jadi")
                                } catch (e: Exception) { toastLevel.value = ToastLevel.Danger; snackbarHostState.showSnackbar("Error: ${e.message}") }
                            }
}
