/*
 * Maintains the list of shipping companies. One name field serves both adding and renaming,
 * depending on whether a row was picked for editing. The list is loaded whole and filtered in
 * memory by a case-insensitive name search. Saves and deletes bump `muat` to reload it.
 */
package snr.keikopos.feature.transaksi.expedisi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ExpedisiEntity
import snr.keikopos.feature.akuntansi.BarisDaftar
import snr.keikopos.feature.akuntansi.KonfirmasiHapus
import snr.keikopos.feature.akuntansi.LayarAkuntansi
import snr.keikopos.feature.akuntansi.rememberPesanLayar
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.global.CommonEmptyStateCard
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput

/** Daftar ekspedisi (pengirim barang pembelian): cari, tambah, ubah nama (klik baris), hapus. */
@Composable
fun ExpedisiScreen(onBack: () -> Unit = { DocTabs.closeActive() }) {
    val pesan = rememberPesanLayar()
    val dao = DatabaseHelper.database.expedisiDao()
    var cari by remember { mutableStateOf("") }
    // Null means the form adds a new entry. A picked row means SIMPAN renames that row.
    var edit by remember { mutableStateOf<ExpedisiEntity?>(null) }
    var nama by remember { mutableStateOf("") }
    var muat by remember { mutableIntStateOf(0) }
    var hapus by remember { mutableStateOf<ExpedisiEntity?>(null) }
    val daftar = remember(muat) { dao.selectAll() }

    LayarAkuntansi("Expedisi", onBack, pesan) {
        CommonSurfaceCard {
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                CustomInput(nama, { nama = it }, if (edit == null) "Nama expedisi baru" else "Ubah nama expedisi", Modifier.weight(2f))
                CustomButton("SIMPAN", onClick = {
                    val ok = pesan.coba("Expedisi tersimpan") {
                        check(nama.isNotBlank()) { "Nama harus diisi" }
                        // Copying from the picked row keeps its `id`, so the upsert renames it. A
                        // fresh `ExpedisiEntity()` inserts a new one. The name is trimmed before
                        // saving.
                        dao.upsert((edit ?: ExpedisiEntity()).copy(nama = nama.trim(), rowVersion = System.currentTimeMillis()))
                    }
                    if (ok) { nama = ""; edit = null; muat++ }
                })
                // Leaves edit mode without saving, returning the form to adding.
                if (edit != null) CustomButton("BATAL", onClick = { nama = ""; edit = null })
            }
        }
        CustomInput(cari, { cari = it }, "Cari", Modifier.fillMaxWidth())
        // An empty search shows every entry.
        val tampil = daftar.filter { it.nama.contains(cari, true) }
        if (tampil.isEmpty()) CommonEmptyStateCard("Belum ada expedisi")
        // Clicking a row loads it into the form for renaming, and the label switches to the rename
        // text.
        tampil.forEach { e -> BarisDaftar(listOf(e.nama), onClick = { edit = e; nama = e.nama }, onHapus = { hapus = e }) }
    }
    // Deletion is soft, with a timestamp. The list reloads afterwards even if the delete failed.
    KonfirmasiHapus(hapus?.nama, onYa = {
        hapus?.let { e -> pesan.coba("Expedisi ${e.nama} dihapus") { dao.softDelete(e.id, System.currentTimeMillis()) } }
        hapus = null; muat++
    }, onBatal = { hapus = null })
}
