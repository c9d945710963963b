/*
 * Produces the production reports for one filter. The constructor loads all items, partner names
 * and non-deleted SPKs, sorted by date. Each public method builds one `ListReportData` from those.
 * Material, overhead and result rows are queried per SPK on demand, so each report runs at least
 * one query per SPK it looks at. Column and title words come from labels chosen by the current
 * company's business type.
 */
package snr.keikopos.feature.laporan.produksi

import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionResultEntity
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.ReportGroup
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.helper.todayStr
import snr.keikopos.db.dao.hppStok
import snr.keikopos.feature.produksi.ProductionJournalHelper
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.feature.produksi.hitungSisaTutupSpk
import snr.keikopos.feature.sections.FilterLaporan

/**
 * Laporan Produksi dari database yang sedang dibuka: BOM, SPK beserta bahan, overhead, hasil,
 * pembayaran dan retur rekanannya. SPK masuk periode menurut tanggal SPK; SPK titip menurut
 * tanggal kirimnya (nota titip), hasil menurut tanggal terimanya.
 */
internal class LaporanProduksi(private val f: FilterLaporan) {
    /**
     * Captured once, so an instance keeps reading the database that was open when it was
     * constructed.
     */
    private val db = DatabaseHelper.database
    private val fmt = ::formatReportNumber
    /**
     * The period bounds are cut to days, so `diPeriode` can compare "yyyy-MM-dd" strings.
     */
    private val dari = f.dari.take(10)
    private val sampai = f.sampai.take(10)
    private val periode = "Periode: $dari s/d $sampai"
    /**
     * The labels depend on the current company's `tipeUsaha`, which is null when no company is
     * set.
     */
    private val labels = ProductionLabels.get(SessionManager.getInstance().getCurrentPerusahaan()?.tipeUsaha)
    /**
     * Items are keyed by code; a duplicate code keeps the last item.
     */
    private val barang = db.barangDao().selectAllList().associateBy { it.kode }
    private val rekanan = DatabaseHelper.sumberDataProduksi.namaRekananPerId()
    /**
     * Cancelled SPKs stay in this list; each report decides whether to exclude them.
     */
    private val semuaSpk = db.productionOrderDao().selectAll().filter { it.isDeleted == 0 }.sortedBy { it.tanggal }

    private fun nama(kode: String) = barang[kode]?.nama.orEmpty()
    /**
     * Shows "kode — nama", or only the code when the item has no name.
     */
    private fun produk(kode: String) = nama(kode).let { if (it.isBlank()) kode else "$kode — $it" }
    /**
     * Uses the partner's name, falls back to the raw id when the name is unknown, and gives empty
     * text when the SPK has no partner.
     */
    private fun rekananSpk(s: ProductionOrderEntity) = s.rekananId?.let { rekanan[it] ?: it }.orEmpty()
    /**
     * The range is inclusive at both ends. A null date becomes empty text and falls outside.
     */
    private fun diPeriode(tanggal: String?) = tanggal.orEmpty().take(10) in dari..sampai
    /**
     * This helper and the two after it run a database query on every call, with no caching.
     */
    private fun bahan(s: ProductionOrderEntity) = db.productionMaterialUseDao().selectByNoSpk(s.noSpk)
    private fun overhead(s: ProductionOrderEntity) = db.productionOverheadCostDao().selectByNoSpk(s.noSpk)
    private fun hasil(s: ProductionOrderEntity) = db.productionResultDao().selectByNoSpk(s.noSpk)

    /** Sisa utang jasa rekanan SPK: jasa − dibayar − klaim, tidak kurang dari 0 (seperti layar SPK). */
    private fun sisaJasa(s: ProductionOrderEntity) = (s.feeRekanan - s.jasaDibayar - s.klaimRekanan).coerceAtLeast(0.0)

    /** Saringan status "lunas"/"belum" atas sisa jasa rekanan SPK; kosong = semua. */
    private fun cocokStatus(s: ProductionOrderEntity) = when (f.status) {
        "lunas" -> sisaJasa(s) <= 0.0
        "belum" -> sisaJasa(s) > 0.0
        else -> true
    }

    /** SPK titip (berekanan, tidak batal) yang nota titipnya (tanggal kirim, atau tanggal SPK) pada periode. */
    private val spkTitip by lazy { semuaSpk.filter { it.rekananId != null && it.status != "CANCELLED" && diPeriode(it.tglKirim ?: it.tanggal) } }

