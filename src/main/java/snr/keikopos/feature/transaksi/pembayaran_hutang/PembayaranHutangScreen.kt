/*
 * Lets the user pay a supplier invoice: pick a supplier, then one of its unpaid invoices, then an
 * amount and optionally a bank account. Saving goes through HutangRepository.bayar and cancelling
 * goes through repo.hapus. The muat counter, bumped after either action, reloads both the invoice
 * choices and the payment history.
 */
package snr.keikopos.feature.transaksi.pembayaran_hutang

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
import snr.keikopos.db.entities.PembayaranHutangEntity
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
import snr.keikopos.shared.repository.HutangRepository
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

/** Pembayaran hutang ke supplier per faktur pembelian; bayar mengurangi sisa faktur dan saldo hutang. */
@Composable
fun PembayaranHutangScreen(onBack: () -> Unit = { DocTabs.closeActive() }) {
    val pesan = rememberPesanLayar()
    val sesi = LocalSessionManager.current
    val db = DatabaseHelper.database
    // Remembered, so the same repository instance serves every recomposition.
    val repo = remember { HutangRepository() }
    var tanggal by remember { mutableStateOf(hariIni()) }
    var supplier by remember { mutableStateOf("") }
    var faktur by remember { mutableStateOf("") }
    var bank by remember { mutableStateOf("") }
    var bayar by remember { mutableStateOf(0.0) }
    var muat by remember { mutableIntStateOf(0) }
    var hapus by remember { mutableStateOf<PembayaranHutangEntity?>(null) }
    val supplierList = remember { db.supplierDao().selectAllList() }
    val akunList = remember { db.akunDao().selectAllList() }
    // Recomputed when the supplier or muat changes, and empty until a supplier is chosen.
    val fakturList = remember(supplier, muat) { if (supplier.isBlank()) emptyList() else repo.getUnpaidInvoices(supplier) }
    // The payment history is not filtered by supplier or date, and it reloads only when muat
    // changes.
    val daftar = remember(muat) { repo.getPembayaran() }

    LayarAkuntansi("Pembayaran Hutang", onBack, pesan) {
        CommonSurfaceCard {
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                CustomDateInput(tanggal, { tanggal = it }, "Tanggal", Modifier.weight(1f))
                // Choosing a supplier clears the invoice, because the old invoice came from the
                // previous supplier's list.
                CustomExposedDropdown(supplier, "Supplier", supplierList.map { "${it.kode} - ${it.nama.orEmpty()}" },
                    { supplier = it; faktur = "" }, Modifier.weight(2f), optionValues = supplierList.map { it.kode })
                // Choosing an invoice prefills the amount with its remaining balance. The amount
                // is 0 when sisa is null or the invoice is not in fakturList, and it can be edited
                // afterwards.
                CustomExposedDropdown(faktur, "Faktur", fakturList.map { "${it.noTrx} (sisa ${formatCurrency(it.sisa ?: 0.0)})" },
                    { f -> faktur = f; bayar = fakturList.firstOrNull { it.noTrx == f }?.sisa ?: 0.0 }, Modifier.weight(2f),
                    optionValues = fakturList.map { it.noTrx.orEmpty() })
            }
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                // A blank choice is stored as null, which the label describes as paying from cash.
                PilihAkun("Bayar lewat bank (kosong = kas)", bank, akunList, { bank = it }, Modifier.weight(2f))
                IsianAngka("Bayar", bayar, { bayar = it }, Modifier.weight(1f))
                // After a successful save the invoice and amount reset; date, supplier and bank
                // stay for the next payment.
                CustomButton("SIMPAN", onClick = {
                    val ok = pesan.coba("Pembayaran tersimpan") {
                        // check throws before repo.bayar is reached, so no payment is created
                        // without an invoice.
                        check(faktur.isNotBlank()) { "Faktur harus dipilih" }
                        // A new transaction number is generated on each attempt. The supplier name
                        // is looked up in supplierList and is null when the code is not found.
                        repo.bayar(PembayaranHutangEntity(
                            noTrx = IdGenerator.generateTrxNo(TransactionType.PEMBAYARAN_HUTANG), tanggal = tanggalJam(tanggal),
                            supplier = supplier, namaSupplier = supplierList.firstOrNull { it.kode == supplier }?.nama, noFaktur = faktur,
                            bayar = bayar, bank = bank.ifBlank { null }, userId = sesi.userId,
                        ))
                    }
                    if (ok) { faktur = ""; bayar = 0.0; muat++ }
                })
            }
        }
        Text("Riwayat pembayaran", style = MaterialTheme.typography.titleSmall)
        if (daftar.isEmpty()) CommonEmptyStateCard("Belum ada pembayaran hutang")
        // Each row shows the first 10 characters of tanggal, the supplier name or else its code,
        // the invoice and the amount.
        daftar.forEach { p ->
            BarisDaftar(listOf(p.noTrx, p.tanggal.take(10), p.namaSupplier ?: p.supplier, p.noFaktur, formatCurrency(p.bayar)), onHapus = { hapus = p })
        }
    }
    // Cancelling runs repo.hapus through pesan.coba. The dialog then closes and muat is bumped
    // whether or not it succeeded, so invoice balances and history reload.
    KonfirmasiHapus(hapus?.noTrx, onYa = {
        hapus?.let { p -> pesan.coba("Pembayaran ${p.noTrx} dibatalkan") { repo.hapus(p) } }
        hapus = null; muat++
    }, onBatal = { hapus = null })
}
