/*
 * Builds the per-unit stock reports. The constructor loads active units, item names, purchase
 * headers, and the unit-tagged rows of sales, sales returns, purchase returns and SPK dispatches,
 * each grouped by unit id. `gerak` rebuilds one unit's movement list, inferring its incoming qty
 * because that qty is not stored. The cached map of those lists feeds the opening balances and the
 * history, mutation, card and purchase reports. The stock, ageing and WIP reports read unit fields
 * directly.
 */
package snr.keikopos.feature.laporan.produksi

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.helper.todayStr
import snr.keikopos.feature.sections.FilterLaporan
import snr.keikopos.shared.laporan.SumberDataLaporan

/** Satu baris transaksi yang menyebut satu unit (jual, retur, bahan SPK), dibaca lewat query gabung. */
internal data class BarisTrxUnit(
    val unitId: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val pihak: String? = null,
    val qty: Double = 0.0,
    val nilai: Double = 0.0,
    val hpp: Double = 0.0,
    val status: String? = null,
    val tglBatal: String? = null,
)

/** Satu gerak stok unit: [masuk]/[keluar] pada [tanggal] karena transaksi [jenis] nomor [noTrx] dengan [pihak]. */
internal data class GerakUnit(
    val tanggal: String,
    val jenis: String,
    val noTrx: String,
    val pihak: String,
    val masuk: Double,
    val keluar: Double,
)

/**
 * Laporan Stok Unit dari database yang sedang dibuka: unit aktif, transaksi yang menyebut unitnya
 * (beli, jual, retur, SPK) dan gerak stok tiap unit. Tanggal dibandingkan per hari ("yyyy-MM-dd").
 */
internal class LaporanUnit(private val f: FilterLaporan, sumber: SumberDataLaporan) {
    /**
     * Captured at construction; every query below runs against the database open at that moment.
     */
    private val db = DatabaseHelper.database
    private val fmt = ::formatReportNumber
    private val dari = f.dari.take(10)
    private val sampai = f.sampai.take(10)
    private val periode = "Periode: $dari s/d $sampai"
    /**
     * Item names keyed by item code, used before a unit's own name.
     */
    private val namaBarang = db.barangDao().selectAllList().associate { it.kode to it.nama }
    /**
     * Purchase headers keyed by `noTrx`, used to date and describe a unit's incoming movement.
     */
    private val beli = sumber.beliSemuaHeads().associateBy { it.noTrx }

    /**
     * The query orders units by item code and barcode. That order is also the default report order
     * when the sort filter is neither "kode" nor "nama".
     */
    private val unit: List<BarangUnitEntity> = db.daftar("SELECT * FROM BarangUnit WHERE isDeleted = ? ORDER BY kodeBarang, barcode", 0)
    /**
     * A missing customer name becomes the bound "UMUM". Value is the line subtotal and HPP is hpp
     * × qty. Rows come out by date, and `groupBy` keeps that order within each unit.
     */
    private val jual: Map<String, List<BarisTrxUnit>> = db.daftar<BarisTrxUnit>(
        "SELECT d.unitId, d.noTrx, h.tanggal, COALESCE(h.namaCustomer, ?) AS pihak, d.qty, d.subTotal AS nilai, " +
            "d.hpp * d.qty AS hpp FROM JualDetail d JOIN JualHead h ON h.noTrx = d.noTrx " +
            "WHERE d.unitId IS NOT NULL AND d.isDeleted = 0 AND h.isDeleted = 0 ORDER BY h.tanggal", "UMUM",
    ).groupBy { it.unitId }
    /**
     * Return rows carry only qty, so `nilai` and `hpp` stay at their default of 0. A null party
     * becomes empty text later.
     */
    private val returJual: Map<String, List<BarisTrxUnit>> = db.daftar<BarisTrxUnit>(
        "SELECT d.unitId, h.idReturJual AS noTrx, h.tanggalTransaksi AS tanggal, h.namaCustomer AS pihak, d.qtyRetur AS qty " +
            "FROM ReturJualDetail d JOIN ReturJualHead h ON h.idReturJual = d.noTrx WHERE d.unitId IS NOT NULL AND d.isDeleted = 0 AND h.isDeleted = 0",
    ).groupBy { it.unitId }
    /**
     * Same shape as sales returns, but the party is the supplier.
     */
    private val returBeli: Map<String, List<BarisTrxUnit>> = db.daftar<BarisTrxUnit>(
        "SELECT d.unitId, h.idRetur AS noTrx, h.tanggalTransaksi AS tanggal, h.namaSupplier AS pihak, d.qtyRetur AS qty " +
            "FROM ReturBeliDetail d JOIN ReturBeliHead h ON h.idRetur = d.noTrx WHERE d.unitId IS NOT NULL AND d.isDeleted = 0 AND h.isDeleted = 0",
    ).groupBy { it.unitId }

