/*
 * Provides a user-built report. A catalogue of datasets pairs named column extractors with a
 * loader for a date range, and the screen lets the user pick a dataset, its columns and an
 * optional grouping column. Those choices reach TabelLaporanScreen as its `kunci`, so any change
 * reloads, and the loader calls DatasetLaporan.susun to turn raw rows into a flat or grouped
 * table. Saved designs are a JSON list under one shop-setting key, and every save or delete reads
 * the whole list, edits it and writes it back sorted by name.
 */
package snr.keikopos.feature.laporan.custom.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.BiayaOperasionalEntity
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.SettingTokoEntity
import snr.keikopos.models.v_BarangModel
import snr.keikopos.feature.laporan.TabelLaporanScreen
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton

/** Satu kolom data laporan kustom. */
class KolomData<T>(val nama: String, val nilai: (T) -> Any?)

/** Katalog data laporan kustom: kolomnya dan cara mengambil barisnya untuk periode. */
class DatasetLaporan<T>(val nama: String, val kolom: List<KolomData<T>>, val ambil: (dari: String, sampai: String) -> List<T>) {

    /**
     * Tabel kolom [dipilih] (urut katalog); bila [grup] diisi, satu baris per nilai kolom itu
     * dengan jumlah baris dan total tiap kolom angka.
     */
    fun susun(dari: String, sampai: String, dipilih: Set<String>, grup: String): ListReportData {
        // The loader runs on every build, even when no column is selected.
        val data = ambil(dari, sampai)
        // Output columns follow catalogue order, not the order in which they were ticked.
        val kolomPilih = kolom.filter { it.nama in dipilih }
        // Numbers get the report number format, null becomes empty, and anything else uses
        // toString.
        fun teks(v: Any?) = when (v) { is Number -> formatReportNumber(v.toDouble()); null -> ""; else -> v.toString() }
        // An empty or unknown `grup` finds no column, so the table stays flat.
        val kolomGrup = kolom.firstOrNull { it.nama == grup }
        if (kolomGrup == null) return ListReportData(
            title = nama.uppercase(), periode = "Periode: $dari s/d $sampai — ${data.size} baris",
            headers = kolomPilih.map { it.nama },
            rows = data.map { r -> kolomPilih.map { teks(it.nilai(r)) } },
        )
        // Summed columns are those selected, other than the grouping column, with at least one row
        // holding a Number; a column that is null in every row is dropped.
        val angka = kolomPilih.filter { k -> k != kolomGrup && data.any { k.nilai(it) is Number } }
        // Groups are keyed by formatted text and sorted as strings, so "10" comes before "9"; the
        // footer totals run over all rows, not over the group sums.
        val kelompok = data.groupBy { teks(kolomGrup.nilai(it)) }.toSortedMap()
        return ListReportData(
            title = "${nama.uppercase()} PER ${grup.uppercase()}", periode = "Periode: $dari s/d $sampai",
            headers = listOf(grup, "Jumlah Baris") + angka.map { it.nama },
            rows = kelompok.map { (g, b) -> listOf(g, b.size.toString()) + angka.map { k -> teks(b.sumOf { (k.nilai(it) as? Number)?.toDouble() ?: 0.0 }) } },
            footerRow = listOf("TOTAL", data.size.toString()) + angka.map { k -> teks(data.sumOf { (k.nilai(it) as? Number)?.toDouble() ?: 0.0 }) },
        )
    }
}

