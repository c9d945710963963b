package snr.keikopos.feature.transaksi.uang_muka_supplier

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
import snr.keikopos.db.entities.UangMukaSupplierEntity
import snr.keikopos.feature.akuntansi.BarisDaftar
import snr.keikopos.feature.akuntansi.IsianAngka
import snr.keikopos.feature.akuntansi.KonfirmasiHapus
import snr.keikopos.feature.akuntansi.LayarAkuntansi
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
import snr.keikopos.shared.repository.BarisJurnal
import snr.keikopos.shared.repository.JurnalRepository
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

private const val SUMBER = "UangMukaSupplier"

/**
 * Simpan uang muka baru [u] (nomor dibuat sebagai id; sisa = nominal) dan posting jurnalnya:
 * Uang Muka Supplier (D) / Kas (K). Hasil: uang muka yang tersimpan.
 */
fun simpanUangMuka(u: UangMukaSupplierEntity, userId: String): UangMukaSupplierEntity {
    check(!u.supplier.isNullOrBlank()) { "Supplier harus dipilih" }
    check(u.nominal > 0) { "Nominal harus lebih dari 0" }
    val s = u.copy(id = IdGenerator.generateTrxNo(TransactionType.UANG_MUKA_SUPPLIER), sisa = u.nominal, updatedAt = System.currentTimeMillis())
    val db = DatabaseHelper.database
    db.transaksi {
        db.uangMukaSupplierDao().upsert(s)
        JurnalRepository().posting(
            s.id, s.tanggal.orEmpty(), "UANG_MUKA", SUMBER, s.id, "Uang muka supplier ${s.supplier}", userId,
            listOf(BarisJurnal("UANG_MUKA_SUPPLIER", null, s.nominal, 0.0, s.supplier.orEmpty()), BarisJurnal("KAS", null, 0.0, s.nominal)),
        )
    }
    return s
}

/** Hapus uang muka [u] yang belum dipakai faktur, beserta jurnalnya. */
fun hapusUangMuka(u: UangMukaSupplierEntity) {
    check(u.sudahDigunakan <= 0.0) { "Uang muka sudah dipakai faktur ${u.lastUsedInvoice.orEmpty()}" }
    val db = DatabaseHelper.database
    db.transaksi {
        JurnalRepository().hapusSumber(SUMBER, u.id)
        db.uangMukaSupplierDao().softDelete(u.id, System.currentTimeMillis())
    }
}

/** Uang muka (DP) ke supplier; sisanya dipakai memotong faktur pembelian. */
@Composable
fun UangMukaSupplierScreen(onBack: () -> Unit = { DocTabs.closeActive() }) {
    val pesan = rememberPesanLayar()
    val sesi = LocalSessionManager.current
    val db = DatabaseHelper.database
    var tanggal by remember { mutableStateOf(hariIni()) }
    var supplier by remember { mutableStateOf("") }
    var nominal by remember { mutableStateOf(0.0) }
    var muat by remember { mutableIntStateOf(0) }
    var hapus by remember { mutableStateOf<UangMukaSupplierEntity?>(null) }
    val supplierList = remember { db.supplierDao().selectAllList() }
    val nama = remember(supplierList) { supplierList.associate { it.kode to it.nama.orEmpty() } }
    val daftar = remember(muat) { db.uangMukaSupplierDao().selectAll() }

    LayarAkuntansi("Uang Muka Supplier", onBack, pesan) {
        CommonSurfaceCard {
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                CustomDateInput(tanggal, { tanggal = it }, "Tanggal", Modifier.weight(1f))
                CustomExposedDropdown(supplier, "Supplier", supplierList.map { "${it.kode} - ${it.nama.orEmpty()}" },
                    { supplier = it }, Modifier.weight(2f), optionValues = supplierList.map { it.kode })
                IsianAngka("Nominal", nominal, { nominal = it }, Modifier.weight(1f))
                CustomButton("SIMPAN", onClick = {
                    val ok = pesan.coba("Uang muka tersimpan") {
                        simpanUangMuka(UangMukaSupplierEntity(supplier = supplier, tanggal = tanggalJam(tanggal), nominal = nominal), sesi.userId.orEmpty())
                    }
                    if (ok) { nominal = 0.0; muat++ }
                })
            }
        }
        Text("Sisa uang muka: ${formatCurrency(daftar.sumOf { it.sisa })}", style = MaterialTheme.typography.titleSmall)
        if (daftar.isEmpty()) CommonEmptyStateCard("Belum ada uang muka supplier")
        daftar.forEach { u ->
            BarisDaftar(listOf(u.id, u.tanggal.orEmpty().take(10), "${u.supplier} ${nama[u.supplier].orEmpty()}", formatCurrency(u.nominal),
                "Sisa ${formatCurrency(u.sisa)}"), onHapus = { hapus = u })
        }
    }
    KonfirmasiHapus(hapus?.id, onYa = {
        hapus?.let { u -> pesan.coba("Uang muka ${u.id} dihapus") { hapusUangMuka(u) } }
        hapus = null; muat++
    }, onBatal = { hapus = null })
}