    /** Roll yang sudah keluar untuk SPK: tanggal kirim (atau tanggal SPK), rekanan, qty, HPP, status SPK dan tanggal batalnya. */
    private val spk: Map<String, List<BarisTrxUnit>> = db.daftar<BarisTrxUnit>(
        "SELECT m.unitId, m.noSpk AS noTrx, COALESCE(o.tglKirim, o.tanggal) AS tanggal, r.nama AS pihak, m.qtyDikirim AS qty, m.hpp, o.status, " +
            "date(o.updatedAt / 1000, 'unixepoch', 'localtime') AS tglBatal FROM ProductionMaterialUse m JOIN ProductionOrder o ON o.noSpk = m.noSpk " +
            "LEFT JOIN Rekanan r ON r.id = o.rekananId WHERE m.unitId IS NOT NULL AND m.qtyDikirim > ? AND m.isDeleted = 0 AND o.isDeleted = 0",
        0.0,
    ).groupBy { it.unitId }

    /**
     * Gerak stok unit [u] urut tanggal. Stok unit hanya turun karena dijual dan jadi 0 saat habis
     * dipakai SPK, jadi qty masuknya = stok sekarang + terjual (+ yang dipakai SPK bila habis).
     * Kirim ke SPK (titip rekanan atau produksi sendiri) = keluar; SPK batal mengembalikannya.
     */
    private fun gerak(u: BarangUnitEntity): List<GerakUnit> {
        // Sales of this unit, in date order.
        val j = jual[u.id].orEmpty()
        val s = spk[u.id].orEmpty()
        // Incoming qty = sold qty + current stock. A unit that is "HABIS" adds its non-cancelled
        // SPK qty instead of stock. Sold 3 with stock 5 gives 8; sold 3 with 7 sent to an SPK and
        // status HABIS gives 10.
        val awal = j.sumOf { it.qty } + if (u.status == "HABIS") s.filter { it.status != "CANCELLED" }.sumOf { it.qty } else u.stok
        // With no matching purchase, the entry becomes "MASUK", dated by the unit's creation, with
        // its DO number and supplier.
        val b = u.noTrxBeli?.let { beli[it] }
        // Dates, numbers and parties fall back to the unit's own fields whenever the purchase
        // header is missing.
        val masuk = GerakUnit((b?.tanggal ?: u.created).orEmpty(), if (b != null) "BELI" else "MASUK", b?.noTrx ?: u.noDo.orEmpty(),
            (b?.namaSupplier ?: u.namaSupplier).orEmpty(), awal, 0.0)
        // Sorted by day only. `sortedBy` is stable, so same-day entries keep this order: incoming,
        // sales, sales returns, purchase returns, SPK. An earlier-dated movement can come before
        // the incoming entry.
        return (listOf(masuk) +
            j.map { GerakUnit(it.tanggal.orEmpty(), "JUAL", it.noTrx, it.pihak.orEmpty(), 0.0, it.qty) } +
            returJual[u.id].orEmpty().map { GerakUnit(it.tanggal.orEmpty(), "RETUR JUAL", it.noTrx, it.pihak.orEmpty(), it.qty, 0.0) } +
            returBeli[u.id].orEmpty().map { GerakUnit(it.tanggal.orEmpty(), "RETUR BELI", it.noTrx, it.pihak.orEmpty(), 0.0, it.qty) } +
            s.flatMap {
                // A row with a joined partner name is a consignment ("TITIP"); a row without one
                // is own use ("PAKAI").
                val kirim = GerakUnit(it.tanggal.orEmpty(), if (it.pihak != null) "TITIP SPK" else "PAKAI SPK", it.noTrx, it.pihak.orEmpty(), 0.0, it.qty)
                // A cancelled SPK adds a matching return dated by its update day, so the dispatch
                // nets to zero.
                if (it.status == "CANCELLED") listOf(kirim, GerakUnit(it.tglBatal.orEmpty(), "BATAL SPK", it.noTrx, it.pihak.orEmpty(), it.qty, 0.0))
                else listOf(kirim)
            }).sortedBy { it.tanggal.take(10) }
    }

