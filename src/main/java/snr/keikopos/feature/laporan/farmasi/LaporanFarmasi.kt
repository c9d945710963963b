/*
 * Builds the pharmacy list reports: stock per drug category, stock per batch, expired and
 * soon-to-expire batches, batch stock cards, sales per drug category, prescriptions and the two
 * SIPNAP reports. Batches, movements, prescriptions, SIPNAP records and drug categories are read
 * from the local database, some through raw SQL via daftar. The RepositorySwitcher supplies item
 * names, stock items and sale data. golonganObat is shared by the category, sales and narcotics
 * recap reports, tabelBatch lays out every batch table, and catatanSipnap feeds both SIPNAP
 * reports. Dates are compared as text on their first ten characters.
 */
package snr.keikopos.feature.laporan.farmasi

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.SipnapEntity
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup
import snr.keikopos.feature.laporan.helper.todayStr
import snr.keikopos.feature.laporan.penjualan.kelompokPenjualan
import snr.keikopos.feature.laporan.penjualan.susunRingkasanPenjualan
import snr.keikopos.feature.sections.BatchStockByKodeBarang
import snr.keikopos.feature.sections.SalesGroupNilaiDesc5
import snr.keikopos.feature.sections.itemsLaporanStok
import snr.keikopos.shared.repository.RepositorySwitcher

// Laporan apotek: stok per golongan obat dan per batch, kartu batch, kadaluarsa, penjualan per
// golongan obat, resep, dan SIPNAP (narkotika/psikotropika).

private const val TANPA_GOLONGAN = "TANPA GOLONGAN"

/** Golongan obat (kategori obat) tiap kode barang yang punya data farmasi. */
private fun golonganObat(): Map<String, String> =
    DatabaseHelper.database.barangFarmasiDao().selectAll().associate { it.kodeBarang to (it.kategoriObat?.ifBlank { null } ?: TANPA_GOLONGAN) }

/**
 * Maps item code to name. If a code appears twice, the last entry wins.
 */
private fun namaBarang(switcher: RepositorySwitcher): Map<String, String> =
    switcher.barangRepository.getVBarangList().associate { it.kode to it.nama }

/** Stok dan nilai (stok × HPP) barang aktif, dikelompokkan per golongan obat. */
internal fun stokPerKategori(switcher: RepositorySwitcher, fmt: (Double) -> String): ListReportData {
    // Items with no pharmacy record, or with a blank category, fall under TANPA_GOLONGAN.
    val golongan = golonganObat()
    // runBlocking holds the calling thread until the stock item list is ready.
    val barang = runBlocking { itemsLaporanStok({ switcher.barangRepository.getVBarangList() }, "", "", "") }
    val kolom = listOf("Kode", "Nama", "Satuan", "Stok", "HPP", "Nilai")
    // toSortedMap orders the groups alphabetically by category. Each value is stok × effectiveHpp,
    // for example 4 × 2500 = 10000.
    return ListReportData(
        title = "STOK PER KATEGORI OBAT", periode = "Per ${todayStr()}",
        groups = barang.groupBy { golongan[it.kode] ?: TANPA_GOLONGAN }.toSortedMap().map { (kategori, l) ->
            ReportGroup(infoLabels = listOf("Kategori"), infoValues = listOf(kategori), columnHeaders = kolom,
                rows = l.map { listOf(it.kode, it.nama, it.satuan.orEmpty(), fmt(it.stok), fmt(it.effectiveHpp), fmt(it.stok * it.effectiveHpp)) },
                totalRow = listOf("SUBTOTAL", "${l.size} item", "", fmt(l.sumOf { it.stok }), "", fmt(l.sumOf { it.stok * it.effectiveHpp })))
        },
        footerRow = listOf("TOTAL", "${barang.size} item", "", fmt(barang.sumOf { it.stok }), "", fmt(barang.sumOf { it.stok * it.effectiveHpp })),
    )
}

/** Batch aktif yang masih berstok, urut tanggal expired. */
private fun batchBerstok(): List<BatchStockEntity> =
    DatabaseHelper.database.daftar("SELECT * FROM BatchStock WHERE isDeleted = 0 AND qty <> ? ORDER BY tglExpired, noBatch", 0.0)