/** Katalog data yang bisa disusun di laporan kustom. */
val KATALOG_LAPORAN: List<DatasetLaporan<*>> by lazy {
    // The catalogue is built on first access, so `sumberDataLaporan` is read then rather than when
    // the file loads.
    val s = RepositoryHelper.sumberDataLaporan
    // Extractors return raw values: numbers are formatted and summable in susun, date columns keep
    // the first 10 characters of the timestamp, and the Barang and Customer loaders ignore the
    // date range.
    listOf(
        DatasetLaporan<JualHeadEntity>("Penjualan", listOf(
            KolomData("Tanggal") { it.tanggal.orEmpty().take(10) }, KolomData("No. Nota") { it.noTrx },
            KolomData("Customer") { it.namaCustomer ?: "UMUM" }, KolomData("Kasir") { it.userId }, KolomData("Lokasi") { it.lokasi },
            KolomData("Cara Bayar") { it.metodeBayar }, KolomData("Total") { it.total }, KolomData("Diskon") { (it.discount ?: 0.0) + (it.discAkhir ?: 0.0) },
            KolomData("Bayar") { it.bayar ?: 0.0 }, KolomData("Sisa") { it.sisa ?: 0.0 },
        )) { d, t -> s.jualHeads(d, t) },
        DatasetLaporan<JualDetailEntity>("Item Penjualan", listOf(
            KolomData("Tanggal") { it.tanggal.orEmpty().take(10) }, KolomData("No. Nota") { it.noTrx }, KolomData("Kode") { it.kodeBarang },
            KolomData("Nama") { it.namaBarang }, KolomData("Lokasi") { it.lokasi }, KolomData("Qty") { it.qty }, KolomData("Harga") { it.harga },
            KolomData("Diskon") { it.subDiscount }, KolomData("Subtotal") { it.subTotal }, KolomData("HPP") { it.subHpp },
        )) { d, t -> s.jualDetailsPeriode(d, t) },
        DatasetLaporan<BeliHeadEntity>("Pembelian", listOf(
            KolomData("Tanggal") { it.tanggal.orEmpty().take(10) }, KolomData("No. Trx") { it.noTrx },
            KolomData("Supplier") { it.namaSupplier ?: it.supplier }, KolomData("Total") { it.total }, KolomData("Diskon") { it.discount + it.discAkhir },
            KolomData("PPN") { it.ppn }, KolomData("Bayar") { it.bayar }, KolomData("Sisa") { it.sisa },
        )) { d, t -> s.beliHeads(d, t) },
        DatasetLaporan<v_BarangModel>("Barang", listOf(
            KolomData("Kode") { it.kode }, KolomData("Nama") { it.nama }, KolomData("Jenis") { it.jenis }, KolomData("Supplier") { it.supplier },
            KolomData("Lokasi") { it.lokasi }, KolomData("Satuan") { it.satuan }, KolomData("Stok") { it.stok },
            KolomData("HPP") { it.effectiveHpp }, KolomData("Harga") { it.harga ?: 0.0 },
        )) { _, _ -> RepositoryHelper.barangRepository.getVBarangList().filter { it.isDeleted == 0 } },
        DatasetLaporan<CustomerEntity>("Customer", listOf(
            KolomData("Kode") { it.kode }, KolomData("Nama") { it.nama }, KolomData("Tipe") { it.tipe }, KolomData("Telepon") { it.telepon },
            KolomData("Saldo") { it.saldo ?: 0.0 }, KolomData("Point") { it.point ?: 0.0 },
        )) { _, _ -> DatabaseHelper.database.customerDao().selectAllList() },
        DatasetLaporan<BiayaOperasionalEntity>("Biaya Operasional", listOf(
            KolomData("Tanggal") { it.tanggal.orEmpty().take(10) }, KolomData("No. Trx") { it.noTrx }, KolomData("Biaya") { it.namaBiaya },
            KolomData("Keterangan") { it.keterangan }, KolomData("Jumlah") { it.jumlah ?: 0.0 },
        )) { d, t -> DatabaseHelper.database.biayaOperasionalDao().selectPeriode("$d 00:00:00", "$t 23:59:59") },
    )
}

/** Desain laporan kustom tersimpan (Laporan Saya): dataset, kolom terpilih dan kolom pengelompokan. */
@Serializable
private data class DesainLaporan(val nama: String, val dataset: String, val kolom: List<String>, val grup: String)

/** Kunci pengaturan toko tempat daftar Laporan Saya disimpan (JSON). */
private const val KUNCI_LAPORAN_SAYA = "laporan_saya"

/** Desain tersimpan di database toko, urut nama. */
private fun muatLaporanSaya(): List<DesainLaporan> = DatabaseHelper.database.settingTokoDao().selectByKunci(KUNCI_LAPORAN_SAYA)?.nilai
    ?.let { Json.decodeFromString<List<DesainLaporan>>(it) }.orEmpty()

/** Simpan [desain] (menggantikan yang senama) lalu kembalikan daftar baru. */
private fun simpanLaporanSaya(desain: DesainLaporan): List<DesainLaporan> = tulisLaporanSaya(muatLaporanSaya().filter { it.nama != desain.nama } + desain)

/** Hapus desain bernama [nama] lalu kembalikan daftar baru. */
private fun hapusLaporanSaya(nama: String): List<DesainLaporan> = tulisLaporanSaya(muatLaporanSaya().filter { it.nama != nama })

/**
 * Writes the whole sorted list under the single key with the current millisecond time and returns
 * that same sorted list, so screen state matches what was stored.
 */