    /**
     * Built once, for every unit, on first access. Every report in this instance then shares these
     * lists.
     */
    private val gerakUnit by lazy { unit.associateWith { gerak(it) } }

    /**
     * Prefers the item master name over the unit's stored name.
     */
    private fun nama(u: BarangUnitEntity) = namaBarang[u.kodeBarang] ?: u.nama.orEmpty()
    /**
     * The day range is inclusive at both ends.
     */
    private fun diPeriode(g: GerakUnit) = g.tanggal.take(10) in dari..sampai
    /**
     * The balance is everything strictly before the period start. Incoming 10 and a sale of 3
     * before the start give an opening balance of 7.
     */
    private fun saldoAwal(u: BarangUnitEntity) = gerakUnit.getValue(u).filter { it.tanggal.take(10) < dari }.sumOf { it.masuk - it.keluar }
    /**
     * Units with no movement in the period are left out of history, mutation and card reports.
     */
    private fun adaGerak(u: BarangUnitEntity) = gerakUnit.getValue(u).any(::diPeriode)

    /** Unit yang masih dipegang (belum terjual atau habis dipakai) dan masih bersisa. */
    private val stokAda by lazy {
        // Keeps only units with stock above 0 that are not sold out or used up, in the order the
        // sort filter asks for.
        unit.filter { it.stok > 0 && it.status != "TERJUAL" && it.status != "HABIS" }.let(::urut)
    }

    /**
     * Any other sort value keeps the query order: item code, then barcode.
     */
    private fun urut(l: List<BarangUnitEntity>) = when (f.sort) {
        "kode" -> l.sortedWith(compareBy({ it.kodeBarang }, { it.barcode }))
        "nama" -> l.sortedWith(compareBy({ nama(it) }, { it.barcode }))
        else -> l
    }

    /** Semua unit aktif: posisi terakhirnya (transaksi dan lawan transaksi terakhir), stok dan nilai HPP. */
    fun stokUnit(): ListReportData {
        // Includes every active unit, even sold or used-up ones with no stock.
        val l = urut(unit)
        // The period label is today's date, not the filter range.
        return ListReportData(title = "LAPORAN STOK UNIT", periode = "Per ${todayStr()}", landscape = true,
            headers = listOf("Barcode", "Kode", "Nama", "No. DO", "Lokasi", "Stok", "HPP", "Nilai HPP", "Status", "No. Trx", "Supplier/Customer/Rekanan"),
            rows = l.map { u ->
                val akhir = gerakUnit.getValue(u).last()
                // The last movement supplies the transaction and the party. It always exists,
                // because `gerak` always adds the incoming entry. For a unit in WIP status,
                // `rekananWip` is shown when it is set.
                listOf(u.barcode, u.kodeBarang, nama(u), u.noDo.orEmpty(), u.lokasi.orEmpty(), fmt(u.stok), fmt(u.hpp), fmt(u.stok * u.hpp),
                    u.status, akhir.noTrx, if (u.status == "WIP") u.rekananWip ?: akhir.pihak else akhir.pihak)
            },
            footerRow = listOf("TOTAL", "${l.size} unit", "", "", "", fmt(l.sumOf { it.stok }), "", fmt(l.sumOf { it.stok * it.hpp }), "", "", ""))
    }