/** Tabel batch: satu baris per batch per lokasi dengan nilai qty × HPP; [acuan] menambah kolom sisa hari sampai expired. */
private fun tabelBatch(
    judul: String, periode: String, batch: List<BatchStockEntity>, nama: Map<String, String>, fmt: (Double) -> String,
    labelTotal: String = "TOTAL", acuan: LocalDate? = null,
): ListReportData {
    // Counts days from acuan to the expiry date, so a batch that expired 5 days before acuan shows
    // -5. Any failure, such as a blank or malformed date or a null acuan, yields an empty cell.
    fun sisaHari(b: BatchStockEntity) = runCatching { ChronoUnit.DAYS.between(acuan, LocalDate.parse(b.tglExpired.orEmpty().take(10))).toString() }.getOrDefault("")
    // Adds a cell only when acuan is set. Headers, rows and footer all call it at the same
    // position so their columns stay aligned.
    fun kolomSisa(isi: String) = if (acuan != null) listOf(isi) else emptyList()
    return ListReportData(
        title = judul, periode = periode,
        headers = listOf("Kode", "Nama", "No. Batch", "Lokasi", "Tgl Expired") + kolomSisa("Sisa Hari") + listOf("Qty", "HPP", "Nilai"),
        rows = batch.map { b ->
            listOf(b.kodeBarang, nama[b.kodeBarang].orEmpty(), b.noBatch.orEmpty(), b.lokasi.orEmpty(), b.tglExpired.orEmpty().take(10)) +
                kolomSisa(sisaHari(b)) + listOf(fmt(b.qty), fmt(b.hpp), fmt(b.qty * b.hpp))
        },
        footerRow = listOf(labelTotal, "${batch.size} batch", "", "", "") + kolomSisa("") + listOf(fmt(batch.sumOf { it.qty }), "", fmt(batch.sumOf { it.qty * it.hpp })),
    )
}

/**
 * Re-sorts the expiry-ordered batches with BatchStockByKodeBarang. No acuan is passed, so there is
 * no remaining-days column.
 */
internal fun stokPerBatch(switcher: RepositorySwitcher, fmt: (Double) -> String): ListReportData =
    tabelBatch("STOK PER BATCH", "Per ${todayStr()}", batchBerstok().sortedWith(BatchStockByKodeBarang<Any>()), namaBarang(switcher), fmt)

/**
 * Batch berstok yang sudah kadaluarsa per tanggal [sampai] (expired sebelum tanggal itu, seperti
 * dialog batch yang masih menawarkan batch ber-expired hari ini; nilainya kerugian), atau yang
 * kadaluarsa dalam 90 hari sejak tanggal itu. Batch tanpa tanggal expired tidak masuk.
 */
internal fun obatKadaluarsa(sudah: Boolean, sampai: String, switcher: RepositorySwitcher, fmt: (Double) -> String): ListReportData {
    // sampai must be a yyyy-MM-dd date, or parse throws.
    val acuan = LocalDate.parse(sampai)
    // The soon-to-expire window covers acuan through acuan plus 90 days, both inclusive.
    val batas = acuan.plusDays(90).toString()
    val batch = batchBerstok().filter { b ->
        val ed = b.tglExpired.orEmpty().take(10)
        // Text comparison works because both sides are ten-character ISO dates. A batch expiring
        // on acuan itself counts as expiring soon, not as expired.
        ed.isNotBlank() && if (sudah) ed < acuan.toString() else ed >= acuan.toString() && ed <= batas
    }
    // Both variants pass acuan so that the Sisa Hari column appears; it is negative for expired
    // batches.
    return if (sudah) tabelBatch("OBAT KADALUARSA", "Per $acuan", batch, namaBarang(switcher), fmt, "TOTAL KERUGIAN", acuan)
    else tabelBatch("OBAT SEGERA KADALUARSA", "Kadaluarsa $acuan s/d $batas (90 hari)", batch, namaBarang(switcher), fmt, acuan = acuan)
}

/** Satu gerak stok batch dari pembelian (masuk) atau penjualan (keluar). */
internal data class GerakBatch(
    val tanggal: String = "",
    val noTrx: String = "",
    val kodeBarang: String = "",
    val noBatch: String = "",
    val keterangan: String = "",
    val masuk: Double = 0.0,
    val keluar: Double = 0.0,
)

/** Gerak semua batch dari nota beli dan jual aktif sampai akhir hari [sampai], urut tanggal. */
private fun gerakBatch(sampai: String): List<GerakBatch> = DatabaseHelper.database.daftar(
    "SELECT h.tanggal AS tanggal, d.noTrx AS noTrx, d.kodeBarang AS kodeBarang, d.noBatch AS noBatch, 'Pembelian' AS keterangan, " +
        "d.qty AS masuk, 0.0 AS keluar FROM BeliDetail d JOIN BeliHead h ON h.noTrx = d.noTrx " +
        "WHERE h.isDeleted = 0 AND d.isDeleted = 0 AND d.noBatch <> '' AND h.tanggal <= ? " +
        "UNION ALL SELECT h.tanggal, d.noTrx, d.kodeBarang, d.noBatch, 'Penjualan', 0.0, d.qty FROM JualDetail d " +
        "JOIN JualHead h ON h.noTrx = d.noTrx WHERE h.isDeleted = 0 AND d.isDeleted = 0 AND d.noBatch <> '' AND h.tanggal <= ? " +
        "ORDER BY tanggal, noTrx",
    "$sampai 23:59:59", "$sampai 23:59:59",
)

