package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlin.time.Clock
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.ProductionUnitSync
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionResultEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.shared.repository.ProductionOrderRepository
import snr.keikopos.util.DateTimeUtils

/**
 * Finalisasi input "Terima Hasil":
 * hitung HPP tahap (kain tahap + fee rekanan), catat barang jadi ke stok + rekam
 * [ProductionResultEntity], lalu update progres SPK (qtySelesai/fee kumulatif,
 * selesai vs diterima-sebagian) dan buat jurnal titip-terima tahap ini. Kalau
 * tahap ini menutup SPK, roll terkait dihabiskan. State dialog
 * ([showTerimaDialog]/[terimaItem]) di-reset di akhir; hasilnya di-surface lewat
 * snackbar + toast di state yang sama.
 */
internal suspend fun processTerimaSpk(
    terimaSpk: ProductionOrderEntity,
    result: TitipTerimaResult,
    sessionManager: SessionManager,
    spkRepo: ProductionOrderRepository,
    tgl: String,
    loadData: suspend () -> Unit,
    snackbarHostState: SnackbarHostState,
    showTerimaDialog: MutableState<Boolean>,
    terimaItem: MutableState<ProductionOrderEntity?>,
    toastLevel: MutableState<ToastLevel>,
) {
    try {
        val db = DatabaseHelper.getDatabase()
        val unitDao = db.barangUnitDao()

        // Hitung nilai kain dari material SPK (roll aktual / HPP stok); HPP tahap
        // sendiri memakai result.hppKainTahap.
        val mats = db.productionMaterialUseDao().selectByNoSpk(terimaSpk.noSpk)
        // One timestamp is shared by the result record and the journal, so both carry the same
        // creation time.
        val now = Clock.System.now().toEpochMilliseconds()
        // Stock, result, SPK progress and journal are written in one transaction, so a failure in a
        // later step leaves none of them and a retry from the still-open dialog starts clean.
        val (qtySelesaiBaru, hppPerPcs) = db.transaksi {
            var hppKainTotal = 0.0
            for (m in mats) {
                val unitId = m.unitId
                if (unitId != null) {
                    val u = unitDao.selectById(unitId)
                    val panjang = if (m.qtyDikirim > 0.0) m.qtyDikirim else (u?.stok ?: m.qty)
                    hppKainTotal += panjang * (u?.hpp ?: 0.0)
                } else {
                    // Tanpa unit roll: hargai dari HPP stok bahan.
                    val sh = db.stockDao().selectByKode(m.kodeBahan).firstOrNull()
                    hppKainTotal += m.qty * (sh?.hpp ?: 0.0)
                    // Bahan belum dikirim dan SPK belum punya hasil: potong stok bahan di sini.
                    if (m.qtyDikirim <= 0.0 && terimaSpk.qtySelesai <= 0.0) {
                        ProductionUnitSync.deductStockForMaterial(m.kodeBahan, m.qty, m.kodeLokasi)
                    }
                }
            }
            // Stage cost uses only this stage's fabric value and partner fee; feeJasa, feeKirim and
            // feeAdmin are not included.
            val hppTotal = result.hppKainTahap + result.feeRekanan
            // For example, hppKainTahap 200,000 plus feeRekanan 100,000 over qty 50 gives 6,000 per
            // pcs. A qty of 0 yields 0 instead of dividing by zero.
            val hppPerPcs = if (result.qty > 0) hppTotal / result.qty else 0.0

            // 1. Catat barang jadi ke stok dengan HPP per pcs.
            val loc = terimaSpk.lokasi ?: sessionManager.getLokasi()
            ProductionJournalHelper.addFinishedGoods(
                db.stockDao(), result.kodeProduk, loc, result.qty, hppPerPcs
            )

            // 2. Rekam hasil tahap ini.
            db.productionResultDao().upsert(
                ProductionResultEntity(
                    id = UUID.randomUUID().toString(),
                    noSpk = terimaSpk.noSpk,
                    kodeProduk = result.kodeProduk,
                    qty = result.qty,
                    qtyGagal = result.qtyGagal,
                    lokasi = loc,
                    tanggalProduksi = DateTimeUtils.getCurrentDateTimeString().take(10),
                    operatorId = sessionManager.getUserId(),
                    hargaKesepakatan = result.hargaKesepakatan,
                    hppFinal = hppPerPcs,
                    nilaiSerahTahap = result.nilaiSerahTahap,
                    feeKainRekanan = result.hppKainTahap,
                    feeRekanan = result.feeRekanan,
                    createdAt = now,
                )
            )

            // 3. Update progres SPK — qtySelesai/fee kumulatif.
            // IN_PROGRESS = diterima sebagian (masih menunggu tahap lanjut); COMPLETED =
            // SPK ditutup.
            val qtySelesaiBaru = terimaSpk.qtySelesai + result.qty
            // Any stage that does not close the SPK leaves it IN_PROGRESS, even if qtySelesai already
            // reaches the ordered quantity.
            val status = if (result.tutupSpk) "COMPLETED" else "IN_PROGRESS"
            spkRepo.save(
                terimaSpk.copy(
                    qtySelesai = qtySelesaiBaru,
                    status = status,
                    tglSelesai = if (result.tutupSpk) tgl.ifBlank { null } else terimaSpk.tglSelesai,
                    feeRekanan = terimaSpk.feeRekanan + result.feeRekanan,
                    feeJasa = terimaSpk.feeJasa + result.feeJasa,
                    feeKirim = terimaSpk.feeKirim + result.feeKirim,
                    feeAdmin = terimaSpk.feeAdmin + result.feeAdmin,
                    qtyGagal = terimaSpk.qtyGagal + result.qtyGagal,
                    hppBahan = terimaSpk.hppBahan + result.hppKainTahap,
                    tglTerima = tgl.ifBlank { terimaSpk.tglTerima },
                )
            )

            // 4. Jurnal titip-terima tahap ini. DP dikompensasi maksimal sebesar fee
            //    rekanan SPK sebelum tahap ini (terimaSpk.feeRekanan); sisanya ikut
            //    diteruskan ke jurnal.
            val pays = db.productionPaymentDao().selectByNoSpk(terimaSpk.noSpk)
            // Only payments of type "DP" count toward the down payment; other payment types are
            // ignored here.
            val totalDp = pays.filter { it.jenis == "DP" }.sumOf { it.jumlah }
            // Caps the compensated DP at the partner fee already booked before this stage. For
            // example, a DP of 500,000 with a prior feeRekanan of 300,000 compensates 300,000 and
            // passes 200,000 on. On the first stage the prior fee is 0, so the whole DP is passed on.
            val dpSudahDikompensasi = totalDp.coerceAtMost(terimaSpk.feeRekanan)
            // Accounts are seeded before the journal is created so its account lookups can resolve.
            ProductionJournalHelper.seedAccounts(db.connectedAccountDao())
            ProductionJournalHelper.createTitipReceiveJournal(
                db.jurnalHeadDao(), db.jurnalDetailDao(), db.connectedAccountDao(),
                noSpk = terimaSpk.noSpk,
                now = now,
                nilaiKainRekanan = result.hppKainTahap,
                nilaiJasaRekanan = result.feeRekanan,
                qtyDiterima = result.qty,
                operatorId = sessionManager.getUserId() ?: "",
                dpBelumDikompensasi = (totalDp - dpSudahDikompensasi).coerceAtLeast(0.0),
                tahapInfo = "tahap ${result.tahap}${if (result.tutupSpk) ", penutup" else ""}",
            )
            qtySelesaiBaru to hppPerPcs
        }
        // 4b. Saat SPK ditutup, habiskan roll yang dipakai; gagal cukup dicatat di log.
        if (result.tutupSpk) {
            // Every material row that has a roll unit is consumed, including rolls counted in
            // earlier stages.
            for (unitId in mats.mapNotNull { it.unitId }) {
                try {
                    ProductionUnitSync.consumeUnit(unitId)
                } catch (e: Exception) {
                    // A failed roll consumption must not undo the stock, result, SPK and journal
                    // writes already made above.
                    println("[SPK] habiskan roll saat penutup: ${e.message}")
                }
            }
        }

        // Dialog state is reset only on success; after an error the dialog stays open with its
        // item.
        showTerimaDialog.value = false
        terimaItem.value = null
        // Data is reloaded before the snackbar, because showSnackbar suspends until the message is
        // dismissed.
        loadData()
        toastLevel.value = ToastLevel.Success
        snackbarHostState.showSnackbar(
            if (result.tutupSpk) "Tahap ${result.tahap} diterima ($qtySelesaiBaru pcs) — SPK ditutup, HPP/pcs ${hppPerPcs.formatCurrency()}"
            else "Tahap ${result.tahap} diterima — total $qtySelesaiBaru pcs, HPP/pcs ${hppPerPcs.formatCurrency()}"
        )
    } catch (e: Exception) {
        // Any failure in the steps above lands here; a failure inside the transaction has rolled
        // back its stock, result, SPK and journal writes.
        toastLevel.value = ToastLevel.Danger
        snackbarHostState.showSnackbar("Error: ${e.message}")
    }
}