    /** Semua transaksi unit pada periode, per unit, dengan saldo berjalan dari saldo sebelum periode. */
    fun riwayatUnit(): ListReportData {
        // Units with movement in the period, ordered by barcode and paired with their in-period
        // movements.
        val l = unit.filter(::adaGerak).sortedBy { it.barcode }.map { u -> u to gerakUnit.getValue(u).filter(::diPeriode) }
        // Flattened only to total the Masuk and Keluar columns in the footer.
        val g = l.flatMap { it.second }
        return ListReportData(title = "RIWAYAT UNIT", periode = periode, landscape = true,
            headers = listOf("Barcode", "Kode", "Tanggal", "Transaksi", "No. Trx", "Supplier/Customer/Rekanan", "Masuk", "Keluar", "Saldo"),
            rows = l.flatMap { (u, gu) ->
                var saldo = saldoAwal(u)
                gu.map {
                    // The running balance starts from the pre-period balance, so 10 followed by a
                    // sale of 3 shows 7.
                    saldo += it.masuk - it.keluar
                    listOf(u.barcode, u.kodeBarang, it.tanggal, it.jenis, it.noTrx, it.pihak, fmt(it.masuk), fmt(it.keluar), fmt(saldo))
                }
            },
            footerRow = listOf("TOTAL", "${l.size} unit", "", "", "", "", fmt(g.sumOf { it.masuk }), fmt(g.sumOf { it.keluar }), ""))
    }

    /** Ringkasan gerak per unit pada periode: saldo awal, beli, retur jual, jual, retur beli, SPK, saldo akhir. */
    fun mutasiUnit(): ListReportData {
        val rows = unit.filter(::adaGerak).map { u ->
            val g = gerakUnit.getValue(u).filter(::diPeriode)
            // Each transaction type moves only one side, so masuk + keluar is simply its size.
            fun jml(vararg jenis: String) = g.filter { it.jenis in jenis }.sumOf { it.masuk + it.keluar }
            // The opening balance is everything dated before the period start.
            val awal = saldoAwal(u)
            // Net SPK = dispatched − returned on cancel; 7 dispatched and then cancelled gives 0.
            val spkBersih = jml("TITIP SPK", "PAKAI SPK") - jml("BATAL SPK")
            // Seven numbers per row. The middle columns are unsigned sizes, while the closing
            // balance applies each movement's sign.
            listOf(awal, jml("BELI", "MASUK"), jml("RETUR JUAL"), jml("JUAL"), jml("RETUR BELI"), spkBersih, awal + g.sumOf { it.masuk - it.keluar })
                .let { n -> listOf(u.barcode, u.kodeBarang, nama(u)) to n }
        }
        // The footer sums all seven columns, opening and closing balances included.
        return ListReportData(title = "MUTASI UNIT", periode = periode, landscape = true,
            headers = listOf("Barcode", "Kode", "Nama", "Saldo Awal", "Beli/Masuk", "Retur Jual", "Jual", "Retur Beli", "SPK", "Saldo Akhir"),
            rows = rows.map { (t, n) -> t + n.map(fmt) },
            footerRow = listOf("TOTAL", "${rows.size} unit", "") + (0..6).map { i -> fmt(rows.sumOf { it.second[i] }) })
    }

    /** Kartu stok tiap unit yang bergerak pada periode: saldo awal, transaksinya, saldo berjalan. */
    fun kartuUnit(): ListReportData = ListReportData(title = "KARTU UNIT", periode = periode,
        groups = unit.filter(::adaGerak).sortedBy { it.barcode }.map { u ->
            var saldo = saldoAwal(u)
            // Only movements inside the period appear on the card.
            val g = gerakUnit.getValue(u).filter(::diPeriode)
            // The first row carries the opening balance, dated at the period start.
            val rows = listOf(listOf(dari, "SALDO AWAL", "", "", "", "", fmt(saldo))) + g.map {
                saldo += it.masuk - it.keluar
                // Each row shows the balance after its own movement.
                listOf(it.tanggal, it.jenis, it.noTrx, it.pihak, fmt(it.masuk), fmt(it.keluar), fmt(saldo))
            }
            // The total row's last cell is the closing balance after the final movement.
            ReportGroup(headerData = listOf("${u.barcode} — ${u.kodeBarang} ${nama(u)}"),
                columnHeaders = listOf("Tanggal", "Transaksi", "No. Trx", "Supplier/Customer/Rekanan", "Masuk", "Keluar", "Saldo"),
                rows = rows, totalRow = listOf("TOTAL", "", "", "", fmt(g.sumOf { it.masuk }), fmt(g.sumOf { it.keluar }), fmt(saldo)))
        })

