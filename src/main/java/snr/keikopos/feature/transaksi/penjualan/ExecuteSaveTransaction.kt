/*
 * Saves a point-of-sale sale in one of two ways: as a pending (parked) transaction, or as a final
 * sale. A final sale must first pass two guards: a SIPNAP prescription form for narcotic or
 * psychotropic cart items, and an open, unlinked sales order. It then takes a snapshot of the
 * customer's loyalty points and saves the header and details. After that it runs follow-up steps:
 * marking the order delivered, recording a giro, reducing variant, unit, item and batch stock,
 * refreshing products, printing, opening the cash drawer, deleting the temp snapshot and writing
 * SIPNAP records. Giro, stock and SIPNAP failures are logged or ignored so the saved sale stands,
 * and the final state shows the change modal or a danger toast.
 */
package snr.keikopos.feature.transaksi.penjualan

import java.util.UUID
import kotlin.jvm.internal.Ref
import kotlin.time.Clock

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.db.entities.BilyetGiroEntity
import snr.keikopos.feature.transaksi.batch.BatchStockSync
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.shared.repository.AppErrorLog
import snr.keikopos.util.DateTimeUtils

/** Body eksekusi simpan transaksi penjualan. */
internal suspend fun executeSaveTransactionBody(
    isPending: Boolean,
    viewModel: PenjualanViewModel,
    head: JualHeadModel,
    details: List<JualDetailModel>,
    isNotUmum: Boolean,
    shouldPrint: Boolean,
    totalNota: Double,
    cashTotalInput: Double,
    cardTotalInput: Double,
    pointsEarned: Ref.DoubleRef,
    pointTotalInput: Double,
    tunaiDB: Double
) {
    // Any exception not caught by an inner try ends here as a Danger toast with isLoading cleared.
    // This includes exceptions from unwrapped steps after saveTransaction, where the sale is
    // already stored.
    try {
        // ═══════════════════════════════════════════════════════════════
        //  GUARD: Resep Wajib Form SIPNAP (Narkotika/Psikotropika)
        // ═══════════════════════════════════════════════════════════════
        if (!isPending && viewModel.state.cartItems.isNotEmpty()) {
            val farmasiDao = DatabaseHelper.database.barangFarmasiDao()
            // Runs one farmasi lookup per cart item. A line without kodeBarang counts as not
            // narcotic.
            val hasNarcotic = viewModel.state.cartItems.any { item ->
                val kode = item.kodeBarang ?: return@any false
                val f = farmasiDao.selectByBarang(kode)
                // When no farmasi row exists, f?.kategoriObat is null, which is not in the set, so
                // the item does not trigger the guard.
                f?.kategoriObat in setOf("NARKOTIKA", "PSIKOTROPIKA")
            }
            // Returns before anything is saved. The user is prompted for the form and shouldPrint
            // is passed along to that prompt.
            if (hasNarcotic && !viewModel.hasCompleteSipnapForm()) {
                // UI callbacks are switched to the Main dispatcher, while the database work above
                // stays on the caller's context.
                withContext(Dispatchers.Main) {
                    viewModel.promptSipnapForm(shouldPrint)
                }
                return
            }
        }

        // The pending path skips the order, giro, stock, print, drawer and SIPNAP steps. It also
        // returns before the final state update, leaving state changes to onPendingSaved.
        if (isPending) {
            viewModel.jualRepository.savePendingTransaction(head, details)
            viewModel.deleteTempSnapshot()
            withContext(Dispatchers.Main) {
                viewModel.onPendingSaved()
            }
            return
        } else {
            // ═══════════════════════════════════════════════════════════════
            //  GUARD: tautan Sales Order.
            //  SO yang sudah terkirim (noTrx terisi) tidak boleh ditautkan ulang.
            //  Dicek sebelum `saveTransaction`.
            // ═══════════════════════════════════════════════════════════════
            val srcOrder = viewModel.state.sourceNoOrder
            // Only a new invoice (editNoTrx null) that came from an order is checked. Edits skip
            // both this guard and the delivered hook below.
            if (srcOrder != null && viewModel.state.editNoTrx == null) {
                val orderRepo = viewModel.getOrderRepository()
                val active = orderRepo.getByNoOrder(srcOrder)
                // Linking is allowed only when the order exists, has status "OPEN" and has no
                // noTrx. For example, an OPEN order whose noTrx is already filled is rejected as
                // "sudah terkirim".
                if (!(active != null && active.status == "OPEN" && active.noTrx == null)) {
                    withContext(Dispatchers.Main) {
                        val reason = if (active == null) "tidak ditemukan" else "sudah terkirim"
                        viewModel.markSalesOrderLinked("SO $srcOrder $reason — tidak bisa ditautkan ke faktur baru", isError = true)
                    }
                    return
                }
            }

            // ═══ POIN LOYALITAS: snapshot saldo poin pelanggan SEBELUM `saveTransaction` ═══
            // Gagal membaca pelanggan → 0.
            val pointSebelumNota = if (isNotUmum) {
                // Both a null customer and a failed read give 0.0. This value reaches the receipt
                // only as oldPoint for non-umum customers.
                try {
                    viewModel.customerRepository.getCustomerByKode(viewModel.state.customerKode)?.point ?: 0.0
                } catch (e: Exception) {
                    0.0
                }
            } else {
                0.0
            }

            // From here on the sale is persisted. The inner try blocks below keep their failures
            // from turning it into a failure toast.
            viewModel.jualRepository.saveTransaction(head, details)

            // ═══════════════════════════════════════════════════════════════
            //  HOOK: tautan Sales Order — tandai TERKIRIM.
            // ═══════════════════════════════════════════════════════════════
            if (srcOrder != null && viewModel.state.editNoTrx == null) {
                // The date passed is the first ten characters of head.tanggal, or null when
                // tanggal is null.
                val marked = viewModel.markOrderDelivered(
                    srcOrder, head.noTrx, head.tanggal?.take(10)
                )
                // A false result is only printed. The invoice stays saved without the link.
                if (!marked) {
                    println("[SalesOrder] SO $srcOrder sudah terkirim — tautan faktur ${head.noTrx} diabaikan")
                }
                // Upload SO terbaru segera.
                viewModel.pushOrderQuickly()
            }

            // Handle Bilyet Giro creation if payment method is BG
            val bgNoBG = head.noBG
            // A giro row is created only when the payment method is exactly "bg" and a giro number
            // is present. Missing issue and due dates fall back to the current date-time string.
            if (head.metodeBayar == "bg" && bgNoBG != null) {
                try {
                    val bgDao = DatabaseHelper.database.bilyetGiroDao()
                    // The nominal comes from state.totalBayar rather than the totalNota parameter.
                    // Each save generates a fresh random id, so the upsert adds a new row.
                    val bgEntity = BilyetGiroEntity(
                        id = UUID.randomUUID().toString(),
                        noBG = bgNoBG,
                        tglBG = head.tglBG ?: DateTimeUtils.getCurrentDateTimeString(),
                        jatuhTempo = head.jatuhTempoBG ?: DateTimeUtils.getCurrentDateTimeString(),
                        nominal = viewModel.state.totalBayar,
                        bank = head.bankBG ?: "",
                        status = "BEREDAR",
                        tipeTransaksi = "MASUK",
                        kaitanTipe = "PENJUALAN",
                        kaitanNoRef = head.noTrx,
                        userInput = viewModel.sessionManager.userId,
                        createdAt = System.currentTimeMillis(),
                        isSynced = 0,
                        isDeleted = 0,
                        updatedAt = null,
                        syncedAt = null
                    )
                    bgDao.upsert(bgEntity)
                } catch (e: Exception) {
                    println("Error creating BilyetGiro: ${e.message}")
                    // The failure is reported to the error log and the sale continues without a
                    // giro record.
                    AppErrorLog.lapor("UI", "executeSaveTransaction", "Error creating BilyetGiro: ${e.message}", e::class.simpleName)
                }
            }

            // ─── Update stok varian/unit setelah penjualan ───
            try {
                val varianDao = DatabaseHelper.database.barangVarianDao()
                val stockDao = DatabaseHelper.database.stockDao()
                val unitDao = DatabaseHelper.database.barangUnitDao()
                // One timestamp is shared by every variant and unit update in this save.
                val now = Clock.System.now().toEpochMilliseconds()

                // --- Sync per-VARIAN stok + per-UNIT jika varianId tersedia ---
                for (item in details.filter { it.varianId != null }) {
                    // An item whose variant no longer exists is skipped entirely, including its
                    // unit update.
                    val varian = varianDao.selectById(item.varianId!!) ?: continue
                    // Stock is clamped at zero. For example, stok 3 minus qty 5 gives 0, and a
                    // null qty subtracts 0.
                    val newStok = (varian.stok - (item.qty ?: 0.0)).coerceAtLeast(0.0)
                    varianDao.updateStok(varian.id, newStok, now)
                    try {
                        val uid = item.unitId
                        if (uid != null) {
                            val unit = unitDao.selectById(uid)
                            if (unit != null) {
                                val unitNewStok = (unit.stok - (item.qty ?: 0.0)).coerceAtLeast(0.0)
                                unitDao.updateStok(uid, unitNewStok, now)
                            }
                            // The status is set to TERJUAL even when selectById found no unit, so
                            // only the stock update depends on the lookup.
                            unitDao.updateStatus(uid, "TERJUAL")
                        } else {
                            // Tanpa unitId: cari unit lewat barcode varian.
                            val barcode = varianDao.selectById(item.varianId!!)?.barcode
                            if (barcode != null) {
                                val unit = unitDao.selectByBarcode(barcode)
                                if (unit != null) {
                                    val unitNewStok = (unit.stok - (item.qty ?: 0.0)).coerceAtLeast(0.0)
                                    unitDao.updateStok(unit.id, unitNewStok, now)
                                    unitDao.updateStatus(unit.id, "TERJUAL")
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Gagal update unit diabaikan; lanjut ke item berikutnya.
                    }
                }

                // --- Sync per-UNIT stok jika tidak ada varianId ---
                for (item in details.filter { it.varianId == null }) {
                    // Each line has its own try, so one failing unit does not stop the remaining
                    // lines.
                    try {
                        val uid = item.unitId
                        // When both unitId and kodeBarang are null, the continue in the else
                        // branch skips the line.
                        val unit = if (uid != null) {
                            unitDao.selectById(uid)
                        } else {
                            // Tanpa unitId: ambil unit TERSEDIA pertama untuk kode barang ini.
                            val kode = item.kodeBarang ?: continue
                            // Takes the first TERSEDIA unit in the order the DAO returns them,
                            // then marks it TERJUAL.
                            unitDao.selectByBarangAndStatus(kode, "TERSEDIA").firstOrNull()
                        }
                        if (unit != null) {
                            val newStok = (unit.stok - (item.qty ?: 0.0)).coerceAtLeast(0.0)
                            unitDao.updateStok(unit.id, newStok, now)
                            unitDao.updateStatus(unit.id, "TERJUAL")
                        }
                    } catch (e: Exception) {
                        // Gagal update unit diabaikan; lanjut ke item berikutnya.
                    }
                }

                // ─── Sync per-BARANG stok setelah semua varian/unit diupdate ───
                val affectedKodeBarang = details.filter { it.kodeBarang != null }.map { it.kodeBarang!! }.distinct()
                for (kode in affectedKodeBarang) {
                    syncStockFromVariants(kode, stockDao)
                }

                // ─── Lacak stok per-BATCH ───
                for (item in details) {
                    // Every detail line with a code is recorded per batch, including variant
                    // lines. The location defaults to "TK" and a null qty counts as 0.
                    val kode = item.kodeBarang ?: continue
                    BatchStockSync.onPenjualan(kode, item.noBatch, item.lokasi ?: "TK", item.qty ?: 0.0)
                }
            } catch (e: Exception) {
                // Gagal update stok tidak membatalkan transaksi yang sudah tersimpan.
            }

            // Launched on the view model's scope and not awaited, so the product refresh runs
            // alongside the remaining steps.
            viewModel.scope.launch {
                viewModel.refreshProducts()
            }

            // ─── Cetak struk ───
            if (shouldPrint) {
                viewModel.printReceipt(
                    no = head.noTrx, customer = viewModel.state.customerNama, items = details,
                    subtotal = viewModel.state.subtotal, discAkhir = viewModel.state.discAkhirInput.toDoubleLocale(),
                    totalBayar = totalNota, cashBayar = cashTotalInput, cardBayar = cardTotalInput,
                    kembalian = viewModel.state.kembali, kasir = viewModel.sessionManager.userName ?: "",
                    isCetakSuratJalan = false, isUtangPiutang = head.lunas == false,
                    oldPoint = if (isNotUmum) pointSebelumNota else null, newPoint = pointsEarned.element, pointPakai = pointTotalInput
                )
            }

            // ─── Buka laci kas jika dikonfigurasi ───
            PeripheralManager.openCashDrawerIfConfigured(
                nominalUang = tunaiDB,
                session = viewModel.sessionManager
            )

            // ─── Hapus snapshot temp penjualan ───
            viewModel.deleteTempSnapshot()

            // ─── SIPNAP: Write prescription records ───
            try {
                // A failure here is logged and ignored. The sale, stock and receipt are already
                // done.
                viewModel.writeSipnapRecords(head, details)
            } catch (e: Exception) {
                println("Error menulis SIPNAP record: ${e.message}")
                AppErrorLog.lapor("UI", "executeSaveTransaction", "Error menulis SIPNAP record: ${e.message}", e::class.simpleName)
            }
        }

        // The change is read before the state copy so the modal shows this sale's change.
        val lastChangeValue = viewModel.state.kembali
        viewModel.state = viewModel.state.copy(
            isLoading = false,
            showChangeModal = true,
            lastChange = lastChangeValue // kembalian transaksi ini
        )
    } catch (e: Exception) {
        // The message includes the exception text. Work that finished before the exception, such
        // as a saved sale or stock updates, is not rolled back here.
        viewModel.state = viewModel.state.copy(
            isLoading = false,
            toastMessage = "Gagal menyimpan transaksi: ${e.message}",
            toastLevel = ToastLevel.Danger
        )
    }
}
