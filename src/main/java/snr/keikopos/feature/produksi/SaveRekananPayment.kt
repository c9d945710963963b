/*
 * Records a payment to a partner (rekanan) against a production order and posts a matching
 * journal. A new payment row is written first, then all payments for the order are summed and that
 * total is stored on the order. Next, one of two journal helpers is chosen by payment type. After
 * that, the dialog closes, data reloads and a snackbar reports the result. The dialog closes only
 * after every database step finishes without an exception, so on failure it stays open with its
 * item.
 */
package snr.keikopos.feature.produksi

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlin.time.Clock
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionPaymentEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.util.DateTimeUtils

internal suspend fun saveRekananPayment(
    hasil: BayarRekananResult,
    bayarSpk: ProductionOrderEntity,
    sessionManager: SessionManager,
    loadData: suspend () -> Unit,
    snackbarHostState: SnackbarHostState,
    showBayarDialog: MutableState<Boolean>,
    bayarItem: MutableState<ProductionOrderEntity?>,
    toastLevel: MutableState<ToastLevel>
) {
    try {
        val db    = DatabaseHelper.database
        // This one timestamp is used for the payment's creation time, the order's update and the
        // journal date.
        val now   = Clock.System.now().toEpochMilliseconds()
        val nilai = hasil.jumlah

        // Each call makes a fresh random id, so every save adds a new row. A blank date falls back
        // to the first 10 characters of the current date-time string. Account codes with the
        // checked prefix are tagged KAS and all others BANK. A blank reference or note is stored
        // as null.
        db.productionPaymentDao().upsert(
            ProductionPaymentEntity(
                id            = UUID.randomUUID().toString(),
                noSpk         = bayarSpk.noSpk,
                tanggal       = hasil.tgl.ifBlank { DateTimeUtils.getCurrentDateTimeString().take(10) },
                jumlah        = nilai,
                pph23         = hasil.pph23,
                pphRate       = hasil.pphRate,
                jenisPayment  = hasil.jenis,
                metodeBayar   = hasil.kodeAkun,
                akunKas       = if (hasil.kodeAkun.startsWith("111101")) "KAS" else "BANK",
                noReferensi   = hasil.noRef.ifBlank { null },
                keterangan    = hasil.keterangan.ifBlank { null },
                createdBy     = sessionManager.getUserId(),
                createdAt     = now
            )
        )

        // The sum is read after the insert, so it includes this payment. The order's paid amount
        // is replaced with this total, not incremented.
        val sudahDibayar = db.productionPaymentDao().sumByNoSpk(bayarSpk.noSpk)
        db.productionOrderDao().updateJasaDibayar(bayarSpk.noSpk, sudahDibayar, now)

        // DP payments get their own journal; other payments settle the remaining AP.
        if (hasil.jenis == "DP") {
            ProductionJournalHelper.createRekananDpJournal(
                jurnalHeadDao       = db.jurnalHeadDao(),
                jurnalDetailDao     = db.jurnalDetailDao(),
                connectedAccountDao = db.connectedAccountDao(),
                noSpk               = bayarSpk.noSpk,
                txDate              = now,
                jumlah              = nilai,
                kodeAkun            = hasil.kodeAkun,
                noReferensi         = hasil.noRef.ifBlank { null },
                createdBy           = sessionManager.getUserId() ?: ""
            )
        } else {
            // The remaining payable is the fee minus the amount paid and the claim, floored at
            // zero. For example, 1,000,000 − 600,000 − 100,000 gives 300,000, while an overpayment
            // gives 0.
            val sisa = (bayarSpk.feeRekanan - sudahDibayar - bayarSpk.klaimRekanan)
                .coerceAtLeast(0.0)
            ProductionJournalHelper.createRekananPaymentJournal(
                jurnalHeadDao       = db.jurnalHeadDao(),
                jurnalDetailDao     = db.jurnalDetailDao(),
                connectedAccountDao = db.connectedAccountDao(),
                noSpk               = bayarSpk.noSpk,
                txDate              = now,
                jumlah              = nilai,
                kodeAkun            = hasil.kodeAkun,  // Kas/Bank
                noReferensi         = hasil.noRef.ifBlank { null },
                sisaAp              = sisa,
                createdBy           = sessionManager.getUserId() ?: "",
                pph23               = hasil.pph23
            )
        }

        showBayarDialog.value = false
        bayarItem.value       = null
        loadData()

        toastLevel.value = ToastLevel.Success
        // This uses the same formula as the settlement branch and is needed here because that
        // value is scoped to its block.
        val sisa = (bayarSpk.feeRekanan - sudahDibayar - bayarSpk.klaimRekanan).coerceAtLeast(0.0)
        val pphNote = if (hasil.pph23 > 0) " (potong PPh ${formatCurrency(hasil.pph23)})" else ""
        val msg = when {
            hasil.jenis == "DP" ->
                "Bayar Rekanan ${formatCurrency(nilai)} dicatat sebagai pembayaran awal — " +
                    "mengurangi utang jasa saat Terima Hasil"
            // With the floor at zero, this case only means the balance is fully paid. The PPh note
            // is added only when pph23 is positive.
            sisa <= 0 -> "Jasa rekanan LUNAS (${formatCurrency(nilai)})$pphNote"
            else      -> "Dibayar ${formatCurrency(nilai)} — sisa ${formatCurrency(sisa)}$pphNote"
        }
        snackbarHostState.showSnackbar(msg)
    } catch (e: Exception) {
        // No reload happens here, and the dialog state is left as it was.
        toastLevel.value = ToastLevel.Danger
        snackbarHostState.showSnackbar("Error: ${e.message}")
    }
}
