/*
 * Records cash receipts and payments made outside sales and purchases, and posts each one as a
 * two-line journal. Both public screens delegate to LayarKas with tipe "MASUK" or "KELUAR". The
 * form builds a KasEntity and passes it to simpanKas, and each row of the daily list can be
 * deleted through hapusKas. After every save or delete the muat counter is bumped; that is the
 * only thing that makes the remembered list for the chosen date reload.
 */
package snr.keikopos.feature.transaksi.kas_keluar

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
import snr.keikopos.db.entities.KasEntity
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
 * Journal source key shared by simpanKas and hapusKas. Deletion finds the entries by this key plus
 * noTrx, so both functions must use the same value.
 */
private const val SUMBER = "Kas"

/**
 * Simpan kas baru [kas] (nomor dibuat bila kosong) dan posting jurnalnya: kas masuk = Kas (D) /
 * akun lawan (K), kas keluar = akun lawan (D) / Kas (K). Hasil: kas yang tersimpan.
 */
fun simpanKas(kas: KasEntity): KasEntity {
    // Both checks run before any write, so a rejected entry never reaches the database.
    check(kas.kodeAkun.isNotBlank()) { "Akun lawan harus dipilih" }
    check(kas.jumlah > 0) { "Jumlah harus lebih dari 0" }
    val masuk = kas.tipe == "MASUK"
    // A number is generated only when noTrx is blank, so an entity that already has one is
    // upserted under that number. rowVersion is refreshed on every save.
    val k = kas.copy(
        noTrx = kas.noTrx.ifBlank { IdGenerator.generateTrxNo(if (masuk) TransactionType.KAS_MASUK else TransactionType.KAS_KELUAR) },
        rowVersion = System.currentTimeMillis(),
    )
    val db = DatabaseHelper.database
    // The kas row and its journal are written in one db.transaksi block. Example for a 50,000 cash
    // out: line one is KAS with debit 0 and credit 50,000, and line two is the chosen account with
    // debit 50,000 and credit 0, so the journal balances.
    db.transaksi {
        db.kasDao().upsert(k)
        JurnalRepository().posting(
            k.noTrx, k.tanggal, "KAS_${k.tipe}", SUMBER, k.noTrx, k.keterangan, k.userId.orEmpty(),
            listOf(
                BarisJurnal("KAS", null, if (masuk) k.jumlah else 0.0, if (masuk) 0.0 else k.jumlah, k.keterangan),
                BarisJurnal(null, k.kodeAkun, if (masuk) 0.0 else k.jumlah, if (masuk) k.jumlah else 0.0, k.keterangan),
            ),
        )
    }
    // Returns the saved copy with its final noTrx, not the argument.
    return k
}

/** Hapus kas [kas] beserta jurnalnya. */
fun hapusKas(kas: KasEntity) {
    // Journal entries are removed first, then the kas row is marked through setDeleted with the
    // current time; both steps run in one db.transaksi block.
    val db = DatabaseHelper.database
    db.transaksi {
        JurnalRepository().hapusSumber(SUMBER, kas.noTrx)
        db.kasDao().setDeleted(kas.noTrx, System.currentTimeMillis())
    }
}

/** Pencatatan penerimaan kas di luar penjualan. */
@Composable
fun KasMasukScreen(onBack: () -> Unit = { DocTabs.closeActive() }) = LayarKas("MASUK", onBack)

/** Pencatatan pengeluaran kas di luar pembelian. */
@Composable
fun KasKeluarScreen(onBack: () -> Unit = { DocTabs.closeActive() }) = LayarKas("KELUAR", onBack)

/** Form kas [tipe] dan daftar kas pada tanggal yang dipilih. */
@Composable
private fun LayarKas(tipe: String, onBack: () -> Unit) {
    val masuk = tipe == "MASUK"
    val pesan = rememberPesanLayar()
    val sesi = LocalSessionManager.current
    val db = DatabaseHelper.database
    var tanggal by remember { mutableStateOf(hariIni()) }
    var akun by remember { mutableStateOf("") }
    var keterangan by remember { mutableStateOf("") }
    var jumlah by remember { mutableStateOf(0.0) }
    // Bumped after every save and delete. Because it is a key of the daftar remember below,
    // bumping it forces the list to reload.
    var muat by remember { mutableIntStateOf(0) }
    var hapus by remember { mutableStateOf<KasEntity?>(null) }
    val akunList = remember { db.akunDao().selectAllList() }
    val namaAkun = remember(akunList) { akunList.associate { it.kodeAkun to it.nama } }
    // The bounds are the selected date with start-of-day and end-of-day times appended, so daftar
    // holds only entries of this tipe on that day.
    val daftar = remember(muat, tanggal) { db.kasDao().selectPeriode(tipe, "$tanggal 00:00:00", "$tanggal 23:59:59") }

    LayarAkuntansi(if (masuk) "Kas Masuk" else "Kas Keluar", onBack, pesan) {
        CommonSurfaceCard {
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                CustomDateInput(tanggal, { tanggal = it }, "Tanggal", Modifier.weight(1f))
                PilihAkun(if (masuk) "Akun Sumber" else "Akun Tujuan", akun, akunList, { akun = it }, Modifier.weight(2f))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                CustomInput(keterangan, { keterangan = it }, "Keterangan", Modifier.weight(2f))
                IsianAngka("Jumlah", jumlah, { jumlah = it }, Modifier.weight(1f))
                CustomButton("SIMPAN", onClick = {
                    val ok = pesan.coba("Kas tersimpan") {
                        simpanKas(KasEntity(tanggal = tanggalJam(tanggal), tipe = tipe, kodeAkun = akun, keterangan = keterangan,
                            jumlah = jumlah, userId = sesi.userId))
                    }
                    if (ok) { keterangan = ""; jumlah = 0.0; muat++ }
                })
            }
        }
        Text("Total: ${formatCurrency(daftar.sumOf { it.jumlah })}", style = MaterialTheme.typography.titleSmall)
        if (daftar.isEmpty()) CommonEmptyStateCard("Belum ada kas ${if (masuk) "masuk" else "keluar"} pada tanggal ini")
        // Each row shows the account code with its name, or the code alone when the account is not
        // in akunList.
        daftar.forEach { k ->
            BarisDaftar(listOf(k.noTrx, k.keterangan, "${k.kodeAkun} ${namaAkun[k.kodeAkun].orEmpty()}", formatCurrency(k.jumlah)),
                onHapus = { hapus = k })
        }
    }
    // On confirmation the delete runs through pesan.coba. The pending entry is then cleared and
    // muat bumped, whether or not the delete succeeded.
    KonfirmasiHapus(hapus?.noTrx, onYa = {
        hapus?.let { k -> pesan.coba("Kas ${k.noTrx} dihapus") { hapusKas(k) } }
        hapus = null; muat++
    }, onBatal = { hapus = null })
}
