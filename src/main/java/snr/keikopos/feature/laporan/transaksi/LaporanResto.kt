/*
 * Builds the food-and-beverage reports. "Penggunaan Stok" is answered directly by a SQL union of
 * production material use and stock usage. For every other name, the period's sales heads are
 * restricted to notes that have a restaurant order row, and the details are restricted to those
 * notes. Those notes are then either grouped by table, order type or waiter, or listed with their
 * charge split into regional tax and service. The order map is built once and serves both as the
 * filter and as the source of the grouping keys and table numbers.
 */
package snr.keikopos.feature.laporan.transaksi

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.penjualan.kelompokPenjualan
import snr.keikopos.feature.laporan.penjualan.susunRingkasanPenjualan
import snr.keikopos.feature.sections.FilterLaporan
import snr.keikopos.feature.sections.SalesGroupNilaiDesc5
import snr.keikopos.feature.sections.SalesGroupNilaiDesc6
import snr.keikopos.feature.sections.SalesGroupNilaiDescInGroup
import snr.keikopos.feature.transaksi.resto.RestoTaxConfig
import snr.keikopos.shared.repository.RepositorySwitcher

/** Pemakaian satu bahan pada satu tanggal (SPK dan layar Penggunaan Stok): qty yang keluar dan nilainya (qty × HPP saat keluar). */
internal data class PemakaianBahan(
    val tanggal: String = "",
    val kodeBahan: String = "",
    val nama: String? = null,
    val satuan: String? = null,
    val qty: Double = 0.0,
    val nilai: Double = 0.0,
)

/**
 * Laporan F&B dari nota yang punya order restoran (meja, tipe order, pelayan): ringkasan per
 * meja/tipe order/pelayan, pajak daerah dan service per nota, serta pemakaian bahan harian.
 */
