/*
 * Dispatches the stock reports by name. The item list is loaded lazily, so only branches that use
 * it read it; it is sorted by code when sort is "kode" and by name otherwise. The mutation reports
 * rebuild per-location stock-card rows through mutasiBarang and sum them per item. The idle-item
 * report compares each item's last sale date with a cutoff, and the fallback "Penjualan & Stok"
 * joins period sales to current stock.
 */
package snr.keikopos.feature.laporan.transaksi

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.helper.todayStr
import snr.keikopos.feature.laporan.stock.buildKartuStockData
import snr.keikopos.feature.laporan.stock.stokAwal
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.feature.sections.FilterLaporan
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.rentangHari

/** Tanggal nota aktif terakhir yang menjual [kodeBarang]. */
internal data class JualTerakhir(val kodeBarang: String = "", val tanggal: String = "")

/** Jumlah masuk/keluar satu komponen mutasi (jenis transaksi) sebuah barang. */
private data class KomponenMutasi(val komponen: String, val transaksi: Int, val masuk: Double, val keluar: Double)

/**
 * Laporan stok: hasil opname, mutasi per barang (ringkas dan per komponen, dari baris kartu stok),
 * stok per varian, barang berstok yang tidak terjual, dan penjualan dibanding stok.
 */
internal fun laporanStok(nama: String, f: FilterLaporan, switcher: RepositorySwitcher): ListReportData {
    val fmt = ::formatReportNumber
    val (dari, sampai, periode) = periodeFilter(f)
    val db = DatabaseHelper.database
    /**
     * The item list is lazy because the opname branch never touches it.
     */
    val barang by lazy { switcher.barangRepository.getVBarangList().let { l -> if (f.sort == "kode") l.sortedBy { it.kode } else l.sortedBy { it.nama } } }
    /**
     * Opname rows are fetched for the day range that rentangHari derives from the period, and
     * deleted rows are skipped. The footer sums system stock, physical stock, difference and
     * difference value; the HPP column is left blank.
     */
    return when (nama) {
        "Opname" -> rentangHari(dari, sampai).let { (a, b) -> db.stockOpnameDao().selectAll(a, b) }.filter { !it.isDeleted }.let { l ->
            ListReportData(
                title = "HASIL STOCK OPNAME", periode = periode, landscape = true,
                headers = listOf("Tanggal", "No. Opname", "Kode", "Nama", "Lokasi", "Stok Sistem", "Fisik", "Selisih", "HPP", "Nilai Selisih"),
                rows = l.map {
                    listOf(it.tanggal.orEmpty().take(10), it.noTrx, it.kodeBarang.orEmpty(), it.namaBarang.orEmpty(), it.lokasi.orEmpty(),
                        fmt(it.sebelum ?: 0.0), fmt(it.sekarang ?: 0.0), fmt(it.selisih ?: 0.0), fmt(it.hpp ?: 0.0), fmt(it.subTotal ?: 0.0))
                },
                footerRow = listOf("TOTAL", "", "", "", "", fmt(l.sumOf { it.sebelum ?: 0.0 }), fmt(l.sumOf { it.sekarang ?: 0.0 }),
                    fmt(l.sumOf { it.selisih ?: 0.0 }), "", fmt(l.sumOf { it.subTotal ?: 0.0 })),
            )
        }
        "Mutasi Stok", "Mutasi Stok Detail" -> {
            // Items without any card row in the period are left out of both mutation reports.
            val mutasi = barang.mapNotNull { b -> mutasiBarang(b, dari, sampai)?.let { b to it } }
            // Closing stock is opening stock plus the sum of masuk − keluar over all components.
            // Example: an opening of 10 with 5 in and 3 out closes at 12.
            if (nama == "Mutasi Stok") ListReportData(
                title = "MUTASI STOK", periode = periode,
                headers = listOf("Kode", "Nama", "Satuan", "Stok Awal", "Masuk", "Keluar", "Stok Akhir"),
                rows = mutasi.map { (b, m) ->
                    listOf(b.kode, b.nama, b.satuan.orEmpty(), fmt(m.first), fmt(m.second.sumOf { it.masuk }), fmt(m.second.sumOf { it.keluar }),
                        fmt(m.first + m.second.sumOf { it.masuk - it.keluar }))
                },
                footerRow = listOf("TOTAL", "", "", fmt(mutasi.sumOf { it.second.first }), fmt(mutasi.sumOf { it.second.second.sumOf { k -> k.masuk } }),
                    fmt(mutasi.sumOf { it.second.second.sumOf { k -> k.keluar } }),
                    fmt(mutasi.sumOf { it.second.first + it.second.second.sumOf { k -> k.masuk - k.keluar } })),
            ) else ListReportData(
                title = "MUTASI STOK DETAIL", periode = periode,
                groups = mutasi.map { (b, m) ->
                    ReportGroup(
                        headerData = listOf("${b.kode} — ${b.nama}", "Stok Awal: ${fmt(m.first)}",
                            "Stok Akhir: ${fmt(m.first + m.second.sumOf { it.masuk - it.keluar })}"),
                        columnHeaders = listOf("Komponen", "Transaksi", "Masuk", "Keluar"),
                        rows = m.second.map { listOf(it.komponen, it.transaksi.toString(), fmt(it.masuk), fmt(it.keluar)) },
                        totalRow = listOf("TOTAL", m.second.sumOf { it.transaksi }.toString(), fmt(m.second.sumOf { it.masuk }),
                            fmt(m.second.sumOf { it.keluar })),
                    )
                },
            )
        }
        "Stok per Varian" -> {
            // Maps each code to its item together with its position, so variants follow the same
            // order as the item list.
            val perKode = barang.withIndex().associate { it.value.kode to it }
            // Variants whose item is not in the list are dropped first, which is what keeps the
            // later `!!` lookups from failing. Ties are broken by attr1 and then attr2Value.
            val varian = switcher.sumberDataStok.varianSemua().filter { it.kodeBarang in perKode }
                .sortedWith(compareBy({ perKode[it.kodeBarang]!!.index }, { it.attr1 }, { it.attr2Value }))
            // The period line shows today's date because variant stock is a current figure, not a
            // period figure.
            ListReportData(
                title = "STOK PER VARIAN", periode = "Per ${todayStr()}",
                headers = listOf("Kode", "Nama", "Varian", "Barcode", "Stok", "HPP", "Nilai"),
                rows = varian.map { v ->
                    listOf(v.kodeBarang, perKode[v.kodeBarang]!!.value.nama, listOfNotNull(v.attr1, v.attr2Value, v.attr3Value)
                        .filter { it.isNotBlank() }.joinToString(" / "), v.barcode.orEmpty(), fmt(v.stok), fmt(v.hargaModal), fmt(v.stok * v.hargaModal))
                },
                footerRow = listOf("TOTAL", "", "", "", fmt(varian.sumOf { it.stok }), "", fmt(varian.sumOf { it.stok * it.hargaModal })),
            )
        }
        "Barang Tidak Bergerak" -> {
            val akhir = LocalDate.parse(sampai)
            // The cutoff is minAge days before the end date when minAge parses as a whole number,
            // and the period start otherwise. Example: minAge 30 gives the date thirty days before
            // sampai.
            val batas = f.minAge.trim().toLongOrNull()?.let { akhir.minusDays(it).toString() } ?: dari
            // The last sale per item is taken from all non-deleted notes up to the end of the
            // sampai day, not only from those inside the period.
            val terakhir = db.daftar<JualTerakhir>(
                "SELECT d.kodeBarang, MAX(h.tanggal) AS tanggal FROM JualDetail d JOIN JualHead h ON h.noTrx = d.noTrx " +
                    "WHERE h.isDeleted = 0 AND d.isDeleted = 0 AND h.tanggal <= ? GROUP BY d.kodeBarang",
                "$sampai 23:59:59",
            ).associate { it.kodeBarang to it.tanggal.take(10) }
            // Keeps items with positive stock whose last sale is before the cutoff. A never-sold
            // item maps to "", which sorts before any date and therefore qualifies. Items are
            // ordered oldest sale first, with never-sold items first because their key is null.
            val diam = barang.filter { it.stok > 0 && (terakhir[it.kode] ?: "") < batas }
                .sortedWith(compareBy(nullsFirst<String>()) { terakhir[it.kode] })
            ListReportData(
                title = "BARANG TIDAK BERGERAK", periode = "Tidak terjual sejak $batas s/d $sampai",
                headers = listOf("Kode", "Nama", "Jenis", "Stok", "HPP", "Nilai Stok", "Terakhir Terjual", "Hari"),
                rows = diam.map { b ->
                    val t = terakhir[b.kode]
                    // The day count runs from the last sale to the end date. A never-sold item
                    // shows "Belum pernah" and "-".
                    listOf(b.kode, b.nama, b.jenis.orEmpty(), fmt(b.stok), fmt(b.effectiveHpp), fmt(b.stok * b.effectiveHpp), t ?: "Belum pernah",
                        t?.let { ChronoUnit.DAYS.between(LocalDate.parse(it), akhir).toString() } ?: "-")
                },
                footerRow = listOf("TOTAL", "${diam.size} barang", "", fmt(diam.sumOf { it.stok }), "", fmt(diam.sumOf { it.stok * it.effectiveHpp }), "", ""),
            )
        }
        else -> {
            val terjual = switcher.sumberDataLaporan.jualDetailsPeriode(dari, sampai).groupBy { it.kodeBarang.orEmpty() }
            // Keeps items that have non-zero stock or any sale in the period, so items with
            // negative stock are listed too.
            val l = barang.filter { it.stok != 0.0 || it.kode in terjual }
            // The quantity is in base units (qty × konversi), and the value is the sum of detail
            // subTotal.
            fun qty(b: v_BarangModel) = terjual[b.kode].orEmpty().sumOf { it.qty * it.konversi }
            fun nilai(b: v_BarangModel) = terjual[b.kode].orEmpty().sumOf { it.subTotal }
            ListReportData(
                title = "PENJUALAN & STOK", periode = periode,
                headers = listOf("Kode", "Nama", "Satuan", "Qty Terjual", "Penjualan", "Stok", "Nilai Stok"),
                rows = l.map { b -> listOf(b.kode, b.nama, b.satuan.orEmpty(), fmt(qty(b)), fmt(nilai(b)), fmt(b.stok), fmt(b.stok * b.effectiveHpp)) },
                footerRow = listOf("TOTAL", "", "", fmt(l.sumOf(::qty)), fmt(l.sumOf(::nilai)), fmt(l.sumOf { it.stok }),
                    fmt(l.sumOf { it.stok * it.effectiveHpp })),
            )
        }
    }
}

