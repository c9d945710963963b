/*
 * Compose screen for recording customer payments against unpaid sales notes through
 * `PiutangRepository`. Choosing a customer loads that customer's unpaid notes, and choosing a note
 * prefills the amount with its remaining balance. Saving builds a `PembayaranPiutangEntity` and
 * passes it to `repo.bayar`. The history list below offers deletion behind a confirmation dialog.
 * The `muat` counter is bumped after a save or a delete, and that re-runs the remembered queries
 * that use it as a key.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.PembayaranPiutangEntity
import snr.keikopos.feature.akuntansi.BarisDaftar
import snr.keikopos.feature.akuntansi.IsianAngka
import snr.keikopos.feature.akuntansi.KonfirmasiHapus
import snr.keikopos.feature.akuntansi.LayarAkuntansi
import snr.keikopos.feature.akuntansi.PilihAkun
import snr.keikopos.feature.akuntansi.hariIni
import snr.keikopos.feature.akuntansi.rememberPesanLayar
import snr.keikopos.feature.akuntansi.tanggalJam
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.global.CommonEmptyStateCard
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.formatCurrency
import snr.keikopos.shared.repository.PiutangRepository
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

/** Penerimaan piutang customer per nota penjualan; bayar mengurangi sisa nota dan saldo piutang customer. */
@Composable
fun PenerimaanPiutangScreen(onBack: () -> Unit = { DocTabs.closeActive() }) {
    val pesan = rememberPesanLayar()
    val sesi = LocalSessionManager.current
    val db = DatabaseHelper.database
    // Remembering the repository keeps one instance for the life of this composition.
    val repo = remember { PiutangRepository() }
    var tanggal by remember { mutableStateOf(hariIni()) }
    var customer by remember { mutableStateOf("") }
    var faktur by remember { mutableStateOf("") }
    var bank by remember { mutableStateOf("") }
    var bayar by remember { mutableStateOf(0.0) }
    // `muat` is only a reload key; incrementing it invalidates `fakturList` and `daftar`.
    var muat by remember { mutableIntStateOf(0) }
    // This holds the payment awaiting delete confirmation; null means no confirmation is pending.
    var hapus by remember { mutableStateOf<PembayaranPiutangEntity?>(null) }
    // The customer and account lists are read once on first composition and are not refreshed by
    // `muat`.
    val customerList = remember { db.customerDao().selectAllList() }
    val akunList = remember { db.akunDao().selectAllList() }
    // The unpaid notes are re-read when the customer or `muat` changes; a blank customer gives an
    // empty list without querying. The query runs during composition.
    val fakturList = remember(customer, muat) { if (customer.isBlank()) emptyList() else repo.getUnpaidInvoices(customer) }
    // The payment history is re-read only when `muat` changes.
    val daftar = remember(muat) { repo.getPembayaran() }

    LayarAkuntansi("Penerimaan Piutang", onBack, pesan) {
        CommonSurfaceCard {
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                CustomDateInput(tanggal, { tanggal = it }, "Tanggal", Modifier.weight(1f))
                // The option shows "kode - nama" but stores only the code. Changing the customer
                // clears the chosen note, because that note belongs to the previous customer.
                CustomExposedDropdown(customer, "Customer", customerList.map { "${it.kode} - ${it.nama.orEmpty()}" },
                    { customer = it; faktur = "" }, Modifier.weight(2f), optionValues = customerList.map { it.kode })
                // Picking a note sets `bayar` to its remaining balance (0 when null), which the
                // user can still edit.
                CustomExposedDropdown(faktur, "Nota", fakturList.map { "${it.noTrx} (sisa ${formatCurrency(it.sisa ?: 0.0)})" },
                    { f -> faktur = f; bayar = fakturList.firstOrNull { it.noTrx == f }?.sisa ?: 0.0 }, Modifier.weight(2f),
                    optionValues = fakturList.map { it.noTrx.orEmpty() })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                // A blank account means cash and is saved as null.
                PilihAkun("Terima lewat bank (kosong = kas)", bank, akunList, { bank = it }, Modifier.weight(2f))
                IsianAngka("Bayar", bayar, { bayar = it }, Modifier.weight(1f))
                CustomButton("SIMPAN", onClick = {
                    val ok = pesan.coba("Penerimaan tersimpan") {
                        // This throws before anything is saved when no note is chosen; the form is
                        // cleared only when `coba` reports success.
                        check(faktur.isNotBlank()) { "Nota harus dipilih" }
                        // A new transaction number is generated on each save, and the customer
                        // name is looked up in the loaded list, null when not found.
                        repo.bayar(PembayaranPiutangEntity(
                            noTrx = IdGenerator.generateTrxNo(TransactionType.PENERIMAAN_PIUTANG), tanggal = tanggalJam(tanggal),
                            customer = customer, namaCustomer = customerList.firstOrNull { it.kode == customer }?.nama, noNota = faktur,
                            bayar = bayar, bank = bank.ifBlank { null }, userId = sesi.userId,
                        ))
                    }
                    if (ok) { faktur = ""; bayar = 0.0; muat++ }
                })
            }
        }
        Text("Riwayat penerimaan", style = MaterialTheme.typography.titleSmall)
        // When the history is empty the card is shown and the loop below draws nothing.
        if (daftar.isEmpty()) CommonEmptyStateCard("Belum ada penerimaan piutang")
        // The date is cut to its first 10 characters, and the customer code is shown when the name
        // is missing.
        daftar.forEach { p ->
            BarisDaftar(listOf(p.noTrx, p.tanggal.take(10), p.namaCustomer ?: p.customer, p.noNota, formatCurrency(p.bayar)), onHapus = { hapus = p })
        }
    }
    // After the confirm action, `hapus` is cleared and `muat` is bumped whether or not the
    // deletion succeeded, so the lists are always re-read.
    KonfirmasiHapus(hapus?.noTrx, onYa = {
        hapus?.let { p -> pesan.coba("Penerimaan ${p.noTrx} dibatalkan") { repo.hapus(p) } }
        hapus = null; muat++
    }, onBatal = { hapus = null })
}