    /** Komposisi tiap produk: bahan per unit, HPP bahan (seperti saat SPK mulai) dan biaya bahan per unit. */
    fun bom(): ListReportData = ListReportData(title = "LAPORAN ${labels.bom.uppercase()}", subtitle = "${labels.bom} / komposisi produk",
        periode = "Per ${todayStr()}",
        groups = db.billOfMaterialsDao().selectAll().groupBy { it.kodeProduk }.map { (kode, b) ->
            val hpp = b.map { db.stockDao().hppStok(it.kodeBahan, null) }
            // The `hpp` list is parallel to `b` by index. Cost per unit is qty × HPP, so 1.5 ×
            // 20000 gives 30000. The total adds up those same products.
            ReportGroup(headerData = listOf(produk(kode)),
                columnHeaders = listOf("Kode Bahan", "Nama Bahan", "Satuan", "Qty / Unit", "HPP Bahan", "Biaya / Unit"),
                rows = b.mapIndexed { i, x -> listOf(x.kodeBahan, nama(x.kodeBahan), barang[x.kodeBahan]?.satuan.orEmpty(), fmt(x.qty), fmt(hpp[i]), fmt(x.qty * hpp[i])) },
                totalRow = listOf("BIAYA BAHAN / UNIT", "", "", "", "", fmt(b.indices.sumOf { b[it].qty * hpp[it] })))
        })

    /** SPK pada periode: rencana, hasil, dan biaya (bahan keluar, overhead, biaya produksi, jasa rekanan). */
    fun spk(): ListReportData {
        // SPKs are selected by SPK date only, and cancelled ones are included.
        val l = semuaSpk.filter { diPeriode(it.tanggal) }.map { s ->
            val biaya = listOf(ProductionJournalHelper.biayaBahan(bahan(s)), overhead(s).sumOf { it.biaya }, s.biayaProduksi, s.feeRekanan)
            // Eight numbers per row: planned, done and failed qty, the four costs, and their sum.
            // Costs of 100 + 20 + 30 + 50 give a total HPP of 200. The footer sums indices 0 to 7.
            s to listOf(s.qtyRencana, s.qtySelesai, s.qtyGagal) + biaya + biaya.sum()
        }
        // Six text columns plus the eight numbers make fourteen headers.
        return ListReportData(title = labels.topBarTitle.uppercase(), periode = periode, landscape = true,
            headers = listOf("No. ${labels.spk}", "Tanggal", "Produk", "Tipe", labels.rekanan, "Status", "Rencana", "Selesai", "Gagal",
                "Bahan", "Overhead", labels.biayaProduksi, "Jasa ${labels.rekanan}", "Total HPP"),
            rows = l.map { (s, n) -> listOf(s.noSpk, s.tanggal.orEmpty(), produk(s.kodeProduk), s.tipeProduksi.orEmpty(), rekananSpk(s), s.status) + n.map(fmt) },
            footerRow = listOf("TOTAL", "${l.size} ${labels.spk}", "", "", "", "") + (0..7).map { i -> fmt(l.sumOf { it.second[i] }) })
    }

    /** Overhead, biaya produksi dan jasa rekanan per SPK pada periode; saringan status jasa dan unit bahan. */
    fun biayaProduksi(): ListReportData {
        // A blank filter means no unit filter. Otherwise the value is looked up first as a barcode
        // and then as an id. If neither matches, the raw value is used as the id.
        val unitId = f.unitId.takeIf { it.isNotBlank() }?.let { v -> (db.barangUnitDao().selectByBarcode(v) ?: db.barangUnitDao().selectById(v))?.id ?: v }
        // Cancelled SPKs are excluded here. The unit filter keeps only SPKs where at least one
        // material line uses that unit.
        val l = semuaSpk.filter { s -> diPeriode(s.tanggal) && s.status != "CANCELLED" && cocokStatus(s) && (unitId == null || bahan(s).any { it.unitId == unitId }) }
            .map { s ->
                s to overhead(s).map { listOf(it.nama.orEmpty(), it.kodeAkunBayar.orEmpty()) to it.biaya } +
                    listOf(listOf(labels.biayaProduksi, "") to s.biayaProduksi, listOf("Jasa ${labels.rekanan}", rekananSpk(s)) to s.feeRekanan).filter { it.second != 0.0 }
            }.filter { it.second.isNotEmpty() }
        // Overhead lines stay even when they are zero, while the production cost and partner fee
        // lines appear only when non-zero. An SPK left with no lines gets no group.
        return ListReportData(title = labels.biayaProduksi.uppercase(), subtitle = "Overhead & ${labels.biayaProduksi.lowercase()}", periode = periode,
            groups = l.map { (s, b) ->
                ReportGroup(infoLabels = listOf("No. ${labels.spk}", "Tanggal", "Produk", "Status"), infoValues = listOf(s.noSpk, s.tanggal.orEmpty(), produk(s.kodeProduk), s.status),
                    columnHeaders = listOf("Biaya", "Akun / ${labels.rekanan}", "Nilai"),
                    rows = b.map { (t, n) -> t + fmt(n) }, totalRow = listOf("TOTAL", "", fmt(b.sumOf { it.second })))
            },
            grandTotalRow = listOf("GRAND TOTAL", "${l.size} ${labels.spk}", fmt(l.sumOf { g -> g.second.sumOf { it.second } })))
    }