/**
 * Stok awal dan mutasi per komponen barang [b] pada periode, dari baris kartu stok tiap lokasi
 * stoknya (transfer jadi keluar di lokasi asal dan masuk di tujuan, opname berlaku untuk
 * lokasinya), dijumlahkan; null bila tidak ada mutasi.
 */
private fun mutasiBarang(b: v_BarangModel, dari: String, sampai: String): Pair<Double, List<KomponenMutasi>>? {
    // One card is built per stock row of the item, using that row's qty and location. runBlocking
    // waits for each card build on the calling thread.
    val kartu = DatabaseHelper.database.stockDao().selectByKode(b.kode).map { s ->
        runBlocking { buildKartuStockData(b.kode, s.qty, dari, sampai, s.lokasi, ProductionLabels.get(null)) }
    }
    val rows = kartu.flatMap { it.rows }
    // Returning null here is what removes items without movement from the mutation reports.
    if (rows.isEmpty()) return null
    // Rows from every location are pooled and grouped by tipe in string order. Each group has its
    // in and out quantities summed and its distinct transactions counted.
    val komponen = rows.groupBy { it.tipe }.toSortedMap().map { (k, r) ->
        KomponenMutasi(k, r.map { it.noTrx }.distinct().size, r.sumOf { it.masuk }, r.sumOf { it.keluar })
    }
    // Opening stock is the sum of the opening stock of each location's card.
    return kartu.sumOf { it.stokAwal } to komponen
}
