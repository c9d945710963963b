/*
 * Records operating expenses and posts a journal entry for each one. `simpanBiaya` validates the
 * entity, fills the transaction number and the cash/non-cash split, and writes the row and the
 * journal in one `db.transaksi` block. `hapusBiaya` removes both. The screen builds an entity from
 * its form, lists the selected day's expenses with a total, and bumps `muat` after each change to
 * reload the list.
 */
package snr.keikopos.feature.transaksi.biaya_operasional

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
import snr.keikopos.db.entities.BiayaOperasionalEntity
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
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatCurrency
import snr.keikopos.shared.repository.BarisJurnal
import snr.keikopos.shared.repository.JurnalRepository
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

/**
 * Source tag written with every posted journal. `hapusBiaya` looks journals up by this same tag
 * and `noTrx`, so the two must stay equal.
 */
private const val SUMBER = "BiayaOperasional"

/**
 * Simpan biaya [b] (nomor dibuat bila kosong) dan posting jurnalnya: akun biaya [BiayaOperasionalEntity.kodeBiaya] (D) /
 * Kas (K) bagian tunai, akun [BiayaOperasionalEntity.bank] (K) bagian non tunai. Hasil: biaya yang tersimpan.
 */
fun simpanBiaya(b: BiayaOperasionalEntity): BiayaOperasionalEntity {
    check(!b.kodeBiaya.isNullOrBlank()) { "Biaya harus dipilih" }
    val jumlah = b.jumlah ?: 0.0
    check(jumlah > 0) { "Jumlah harus lebih dari 0" }
    // A null `tunai` is derived from `nonTunai`: 100000 total with 30000 non-cash gives 70000
    // cash. `nonTunai` is then recomputed as `jumlah - tunai`, so the two always add up to
    // `jumlah`.
    val tunai = b.tunai ?: (jumlah - (b.nonTunai ?: 0.0))
    val s = b.copy(
        noTrx = b.noTrx.ifBlank { IdGenerator.generateTrxNo(TransactionType.BIAYA_OPERASIONAL) },
        tunai = tunai, nonTunai = jumlah - tunai, rowVersion = System.currentTimeMillis(),
    )
    // The 0.005 tolerance absorbs floating-point leftovers. Any real non-cash part needs a bank
    // account. This check runs before anything is written.
    check(jumlah - tunai < 0.005 || !s.bank.isNullOrBlank()) { "Akun bank harus dipilih" }
    val db = DatabaseHelper.database
    // The expense row and its journal are written together inside one `db.transaksi` block.
    db.transaksi {
        db.biayaOperasionalDao().upsert(s)
        // Debits the expense account for the full amount, then credits KAS with the cash part and
        // the bank account with the rest. An all-cash 100000 gives D expense 100000, K KAS 100000,
        // and a bank line of 0.
        JurnalRepository().posting(
            s.noTrx, s.tanggal.orEmpty(), "BIAYA", SUMBER, s.noTrx, s.keterangan ?: s.namaBiaya.orEmpty(), s.userId.orEmpty(),
            listOf(
                BarisJurnal(null, s.kodeBiaya, jumlah, 0.0, s.namaBiaya.orEmpty()),
                BarisJurnal("KAS", null, 0.0, tunai, s.keterangan.orEmpty()),
                BarisJurnal(null, s.bank.orEmpty(), 0.0, jumlah - tunai, s.keterangan.orEmpty()),
            ),
        )
    }
    // The returned copy carries the generated `noTrx`, which the caller needs to find it again.
    return s
}

/** Hapus biaya [b] beserta jurnalnya. */
fun hapusBiaya(b: BiayaOperasionalEntity) {
    val db = DatabaseHelper.database
    db.transaksi {
        // Removes the journal by source and number first, then soft-deletes the expense row with a
        // fresh timestamp.
        JurnalRepository().hapusSumber(SUMBER, b.noTrx)
        db.biayaOperasionalDao().softDelete(b.id, System.currentTimeMillis())
    }
}

/** Pencatatan biaya operasional (akun biaya dari CoA), dibayar tunai dari kas atau lewat akun bank. */
@Composable
fun BiayaOperasionalScreen(onBack: () -> Unit = { DocTabs.closeActive() }) {
    val pesan = rememberPesanLayar()
    val sesi = LocalSessionManager.current
    val db = DatabaseHelper.database
    var tanggal by remember { mutableStateOf(hariIni()) }
    var biaya by remember { mutableStateOf("") }
    var bank by remember { mutableStateOf("") }
    var keterangan by remember { mutableStateOf("") }
    var jumlah by remember { mutableStateOf(0.0) }
    var muat by remember { mutableIntStateOf(0) }
    var hapus by remember { mutableStateOf<BiayaOperasionalEntity?>(null) }
    val akunList = remember { db.akunDao().selectAllList() }
    // Maps account code to name, so the chosen account's name is stored with the expense.
    val namaAkun = remember(akunList) { akunList.associate { it.kodeAkun to it.nama } }
    // Reloads when the date or `muat` changes, covering the whole day from 00:00:00 to 23:59:59.
    // This assumes `tanggal` is date-only text.
    val daftar = remember(muat, tanggal) { db.biayaOperasionalDao().selectPeriode("$tanggal 00:00:00", "$tanggal 23:59:59") }

    LayarAkuntansi("Biaya Operasional", onBack, pesan) {
        CommonSurfaceCard {
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                CustomDateInput(tanggal, { tanggal = it }, "Tanggal", Modifier.weight(1f))
                PilihAkun("Biaya", biaya, akunList, { biaya = it }, Modifier.weight(2f))
                PilihAkun("Bayar lewat bank (kosong = kas)", bank, akunList, { bank = it }, Modifier.weight(2f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                CustomInput(keterangan, { keterangan = it }, "Keterangan", Modifier.weight(2f))
                IsianAngka("Jumlah", jumlah, { jumlah = it }, Modifier.weight(1f))
                CustomButton("SIMPAN", onClick = {
                    val ok = pesan.coba("Biaya tersimpan") {
                        // The form is either all cash (no bank chosen) or all through the bank:
                        // `tunai` is `jumlah` or 0, so `simpanBiaya` never receives a mixed split
                        // from here.
                        simpanBiaya(BiayaOperasionalEntity(
                            tanggal = tanggalJam(tanggal), kodeBiaya = biaya, namaBiaya = namaAkun[biaya], keterangan = keterangan,
                            jumlah = jumlah, tunai = if (bank.isBlank()) jumlah else 0.0, bank = bank.ifBlank { null }, userId = sesi.userId,
                        ))
                    }
                    if (ok) { keterangan = ""; jumlah = 0.0; muat++ }
                })
            }
        }
        // Sums only the rows listed for the chosen day, treating a null amount as 0.
        Text("Total: ${formatCurrency(daftar.sumOf { it.jumlah ?: 0.0 })}", style = MaterialTheme.typography.titleSmall)
        if (daftar.isEmpty()) CommonEmptyStateCard("Belum ada biaya pada tanggal ini")
        daftar.forEach { b ->
            BarisDaftar(listOf(b.noTrx, "${b.kodeBiaya} ${b.namaBiaya.orEmpty()}", b.keterangan.orEmpty(), formatCurrency(b.jumlah ?: 0.0)),
                onHapus = { hapus = b })
        }
    }
    // `muat` is bumped even if the delete fails, so the list is always re-read.
    KonfirmasiHapus(hapus?.noTrx, onYa = {
        hapus?.let { b -> pesan.coba("Biaya ${b.noTrx} dihapus") { hapusBiaya(b) } }
        hapus = null; muat++
    }, onBatal = { hapus = null })
}