    /** Sisa utang jasa per nota titip yang sudah berjasa atau dibayar: jasa, dibayar (bertahap), klaim retur, sisa; saringan lunas/belum. */
    fun utangJasaRekanan(): ListReportData {
        // Only dispatch notes that have a fee or a payment are listed. The lunas/belum filter uses
        // the same `sisaJasa` as the Status column.
        val l = spkTitip.filter { (it.feeRekanan > 0.0 || it.jasaDibayar > 0.0) && cocokStatus(it) }
        // A note reads "LUNAS" when its remaining fee is 0 or less, matching the "lunas" filter.
        return ListReportData(title = "UTANG JASA ${labels.rekanan.uppercase()}", periode = periode, landscape = true,
            headers = listOf("Nota Titip", "No. ${labels.spk}", "Tgl Kirim", labels.rekanan, "Produk", "Jasa", "Dibayar", "Klaim", "Sisa", "Status"),
            rows = l.map { s ->
                listOf(s.noNota.orEmpty(), s.noSpk, (s.tglKirim ?: s.tanggal).orEmpty(), rekananSpk(s), produk(s.kodeProduk), fmt(s.feeRekanan),
                    fmt(s.jasaDibayar), fmt(s.klaimRekanan), fmt(sisaJasa(s)), if (sisaJasa(s) <= 0.0) "LUNAS" else "BELUM LUNAS")
            },
            footerRow = listOf("TOTAL", "${l.size} nota", "", "", "", fmt(l.sumOf { it.feeRekanan }), fmt(l.sumOf { it.jasaDibayar }),
                fmt(l.sumOf { it.klaimRekanan }), fmt(l.sumOf(::sisaJasa)), ""))
    }

    /** Tiap terima hasil titip pada periode: nilai terima (harga kesepakatan × qty) − nilai serah kain = jasa rekanan. */
    fun selisihSerahTerima(): ListReportData {
        // Takes every SPK that has a partner, including cancelled ones and whatever the SPK date.
        // Only the results are filtered, by their production date.
        val l = semuaSpk.filter { it.rekananId != null }.flatMap { s -> hasil(s).filter { diPeriode(it.tanggalProduksi) }.map { s to it } }
            .sortedBy { it.second.tanggalProduksi }
        // Six values per result: qty, agreed price, value received, value handed over, difference,
        // and the recorded fee. For example, qty 10 at 5000 gives 50000; minus a handover of 30000
        // leaves a difference of 20000.
        fun n(h: ProductionResultEntity) = listOf(h.qty, h.hargaKesepakatan, h.hargaKesepakatan * h.qty, h.nilaiSerahTahap,
            h.hargaKesepakatan * h.qty - h.nilaiSerahTahap, h.feeRekanan)
        // The footer leaves the agreed-price column (index 1) empty, because unit prices are not
        // summed.
        return ListReportData(title = "SELISIH HARGA SERAH & TERIMA", periode = periode, landscape = true,
            subtitle = "Selisih harga serah vs harga terima titip = biaya jasa ${labels.rekanan.lowercase()} (dasar PPh 23)",
            headers = listOf("Tanggal", "No. ${labels.spk}", "Nota Titip", labels.rekanan, "Produk", "Qty", "Harga Terima", "Nilai Terima",
                "Nilai Serah", "Selisih (Jasa)", "Jasa Dicatat"),
            rows = l.map { (s, h) -> listOf(h.tanggalProduksi.orEmpty(), s.noSpk, s.noNota.orEmpty(), rekananSpk(s), produk(h.kodeProduk)) + n(h).map(fmt) },
            footerRow = listOf("TOTAL", "", "", "", "") + (0..5).map { i -> if (i == 1) "" else fmt(l.sumOf { n(it.second)[i] }) })
    }