    /** Umur unit yang masih dipegang per tanggal akhir periode, nilai HPP-nya masuk kolom umurnya. */
    fun umurUnit(): ListReportData {
        // `LocalDate.parse` throws when the end bound is not an ISO day.
        val akhir = LocalDate.parse(sampai)
        // Only held units created on or before the period end are counted. An unparseable creation
        // date gives an age of 0.
        val l = stokAda.filter { it.created.orEmpty().take(10) <= sampai }.map { u ->
            val umur = runCatching { ChronoUnit.DAYS.between(LocalDate.parse(u.created.orEmpty().take(10)), akhir) }.getOrDefault(0L)
            // Under 30 days goes to bucket 0, 30–60 to 1, 61–90 to 2, and over 90 to 3. An age of
            // 45 lands in "30-60 hari".
            val kolom = when { umur < 30 -> 0; umur <= 60 -> 1; umur <= 90 -> 2; else -> 3 }
            // The unit's stock × HPP goes into its own age bucket; the other three buckets get 0.
            Triple(u, umur, (0..3).map { if (it == kolom) u.stok * u.hpp else 0.0 })
        }
        // The footer totals stock and each age bucket separately.
        return ListReportData(title = "UMUR UNIT", periode = "Per $sampai", landscape = true,
            headers = listOf("Barcode", "Kode", "Nama", "Lokasi", "Tgl Dibuat", "Umur (hari)", "Stok", "< 30 hari", "30-60 hari", "60-90 hari", "> 90 hari"),
            rows = l.map { (u, umur, nilai) ->
                listOf(u.barcode, u.kodeBarang, nama(u), u.lokasi.orEmpty(), u.created.orEmpty().take(10), umur.toString(), fmt(u.stok)) + nilai.map(fmt)
            },
            footerRow = listOf("TOTAL", "${l.size} unit", "", "", "", "", fmt(l.sumOf { it.first.stok })) + (0..3).map { i -> fmt(l.sumOf { it.third[i] }) })
    }

    /** Unit yang masih dipegang, dikelompokkan per lokasi; unit WIP di bawah rekanan yang memegangnya. */
    fun stokUnitPerLokasi(): ListReportData = ListReportData(title = "STOK UNIT PER LOKASI", periode = "Per ${todayStr()}",
        groups = stokAda.groupBy { if (it.status == "WIP") "Rekanan ${it.rekananWip.orEmpty()}" else it.lokasi.orEmpty().ifBlank { "-" } }
            .toSortedMap().map { (lokasi, l) ->
                ReportGroup(infoLabels = listOf("Lokasi"), infoValues = listOf(lokasi),
                    columnHeaders = listOf("Barcode", "Kode", "Nama", "Status", "Stok", "HPP", "Nilai HPP"),
                    rows = l.map { listOf(it.barcode, it.kodeBarang, nama(it), it.status, fmt(it.stok), fmt(it.hpp), fmt(it.stok * it.hpp)) },
                    totalRow = listOf("TOTAL", "${l.size} unit", "", "", fmt(l.sumOf { it.stok }), "", fmt(l.sumOf { it.stok * it.hpp })))
            },
        grandTotalRow = listOf("GRAND TOTAL", "${stokAda.size} unit", "", "", fmt(stokAda.sumOf { it.stok }), "", fmt(stokAda.sumOf { it.stok * it.hpp })))