/** Kartu per batch: saldo awal (gerak sebelum [dari]), gerak masuk/keluar dalam periode, saldo berjalan. */
internal fun kartuStokBatch(dari: String, sampai: String, periode: String, switcher: RepositorySwitcher, fmt: (Double) -> String): ListReportData {
    val nama = namaBarang(switcher)
    /**
     * The expiry lookup is keyed by the (code, batch) pair and includes batches whose qty is zero.
     */
    val expired = DatabaseHelper.database.daftar<BatchStockEntity>("SELECT * FROM BatchStock WHERE isDeleted = 0")
        .associate { (it.kodeBarang to it.noBatch.orEmpty()) to it.tglExpired.orEmpty().take(10) }
    /**
     * gerakBatch returns every movement up to sampai, so movements dated before dari become the
     * opening balance. Cards are ordered by item code, then batch number.
     */
    val kartu = gerakBatch(sampai).groupBy { it.kodeBarang to it.noBatch }.entries
        .sortedWith(compareBy({ it.key.first }, { it.key.second })).mapNotNull { (k, g) ->
            val awal = g.filter { it.tanggal < dari }.sumOf { it.masuk - it.keluar }
            // A timestamp on the dari day, such as "dari 10:00:00", sorts after the bare date
            // dari, so it counts inside the period.
            val isi = g.filter { it.tanggal >= dari }
            // A batch is skipped only when it has no movement in the period and an opening balance
            // of zero.
            if (isi.isEmpty() && awal == 0.0) return@mapNotNull null
            // The running balance starts from the opening balance. With an opening of 10, then in
            // 5 and out 3, the rows show 15 and 12, and the closing row shows 12.
            var saldo = awal
            ReportGroup(
                headerData = listOf("${k.first} — ${nama[k.first].orEmpty()}", "Batch ${k.second}", "Exp ${expired[k].orEmpty()}"),
                columnHeaders = listOf("Tanggal", "No. Transaksi", "Keterangan", "Masuk", "Keluar", "Saldo"),
                rows = listOf(listOf("", "", "Saldo Awal", "", "", fmt(awal))) + isi.map {
                    saldo += it.masuk - it.keluar
                    listOf(it.tanggal, it.noTrx, it.keterangan, fmt(it.masuk), fmt(it.keluar), fmt(saldo))
                },
                totalRow = listOf("SALDO AKHIR", "", "", fmt(isi.sumOf { it.masuk }), fmt(isi.sumOf { it.keluar }), fmt(saldo)),
            )
        }
    return ListReportData(title = "KARTU STOK BATCH", periode = periode, groups = kartu)
}

/**
 * Each sale line is grouped by the category of its item code, ignoring its head, and the groups
 * are then sorted with SalesGroupNilaiDesc5.
 */
internal fun penjualanPerKategoriObat(dari: String, sampai: String, periode: String, switcher: RepositorySwitcher, fmt: (Double) -> String): ListReportData {
    val golongan = golonganObat()
    val sumber = switcher.sumberDataLaporan
    return susunRingkasanPenjualan("PENJUALAN PER KATEGORI OBAT", periode, "Kategori Obat",
        kelompokPenjualan(sumber.jualHeads(dari, sampai), sumber.jualDetailsPeriode(dari, sampai)) { _, d -> golongan[d.kodeBarang.orEmpty()] ?: TANPA_GOLONGAN }
            .sortedWith(SalesGroupNilaiDesc5<Any>()), fmt)
}

/** Resep bertanggal dalam periode dengan jumlah obat (baris) dan total qty obatnya. */
internal fun resepPerPeriode(dari: String, sampai: String, periode: String, fmt: (Double) -> String): ListReportData {
    val dao = DatabaseHelper.database.resepDao()
    // All prescriptions are loaded and filtered in memory against the inclusive dari..sampai text
    // range, followed by one item query per prescription.
    val resep = dao.selectAll().filter { it.tanggal.orEmpty().take(10) in dari..sampai }.sortedWith(compareBy({ it.tanggal }, { it.noResep }))
        .map { it to dao.selectItems(it.noResep) }
    // Jumlah Obat counts a prescription's item lines, while Qty Obat sums their quantities.
    return ListReportData(
        title = "RESEP PER PERIODE", periode = periode,
        headers = listOf("No. Resep", "Tanggal", "Pasien", "Dokter", "No. SIP", "Asal Resep", "Jumlah Obat", "Qty Obat"),
        rows = resep.map { (r, item) -> listOf(r.noResep, r.tanggal.orEmpty(), r.namaPasien, r.dokter, r.noSip, r.asalResep, item.size.toString(), fmt(item.sumOf { it.qty })) },
        footerRow = listOf("TOTAL", "${resep.size} resep", "", "", "", "", resep.sumOf { it.second.size }.toString(), fmt(resep.sumOf { (_, i) -> i.sumOf { it.qty } })),
    )
}

