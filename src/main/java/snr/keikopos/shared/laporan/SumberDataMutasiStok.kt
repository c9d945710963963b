/*
 * Reads the non-sale, non-purchase stock movements of one item for a stock card, from the
 * currently open database. Every method turns dari and sampai into bounds with rentangHari and
 * filters by item code and that range. Returns go through ReturJualDao and ReturBeliDao and are
 * mapped to models. Transfers, opname, stock splits and stock usage are raw SQL read by db.daftar
 * into the row classes below, with columns aliased to their field names. Each SQL query keeps only
 * isDeleted = 0 rows, sorted by tanggal. A null lokasi disables the location filter through "? IS
 * NULL OR ...", which is why lokasi is bound more than once.
 */
package snr.keikopos.shared.laporan

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.ReturBeliDao
import snr.keikopos.db.dao.ReturJualDao
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.models.ReturJualModel
import snr.keikopos.shared.repository.rentangHari
import snr.keikopos.shared.repository.toModel

/** Mutasi stok selain jual/beli untuk kartu stok, dari database yang sedang dibuka. */
class SumberDataMutasiStok {
    /**
     * Resolved on every access, so each query runs against the database open at that moment. The
     * return DAOs are built fresh per call around it. For transfers, a non-null lokasi matches a
     * row when it is either the source or the destination.
     */
    private val db get() = DatabaseHelper.database

    /** Baris retur jual barang [kodeBarang] dalam periode, opsional di [lokasi] saja. */
    fun returJualBarang(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<ReturJualModel> =
        rentangHari(dari, sampai).let { (a, b) -> ReturJualDao(db).selectDetailsBarang(kodeBarang, a, b, lokasi).map { it.toModel() } }

    /** Baris retur beli barang [kodeBarang] dalam periode, opsional di [lokasi] saja. */
    fun returBeliBarang(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<ReturBeliModel> =
        rentangHari(dari, sampai).let { (a, b) -> ReturBeliDao(db).selectDetailsBarang(kodeBarang, a, b, lokasi).map { it.toModel() } }

    /** Baris transfer barang [kodeBarang] dalam periode; [lokasi] = asal atau tujuannya. */
    fun transferBarang(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<BarisTransferBarang> =
        rentangHari(dari, sampai).let { (a, b) ->
            db.daftar(
                "SELECT noTrx, tanggal, qty, dariLokasi AS lokasiAsal, keLokasi AS lokasiTujuan FROM TransferStockDetail " +
                    "WHERE isDeleted = 0 AND kodeBarang = ? AND tanggal BETWEEN ? AND ? AND (? IS NULL OR dariLokasi = ? OR keLokasi = ?) " +
                    "ORDER BY tanggal",
                kodeBarang, a, b, lokasi, lokasi, lokasi,
            )
        }

    /** Baris opname aktif barang [kodeBarang] dalam periode, opsional di [lokasi] saja. */
    fun opnameBarang(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<BarisOpnameBarang> =
        rentangHari(dari, sampai).let { (a, b) ->
            db.daftar(
                "SELECT noTrx, tanggal, selisih, sekarang FROM StockOpname WHERE isDeleted = 0 AND kodeBarang = ? " +
                    "AND tanggal BETWEEN ? AND ? AND (? IS NULL OR lokasi = ?) ORDER BY tanggal",
                kodeBarang, a, b, lokasi, lokasi,
            )
        }

    /** Baris pecah stok barang [kodeBarang] dalam periode ("SUMBER" keluar, "HASIL" masuk), opsional di [lokasi] saja. */
    fun pecahBarang(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<BarisPecahBarang> =
        rentangHari(dari, sampai).let { (a, b) ->
            db.daftar(
                "SELECT noTrx, tanggal, jenis, qty FROM PecahStockDetail WHERE isDeleted = 0 AND kodeBarang = ? " +
                    "AND tanggal BETWEEN ? AND ? AND (? IS NULL OR lokasi = ?) ORDER BY tanggal",
                kodeBarang, a, b, lokasi, lokasi,
            )
        }

    /** Pemakaian barang [kodeBarang] dari layar Penggunaan Stok dalam periode, opsional di [lokasi] saja. */
    fun penggunaanBarang(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<BarisPenggunaanBarang> =
        rentangHari(dari, sampai).let { (a, b) ->
            db.daftar(
                "SELECT tanggal, qty FROM StockUsage WHERE isDeleted = 0 AND kodeBarang = ? AND tanggal BETWEEN ? AND ? AND (? IS NULL OR lokasi = ?) ORDER BY tanggal",
                kodeBarang, a, b, lokasi, lokasi,
            )
        }
}

/** Satu baris transfer stok antar lokasi. */
data class BarisTransferBarang(
    val noTrx: String? = null,
    val tanggal: String? = null,
    val qty: Double? = null,
    val lokasiAsal: String? = null,
    val lokasiTujuan: String? = null,
    val varianId: String? = null,
)

/** Satu baris opname: [selisih] bertanda, [sekarang] = qty fisik. */
data class BarisOpnameBarang(
    val noTrx: String = "",
    val tanggal: String? = null,
    val selisih: Double? = null,
    val sekarang: Double? = null,
    val varianId: String? = null,
)

/** Satu baris pecah stok. */
data class BarisPecahBarang(
    val noTrx: String? = null,
    val tanggal: String? = null,
    val jenis: String? = null,
    val qty: Double? = null,
)

/** Satu baris penggunaan stok (keluar). */
data class BarisPenggunaanBarang(
    val tanggal: String = "",
    val qty: Double = 0.0,
)