    /** Unit yang masuk lewat nota beli pada periode, dengan qty masuk dan nilai HPP-nya. */
    fun pembelianUnit(): ListReportData {
        // A unit counts only when its first sorted movement is a purchase inside the period.
        // Ordering is by date, then purchase number, then barcode.
        val l = unit.mapNotNull { u -> gerakUnit.getValue(u).first().takeIf { it.jenis == "BELI" && diPeriode(it) }?.let { u to it } }
            .sortedWith(compareBy({ it.second.tanggal }, { it.second.noTrx }, { it.first.barcode }))
        // Value is incoming qty × the unit's current HPP.
        return ListReportData(title = "PEMBELIAN UNIT", periode = periode, landscape = true,
            headers = listOf("Tanggal", "No. Trx", "No. DO", "Supplier", "Barcode", "Kode", "Nama", "Qty", "HPP", "Nilai"),
            rows = l.map { (u, g) -> listOf(g.tanggal.take(10), g.noTrx, u.noDo.orEmpty(), g.pihak, u.barcode, u.kodeBarang, nama(u),
                fmt(g.masuk), fmt(u.hpp), fmt(g.masuk * u.hpp)) },
            footerRow = listOf("TOTAL", "${l.size} unit", "", "", "", "", "", fmt(l.sumOf { it.second.masuk }), "", fmt(l.sumOf { it.second.masuk * it.first.hpp })))
    }

    /** Penjualan unit pada periode per kode produksi unitnya: jumlah unit, qty, penjualan, HPP, laba. */
    fun penjualanUnit(): ListReportData {
        // Only active units are in this map, so sales of other units fall into the "-" group.
        val perId = unit.associateBy { it.id }
        // Sales in the period are grouped by the unit's production code, with a blank or unknown
        // code going to "-". The groups are sorted by code.
        val rows = jual.values.flatten().filter { it.tanggal.orEmpty().take(10) in dari..sampai }
            .groupBy { perId[it.unitId]?.kodeProduksi.orEmpty().ifBlank { "-" } }.toSortedMap()
            .map { (kode, b) -> listOf(kode, b.map { it.unitId }.distinct().size.toString()) to listOf(b.sumOf { it.qty }, b.sumOf { it.nilai }, b.sumOf { it.hpp }) }
        // Profit is appended as sales − HPP, so 100000 − 70000 gives 30000.
        return ListReportData(title = "PENJUALAN UNIT PER KODE PRODUKSI", periode = periode,
            headers = listOf("Kode Produksi", "Unit", "Qty", "Penjualan", "HPP", "Laba"),
            rows = rows.map { (t, n) -> t + (n + (n[1] - n[2])).map(fmt) },
            footerRow = listOf("TOTAL", rows.sumOf { it.first[1].toInt() }.toString()) +
                (0..2).map { i -> rows.sumOf { it.second[i] } }.let { n -> (n + (n[1] - n[2])).map(fmt) })
    }

    /** Unit yang sedang di rekanan (status WIP): SPK dan tanggal kirimnya, lama di rekanan, nilai HPP. */
    fun unitWip(): ListReportData {
        // Days in WIP are counted up to today, whatever the filter period.
        val hariIni = LocalDate.parse(todayStr())
        // Uses the last non-cancelled SPK row for the unit in query order, or null when there is
        // none.
        val l = unit.filter { it.status == "WIP" }.map { u -> u to spk[u.id].orEmpty().lastOrNull { it.status != "CANCELLED" } }
        return ListReportData(title = "UNIT WIP (DI REKANAN)", periode = "Per $hariIni", landscape = true,
            headers = listOf("Barcode", "Kode", "Nama", "Rekanan", "No. SPK", "Tgl Kirim", "Lama (hari)", "Qty", "HPP", "Nilai"),
            rows = l.map { (u, s) ->
                val qty = s?.qty ?: u.stok
                // The cell is left empty when there is no SPK or its date cannot be parsed.
                val lama = runCatching { ChronoUnit.DAYS.between(LocalDate.parse(s?.tanggal.orEmpty().take(10)), hariIni).toString() }.getOrDefault("")
                // The partner prefers `rekananWip`. Qty is the dispatched qty, falling back to the
                // unit's stock when there is no SPK.
                listOf(u.barcode, u.kodeBarang, nama(u), u.rekananWip ?: s?.pihak.orEmpty(), s?.noTrx.orEmpty(), s?.tanggal.orEmpty().take(10), lama,
                    fmt(qty), fmt(u.hpp), fmt(qty * u.hpp))
            },
            footerRow = listOf("TOTAL", "${l.size} unit", "", "", "", "", "", fmt(l.sumOf { it.second?.qty ?: it.first.stok }), "",
                fmt(l.sumOf { (it.second?.qty ?: it.first.stok) * it.first.hpp })))
    }
}