/** Catatan SIPNAP dalam periode yang notanya masih aktif. */
private fun catatanSipnap(dari: String, sampai: String, switcher: RepositorySwitcher): List<SipnapEntity> {
    // Only notas returned as sales for the period count, so SIPNAP records whose nota is not among
    // them are left out.
    val nota = switcher.sumberDataLaporan.jualHeads(dari, sampai).map { it.noTrx }.toSet()
    // The bounds are padded with times so that both end days are covered in full.
    return DatabaseHelper.database.daftar<SipnapEntity>("SELECT * FROM Sipnap WHERE tanggal BETWEEN ? AND ? ORDER BY tanggal, noTrx",
        "$dari 00:00:00", "$sampai 23:59:59").filter { it.noTrx in nota }
}

/** Rekap penjualan obat narkotika/psikotropika per obat: jumlah nota, qty dan nilai jual (subtotal setelah diskon). */
internal fun rekapNafza(dari: String, sampai: String, periode: String, switcher: RepositorySwitcher, fmt: (Double) -> String): ListReportData {
    val catatan = catatanSipnap(dari, sampai, switcher)
    // Value comes from sale lines matching a (nota, item) pair of the SIPNAP records. If a nota
    // has two lines of the same drug, both are summed.
    val pasangan = catatan.map { it.noTrx to it.kodeBarang }.toSet()
    val nilai = switcher.sumberDataLaporan.jualDetailsPeriode(dari, sampai).filter { (it.noTrx to it.kodeBarang) in pasangan }
        .groupBy { it.kodeBarang.orEmpty() }.mapValues { (_, d) -> d.sumOf { it.subTotal } }
    val golongan = golonganObat()
    // Rows are ordered by item code, and the name and unit are taken from the first record of each
    // code.
    val obat = catatan.groupBy { it.kodeBarang.orEmpty() }.toSortedMap()
    // The Nota footer counts distinct notas across all drugs, so a nota with two drugs counts once
    // there but once in each drug's row.
    return ListReportData(
        title = "REKAP NARKOTIKA/PSIKOTROPIKA", periode = periode,
        headers = listOf("Kode", "Nama Obat", "Golongan", "Satuan", "Nota", "Qty", "Nilai"),
        rows = obat.map { (kode, c) ->
            listOf(kode, c.first().namaBarang.orEmpty(), golongan[kode].orEmpty(), c.first().satuan.orEmpty(), c.map { it.noTrx }.distinct().size.toString(),
                fmt(c.sumOf { it.qty }), fmt(nilai[kode] ?: 0.0))
        },
        footerRow = listOf("TOTAL", "${obat.size} obat", "", "", catatan.map { it.noTrx }.distinct().size.toString(),
            fmt(catatan.sumOf { it.qty }), fmt(nilai.values.sum())),
    )
}

/** Rincian catatan SIPNAP per baris nota dengan data pasien dan dokter. */
internal fun pasienNafza(dari: String, sampai: String, periode: String, switcher: RepositorySwitcher, fmt: (Double) -> String): ListReportData {
    val catatan = catatanSipnap(dari, sampai, switcher)
    // The footer counts notas by distinct noTrx and patients by distinct NIK.
    return ListReportData(
        title = "LAPORAN PASIEN NAFZA", periode = periode, landscape = true,
        headers = listOf("Tanggal", "No. Nota", "Obat", "Qty", "Satuan", "Pasien", "NIK", "Alamat", "Dokter", "No. SIP", "Asal Resep"),
        rows = catatan.map {
            listOf(it.tanggal.orEmpty(), it.noTrx, it.namaBarang.orEmpty(), fmt(it.qty), it.satuan.orEmpty(), it.namaPasien, it.nik, it.alamat,
                it.dokter, it.noSip, it.asalResep)
        },
        footerRow = listOf("TOTAL", "${catatan.map { it.noTrx }.distinct().size} nota", "", fmt(catatan.sumOf { it.qty }), "",
            "${catatan.map { it.nik }.distinct().size} pasien", "", "", "", "", ""),
    )
}