    /** Per rekanan, tiap SPK titip pada periode: kirim, terima, jasa, bayar, retur, sisa kain di rekanan dan sisa jasa. */
    fun rekananLengkap(): ListReportData {
        // One row per consignment SPK in the period. Each row runs several queries: materials,
        // results, returns and the payment sum.
        val baris = spkTitip.map { s ->
            val b = bahan(s)
            val h = hasil(s)
            val r = db.productionReturnDao().selectByNoSpk(s.noSpk)
            // A completed SPK has no cloth left at the partner. Otherwise the remaining value
            // comes from `hitungSisaTutupSpk`.
            val sisaKain = if (s.status == "COMPLETED") 0.0 else hitungSisaTutupSpk(s).sisaHppKain
            // Ten values per row, in column order. The handover value uses `qtyDikirim` when it is
            // above 0 and falls back to `qty` otherwise, so qty 12 × hargaSerah 1000 gives 12000.
            s to listOf(ProductionJournalHelper.biayaBahan(b), b.sumOf { (if (it.qtyDikirim > 0) it.qtyDikirim else it.qty) * it.hargaSerah },
                h.sumOf { it.qty }, h.sumOf { it.feeKainRekanan }, s.feeRekanan, db.productionPaymentDao().sumByNoSpk(s.noSpk),
                r.sumOf { it.qty }, r.sumOf { it.hargaKlaim }, sisaKain, sisaJasa(s))
        }
        // Three text columns plus the ten values make thirteen headers.
        val kolom = listOf("No. ${labels.spk}", "Nota", "Tgl Kirim", "Kirim (Kain)", "Nilai Serah", "Terima (Qty)", "Kain Diterima", "Jasa",
            "Bayar", "Retur (Qty)", "Klaim", "Sisa Kain", "Sisa Jasa")
        // Sums each of the ten value columns over the rows it is given, so it serves both group
        // totals and the grand total.
        fun total(l: List<Pair<ProductionOrderEntity, List<Double>>>) = (0..9).map { i -> fmt(l.sumOf { it.second[i] }) }
        // Groups are keyed by partner name and sorted by natural String order, which is
        // case-sensitive. The grand total covers every row.
        return ListReportData(title = "${labels.rekanan.uppercase()} LENGKAP", periode = periode, landscape = true,
            groups = baris.groupBy { rekananSpk(it.first) }.toSortedMap().map { (nama, l) ->
                ReportGroup(infoLabels = listOf(labels.rekanan), infoValues = listOf(nama), columnHeaders = kolom,
                    rows = l.map { (s, n) -> listOf(s.noSpk, s.noNota.orEmpty(), (s.tglKirim ?: s.tanggal).orEmpty()) + n.map(fmt) },
                    totalRow = listOf("TOTAL", "", "") + total(l))
            },
            grandTotalRow = listOf("GRAND TOTAL", "", "") + total(baris))
    }

    /** HPP barang jadi tiap hasil SPK pada periode (kain dari unit/bahan + jasa rekanan), saringan lokasi dan produk. */
    fun hppProdukJadi(): ListReportData {
        // Every non-deleted SPK's results are taken, cancelled SPKs included. Location and product
        // filters must match exactly, and an empty filter lets everything through.
        val l = semuaSpk.flatMap { s -> hasil(s).map { s to it } }.filter { (_, h) ->
            diPeriode(h.tanggalProduksi) && (f.lokasi.isEmpty() || h.lokasi == f.lokasi) && (f.barang.isEmpty() || h.kodeProduk == f.barang)
        }.sortedBy { it.second.tanggalProduksi }
        // Total HPP is `hppFinal` × qty. The per-piece column is left blank in the footer.
        return ListReportData(title = "HPP PRODUK JADI", periode = periode, landscape = true,
            headers = listOf("Tanggal", "No. ${labels.spk}", labels.rekanan, "Kode Produk", "Nama Produk", "Lokasi", "Qty", "Kain", "Jasa", "HPP Total", "HPP / Pcs"),
            rows = l.map { (s, h) ->
                listOf(h.tanggalProduksi.orEmpty(), s.noSpk, rekananSpk(s), h.kodeProduk, nama(h.kodeProduk), h.lokasi.orEmpty(), fmt(h.qty),
                    fmt(h.feeKainRekanan), fmt(h.feeRekanan), fmt(h.hppFinal * h.qty), fmt(h.hppFinal))
            },
            footerRow = listOf("TOTAL", "", "", "", "", "", fmt(l.sumOf { it.second.qty }), fmt(l.sumOf { it.second.feeKainRekanan }),
                fmt(l.sumOf { it.second.feeRekanan }), fmt(l.sumOf { it.second.hppFinal * it.second.qty }), ""))
    }
}
