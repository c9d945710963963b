package snr.keikopos.feature.laporan.stock

import java.util.concurrent.CancellationException
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.maintenance.diagnosaStokSatuKode
import snr.keikopos.feature.laporan.helper.petaLawanTransaksi
import snr.keikopos.feature.laporan.html_builder.StockCardRow
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.shared.laporan.SumberDataStok
import snr.keikopos.shared.repository.tulisLangsungKeServer

/**
 * Stock card rows for one item. The ledger fields are null when no ledger diagnosis was run or it
 * failed.
 */
data class KartuStockData(
    val rows: List<StockCardRow>,
    /** Saldo awal hasil hitung untuk periode ini. */
    val computedSaldoAwal: Double,
    val saldoAkhirLedger: Double?,
    val selisihLedger: Double?,
)

/**
 * Builds the stock card for one item over the period from dari to sampai. Every movement source is
 * queried with the same location filter, so rows and totals cover the same transactions.
 */
suspend fun buildKartuStockData(
    kodeBarang: String,
    stokSekarang: Double,
    dari: String,
    sampai: String,
    lokasiFilter: String?,
    labels: ProductionLabels,
): KartuStockData {
    val db = DatabaseHelper.database
    val sumber = RepositoryHelper.sumberDataLaporan
    val sumberStok = DatabaseHelper.sumberDataStok
    val sumberProduksi = DatabaseHelper.sumberDataProduksi
    val sumberMutasi = DatabaseHelper.sumberDataMutasiStok
    val beliDetails = sumber.beliDetailsBarang(
        kodeBarang, dari, sampai, lokasiFilter,
    )
    val jualDetails = sumber.jualDetailsBarang(
        kodeBarang, dari, sampai, lokasiFilter,
    )
    val returJualDetails = sumberMutasi.returJualBarang(
        kodeBarang, dari, sampai, lokasiFilter,
    )
    val returBeliDetails = sumberMutasi.returBeliBarang(
        kodeBarang, dari, sampai, lokasiFilter,
    )
    val transferDetails = sumberMutasi.transferBarang(
        kodeBarang, dari, sampai, lokasiFilter,
    )
    val opnameDetails = sumberMutasi.opnameBarang(
        kodeBarang, dari, sampai, lokasiFilter,
    )
    val produksiBahanDetails = sumberProduksi.bahanBarang(
        kodeBarang, dari, sampai, lokasiFilter,
    )
    val produksiHasilDetails = sumberProduksi.hasilBarang(
        kodeBarang, dari, sampai, lokasiFilter,
    )
    val pecahDetails = sumberMutasi.pecahBarang(
        kodeBarang, dari, sampai, lokasiFilter,
    )
    val penggunaanDetails = sumberMutasi.penggunaanBarang(
        kodeBarang, dari, sampai, lokasiFilter,
    )
    val lawan = petaLawanTransaksi(dari, sampai)
    /**
     * If the partner lookup fails, the result is an empty map and the production rows get a blank
     * counterparty.
     */
    val namaRekanan = runCatching {
        sumberProduksi.namaRekananPerId()
    }.getOrDefault(emptyMap())
    /**
     * Only SPK numbers that appear in this period's production rows are resolved. The set removes
     * duplicates between the material and output lists.
     */
    val noSpkDipakai =
        (produksiBahanDetails.map { it.noSpk } + produksiHasilDetails.map { it.noSpk }).toSet()
    /**
     * If this fails, no SPK is found and lawanSpk maps every noSpk to "".
     */
    val spkPerNoSpk = runCatching {
        sumberProduksi.spkSemua().associateBy { it.noSpk }
    }.getOrDefault(emptyMap())
    val lawanSpk = noSpkDipakai.associateWith { noSpk ->
        spkPerNoSpk[noSpk]?.rekananId?.let { namaRekanan[it] }.orEmpty()
    }
    val rows = mutableListOf<StockCardRow>()
    /**
     * A null qty counts as 0, both here and in the rows.
     */
    val totalBeli = beliDetails.sumOf { it.qty ?: 0.0 }
    val totalJual = jualDetails.sumOf { it.qty ?: 0.0 }
    val totalReturJual = returJualDetails.sumOf { it.qty ?: 0.0 }
    val totalReturBeli = returBeliDetails.sumOf { it.qty ?: 0.0 }
    // Transfer: 1 baris transferDetail = 1 pergerakan
    val totalTransferMasuk = transferDetails
        .filter { lokasiFilter == null || it.lokasiTujuan == lokasiFilter }
        .sumOf { it.qty ?: 0.0 }
    val totalTransferKeluar = transferDetails
        .filter { lokasiFilter == null || it.lokasiAsal == lokasiFilter }
        .sumOf { it.qty ?: 0.0 }
    /**
     * Production qty is non-null, so no default is needed.
     */
    val totalProduksiBahan = produksiBahanDetails.sumOf { it.qty }
    val totalProduksiHasil = produksiHasilDetails.sumOf { it.qty }
    /**
     * Totals count only jenis "HASIL" as incoming and "SUMBER" as outgoing. The rows below show
     * every jenis other than "HASIL" as outgoing.
     */
    val totalPecahMasuk = pecahDetails.filter { it.jenis == "HASIL" }.sumOf { it.qty ?: 0.0 }
    val totalPecahKeluar = pecahDetails.filter { it.jenis == "SUMBER" }.sumOf { it.qty ?: 0.0 }
    /**
     * Opname selisih is signed and is kept out of totalMasuk and totalKeluar; it is passed to the
     * fallback separately.
     */
    val totalOpname = opnameDetails.sumOf { it.selisih ?: 0.0 }
    val totalPenggunaan = penggunaanDetails.sumOf { it.qty }

    val totalMasuk = totalBeli + totalReturJual + totalTransferMasuk +
        totalProduksiHasil + totalPecahMasuk
    val totalKeluar = totalJual + totalReturBeli + totalTransferKeluar +
        totalProduksiBahan + totalPecahKeluar + totalPenggunaan

    for (d in beliDetails) {
        rows.add(
            StockCardRow(
                d.tanggal ?: "",
                d.noTrx,
                "Pembelian",
                d.qty ?: 0.0,
                0.0,
                0.0,
                // Label varian dari varianId pada detail
                resolveVarianLabel(sumberStok, d.varianId),
                // Lawan transaksi: supplier pembelian
                lawan.supplier(d.noTrx),
            ),
        )
    }
    for (d in jualDetails) {
        rows.add(
            StockCardRow(
                d.tanggal ?: "",
                d.noTrx,
                "Penjualan",
                0.0,
                d.qty ?: 0.0,
                0.0,
                resolveVarianLabel(sumberStok, d.varianId),
                // Lawan transaksi: nama customer penjualan
                lawan.customer(d.noTrx),
            ),
        )
    }
    // Retur jual tampil sebagai row sendiri; retur tanpa qty dihitung 0.
    for (d in returJualDetails) {
        rows.add(
            StockCardRow(
                d.tanggal ?: "",
                d.noTrx ?: "",
                "Retur Jual",
                d.qty ?: 0.0,
                0.0,
                0.0,
                resolveVarianLabel(sumberStok, d.varianId),
                // Lawan transaksi: customer dari retur
                lawan.customer(d.noTrx ?: ""),
            ),
        )
    }
    // Retur beli MENGURANGI stok (barang keluar ke pemasok)
    for (d in returBeliDetails) {
        rows.add(
            StockCardRow(
                d.tanggal ?: "",
                d.noTrx ?: "",
                "Retur Beli",
                0.0,
                d.qty ?: 0.0,
                0.0,
                resolveVarianLabel(sumberStok, d.varianId),
                // Lawan transaksi: supplier dari retur
                lawan.supplier(d.noTrx ?: ""),
            ),
        )
    }
    // Transfer sesuai konteks: MASUK saat filter di lokasi TUJUAN,
    // KELUAR saat di lokasi ASAL (nama lawan = lokasi sebaliknya)
    for (t in transferDetails) {
        // With no location filter every transfer is shown as both incoming and outgoing. In the
        // totals above, the same transfer adds its qty to both totalTransferMasuk and
        // totalTransferKeluar. For example, a transfer of 5 adds 5 to each, so it has no net effect
        // on the fallback opening balance.
        val isMasuk = lokasiFilter == null || t.lokasiTujuan == lokasiFilter
        rows.add(
            StockCardRow(
                t.tanggal ?: "",
                t.noTrx ?: "",
                if (isMasuk) "Transfer Masuk" else "Transfer Keluar",
                if (isMasuk) t.qty ?: 0.0 else 0.0,
                if (isMasuk && lokasiFilter != null) 0.0 else t.qty ?: 0.0,
                0.0,
                resolveVarianLabel(sumberStok, t.varianId),
                if (isMasuk) t.lokasiAsal.orEmpty() else t.lokasiTujuan.orEmpty(),
            ),
        )
    }
    for (d in opnameDetails) {
        rows.add(
            StockCardRow(
                d.tanggal ?: "",
                d.noTrx,
                "Opname",
                d.selisih?.takeIf { it > 0 } ?: 0.0,
                d.selisih?.takeIf { it < 0 }?.let { -it } ?: 0.0,
                0.0,
                resolveVarianLabel(sumberStok, d.varianId),
                // Keterangan = qty fisik saat opname (dari snapshot detail)
                keterangan = d.sekarang,
            ),
        )
    }
    // Produksi: BAHAN = keluar, HASIL = masuk
    for (d in produksiBahanDetails) {
        rows.add(
            StockCardRow(
                d.tanggal ?: "",
                d.noSpk,
                "Bahan ${labels.menuProduksi}",
                0.0,
                d.qty,
                0.0,
                resolveVarianLabel(sumberStok, d.varianId),
                // Lawan transaksi: nama rekanan dari no. SPK
                lawanSpk[d.noSpk].orEmpty(),
            ),
        )
    }
    for (d in produksiHasilDetails) {
        rows.add(
            StockCardRow(
                d.tanggal ?: "",
                d.noSpk,
                "Hasil ${labels.menuProduksi}",
                d.qty,
                0.0,
                0.0,
                resolveVarianLabel(sumberStok, d.varianId),
                lawanSpk[d.noSpk].orEmpty(),
            ),
        )
    }
    // Pecah barang sesuai aturan kartu stok:
    // HASIL = penambah stok pokok, selain itu = pengurang stok pokok.
    for (d in pecahDetails) {
        // Only "HASIL" counts as incoming; any other jenis, including null, becomes outgoing.
        val isHasil = d.jenis == "HASIL"
        rows.add(
            StockCardRow(
                d.tanggal ?: "",
                d.noTrx ?: "",
                if (isHasil) "Pecah Masuk" else "Pecah Keluar",
                if (isHasil) d.qty ?: 0.0 else 0.0,
                if (isHasil) 0.0 else d.qty ?: 0.0,
                0.0,
            ),
        )
    }
    // Penggunaan stok (layar Penggunaan Stok) = keluar; tanpa nomor, tanggal simpannya jadi nomornya.
    for (d in penggunaanDetails) {
        rows.add(StockCardRow(d.tanggal, d.tanggal, "Penggunaan", 0.0, d.qty, 0.0))
    }
    /**
     * The sort must run before the opening balance is computed, because the opname-based
     * calculation reads rows in order. sortBy is stable, so rows on the same tanggal keep their
     * insertion order: purchases, sales, returns, transfers, opname, production, pecah, then usage. Rows
     * with no tanggal carry "" and sort first.
     */
    if (rows.size > 1) rows.sortBy { it.tanggal }

    // Saldo awal diturunkan dari histori opname di periode ini. Kalau
    // periode belum punya row opname, pakai fallback stok sekarang
    // dikurangi perubahan periode.
    val computedAwal = hitungStokAwalKartuStokDariOpname(rows)
        ?: hitungStokAwalKartuStok(stokSekarang, totalMasuk, totalKeluar, totalOpname)

    // Diagnosa ledger lokal; dilewati kalau kode kosong atau mode tulis
    // langsung ke server.
    val diagnosa = if (kodeBarang.isBlank() || tulisLangsungKeServer()) {
        null
    } else try {
        diagnosaStokSatuKode(db, kodeBarang)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Kegagalan diagnosa tidak menggagalkan kartu stok; histori tetap
        // tampil dan error dicatat ke log.
        println("[KartuStok] diagnosa ledger gagal untuk $kodeBarang: ${e.message}")
        null
    }

    return KartuStockData(
        rows = rows,
        computedSaldoAwal = computedAwal,
        saldoAkhirLedger = diagnosa?.ledger?.hitungStok,
        selisihLedger = diagnosa?.selisih,
    )
}