private fun tulisLaporanSaya(daftar: List<DesainLaporan>): List<DesainLaporan> = daftar.sortedBy { it.nama }.also {
    DatabaseHelper.database.settingTokoDao().upsert(SettingTokoEntity(KUNCI_LAPORAN_SAYA, Json.encodeToString(it), System.currentTimeMillis()))
}

/**
 * Laporan kustom: pilih dataset dari katalog, centang kolomnya dan (opsional) kolom pengelompokan;
 * hasilnya tampil sebagai tabel untuk periode terpilih, bisa dilihat/dicetak atau diekspor Excel.
 * Desain bisa disimpan dengan nama lalu dibuka atau dihapus lagi dari daftar Laporan Saya.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CustomReportScreen(onBack: () -> Unit) {
    // Starts on the first catalogue entry with all of its columns ticked.
    var dataset by remember { mutableStateOf(KATALOG_LAPORAN.first()) }
    var dipilih by remember { mutableStateOf(dataset.kolom.map { it.nama }.toSet()) }
    var grup by remember { mutableStateOf("") }
    var namaDesain by remember { mutableStateOf("") }
    // Saved designs are read from the database once, when the screen is first composed.
    var laporanSaya by remember { mutableStateOf(muatLaporanSaya()) }
    // pakai sets dataset, columns and grouping together; by default it ticks every column and
    // clears the grouping.
    fun pakai(d: DatasetLaporan<*>, kolom: Set<String> = d.kolom.map { it.nama }.toSet(), g: String = "") {
        dataset = d; dipilih = kolom; grup = g
    }
    // The loader lambda reads the current state, and the triple key makes any change to the three
    // reload the table.
    TabelLaporanScreen("Custom Report", onBack, kunci = Triple(dataset, dipilih, grup), pengaturan = {
        Row(Modifier.padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The dropdown shows a name only while the typed design name exactly matches a saved
            // one.
            CustomExposedDropdown(
                namaDesain.takeIf { n -> laporanSaya.any { it.nama == n } }.orEmpty(), "Laporan Saya", laporanSaya.map { it.nama },
                { n -> laporanSaya.firstOrNull { it.nama == n }?.let { d ->
                    namaDesain = d.nama
                    // If the saved dataset name is no longer in the catalogue, only the design
                    // name is filled in and the current selection stays.
                    KATALOG_LAPORAN.firstOrNull { it.nama == d.dataset }?.let { pakai(it, d.kolom.toSet(), d.grup) }
                } }, Modifier.width(240.dp),
            )
            CustomInput(namaDesain, { namaDesain = it }, "Nama desain", Modifier.width(240.dp))
            CustomOutlinedButton("Simpan Desain", {
                // The name is trimmed and the columns are stored in catalogue order; a design with
                // the same name is replaced.
                laporanSaya = simpanLaporanSaya(DesainLaporan(namaDesain.trim(), dataset.nama, dataset.kolom.map { it.nama }.filter { it in dipilih }, grup))
            }, enabled = namaDesain.isNotBlank())
            // Deletion matches the untyped-trimmed name exactly, and the button is enabled only
            // when such a design exists.
            CustomOutlinedButton("Hapus Desain", { laporanSaya = hapusLaporanSaya(namaDesain) }, enabled = laporanSaya.any { it.nama == namaDesain })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Switching dataset resets to all columns and no grouping, because column names differ
            // between datasets.
            CustomExposedDropdown(dataset.nama, "Dataset", KATALOG_LAPORAN.map { it.nama }, { n -> pakai(KATALOG_LAPORAN.first { it.nama == n }) },
                Modifier.width(240.dp))
            // "(tanpa)" maps to the empty value, which susun treats as no grouping.
            CustomExposedDropdown(grup, "Kelompokkan per", listOf("(tanpa)") + dataset.kolom.map { it.nama }, { grup = it },
                Modifier.width(240.dp), optionValues = listOf("") + dataset.kolom.map { it.nama })
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each chip toggles its column's membership; unticking all of them leaves an empty
            // selection.
            dataset.kolom.forEach { k ->
                FilterChip(k.nama in dipilih, { dipilih = if (k.nama in dipilih) dipilih - k.nama else dipilih + k.nama }, { Text(k.nama) })
            }
        }
    }) { dari, sampai -> dataset.susun(dari, sampai, dipilih, grup) }
}

/** Layar penuh laporan kustom (navigator). */
class CustomReportFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Back pops this screen from the current navigator.
        val navigator = LocalNavigator.currentOrThrow
        CommonGradientBackground { CustomReportScreen { navigator.pop() } }
    }
}