internal fun laporanResto(nama: String, f: FilterLaporan, switcher: RepositorySwitcher): ListReportData {
    val fmt = ::formatReportNumber
    val (dari, sampai, periode) = periodeFilter(f)
    val db = DatabaseHelper.database
    if (nama == "Penggunaan Stok") {
        // The inner union takes material actually sent (qtyDikirim > 0) on non-deleted,
        // non-cancelled production orders plus non-deleted stock usage, each with its date cut to
        // the day. The outer query sums qty and qty × hpp per day and material. The LEFT JOIN
        // keeps materials with no Barang row, leaving their name and unit null. Rows come ordered
        // by date and code unless sort is "nama", which re-sorts by date and then name.
        val pakai = db.daftar<PemakaianBahan>(
            "SELECT p.tanggal, p.kodeBahan, b.nama, b.satuan, SUM(p.qty) AS qty, SUM(p.qty * p.hpp) AS nilai FROM (" +
                "SELECT substr(o.tanggal, 1, 10) AS tanggal, m.kodeBahan, m.qtyDikirim AS qty, m.hpp FROM ProductionMaterialUse m " +
                "JOIN ProductionOrder o ON o.noSpk = m.noSpk WHERE m.isDeleted = 0 AND o.isDeleted = 0 AND o.status <> 'CANCELLED' AND m.qtyDikirim > 0 " +
                "UNION ALL SELECT substr(tanggal, 1, 10), kodeBarang, qty, hpp FROM StockUsage WHERE isDeleted = 0) p " +
                "LEFT JOIN Barang b ON b.kode = p.kodeBahan WHERE p.tanggal BETWEEN ? AND ? GROUP BY p.tanggal, p.kodeBahan ORDER BY 1, 2",
            dari, sampai,
        ).let { l -> if (f.sort == "nama") l.sortedWith(compareBy({ it.tanggal }, { it.nama })) else l }
        return ListReportData(
            title = "PENGGUNAAN STOK", periode = periode,
            headers = listOf("Tanggal", "Kode", "Nama Bahan", "Satuan", "Qty", "Nilai"),
            rows = pakai.map { listOf(it.tanggal, it.kodeBahan, it.nama.orEmpty(), it.satuan.orEmpty(), fmt(it.qty), fmt(it.nilai)) },
            footerRow = listOf("TOTAL", "", "", "", fmt(pakai.sumOf { it.qty }), fmt(pakai.sumOf { it.nilai })),
        )
    }
    /**
     * All restaurant orders are loaded without a date filter. The period restriction comes from
     * jualHeads.
     */
    val order = db.orderRestoranDao().selectAll().associateBy { it.noTrx }
    val heads = switcher.sumberDataLaporan.jualHeads(dari, sampai).filter { it.noTrx in order }
    val nota = heads.map { it.noTrx }.toSet()
    /**
     * Details are kept only for notes that survived the order filter, so every group total counts
     * restaurant notes only.
     */
    val details = switcher.sumberDataLaporan.jualDetailsPeriode(dari, sampai).filter { it.noTrx in nota }
    /**
     * Each grouping branch supplies a key from the note's order row. Notes whose field is null
     * share the empty-string group, and each list is sorted with its own comparator before being
     * laid out.
     */
    return when (nama) {
        "Penjualan per Meja" -> susunRingkasanPenjualan("PENJUALAN PER MEJA", periode, "Meja",
            kelompokPenjualan(heads, details) { h, _ -> order[h.noTrx]?.noMeja.orEmpty() }.sortedWith(SalesGroupNilaiDesc5<Any>()), fmt)
        "Penjualan per Tipe Order" -> susunRingkasanPenjualan("PENJUALAN PER TIPE ORDER", periode, "Tipe Order",
            kelompokPenjualan(heads, details) { h, _ -> order[h.noTrx]?.tipeOrder.orEmpty() }.sortedWith(SalesGroupNilaiDesc6<Any>()), fmt)
        "Penjualan per Pelayan" -> susunRingkasanPenjualan("PENJUALAN PER PELAYAN", periode, "Pelayan",
            kelompokPenjualan(heads, details) { h, _ -> order[h.noTrx]?.namaPelayan.orEmpty() }.sortedWith(SalesGroupNilaiDescInGroup<Any>()), fmt)
        else -> {
            // Nota resto mencatat pajak daerah + service bersama di charge; dibagi menurut persentase yang berlaku.
            val pajak = RestoTaxConfig.muat()
            // The share of the combined charge that belongs to regional tax. Example: 10% tax and
            // 5% service give 10/15 ≈ 0.667, so a charge of 15,000 splits into 10,000 tax and
            // 5,000 service. If both percentages are 0, the share is 0 and the whole charge lands
            // in the service column.
            val bagianPajak = (pajak.pajakDaerahPersen + pajak.servicePersen).let { if (it != 0.0) pajak.pajakDaerahPersen / it else 0.0 }
            // The subtotal per note is the sum of its detail subTotal values. A note with no
            // details shows 0.
            val subtotal = details.groupBy { it.noTrx }.mapValues { (_, d) -> d.sumOf { it.subTotal } }
            // An empty status keeps every note. "lunas" keeps notes with lunas == 1, and any other
            // value keeps the rest.
            val dipilih = heads.filter { f.status.isEmpty() || (f.status == "lunas") == (it.lunas == 1) }
            // Returns tax, service and the whole charge, in the column order of the header. The
            // footer applies the same split to the summed charge.
            fun baris(c: Double) = listOf(c * bagianPajak, c - c * bagianPajak, c)
            ListReportData(
                title = "HUTANG PAJAK & SERVIS", periode = periode, landscape = true,
                headers = listOf("Tanggal", "No. Nota", "Meja", "Subtotal", "Pajak Daerah", "Service", "Pajak + Service", "Grand Total"),
                rows = dipilih.map { h ->
                    listOf(h.tanggal.orEmpty().take(16), h.noTrx, order[h.noTrx]?.noMeja ?: "-", fmt(subtotal[h.noTrx] ?: 0.0)) +
                        baris(h.charge ?: 0.0).map(fmt) + fmt(h.total)
                },
                footerRow = listOf("TOTAL", "${dipilih.size} nota", "", fmt(dipilih.sumOf { subtotal[it.noTrx] ?: 0.0 })) +
                    baris(dipilih.sumOf { it.charge ?: 0.0 }).map(fmt) + fmt(dipilih.sumOf { it.total }),
            )
        }
    }
}
