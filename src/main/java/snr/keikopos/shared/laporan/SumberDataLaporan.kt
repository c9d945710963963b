/*
 * Supplies report data from whichever database DatabaseHelper has open, resolved again on each
 * call. Most period queries turn dari and sampai into a pair of bounds with rentangHari and pass
 * them to a DAO. Debt and receivable payments are instead loaded in full and filtered by tanggal
 * in memory, with a null tanggal compared as an empty string. Payment rows are reshaped into
 * BayarPiutang and BayarHutang with a cash versus non-cash split, and cash entries into MutasiKas.
 * The data classes at the end are these result shapes.
 */
package snr.keikopos.shared.laporan

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.shared.repository.rentangHari

/**
 * Data transaksi untuk laporan dari database yang sedang dibuka; hanya baris aktif (tidak
 * dihapus). Tanggal "yyyy-MM-dd" dibaca sebagai satu hari penuh.
 */
class SumberDataLaporan {
    /**
     * A getter rather than a stored value, so a database reopened after a file swap is used by the
     * next call.
     */
    private val db get() = DatabaseHelper.database

    /**
     * The bounds from rentangHari go to the DAO as given. No further filtering happens here.
     */
    fun jualHeads(dari: String, sampai: String): List<JualHeadEntity> =
        rentangHari(dari, sampai).let { (a, b) -> db.jualDao().selectHeadsByPeriod(a, b) }

    fun jualDetailsPeriode(dari: String, sampai: String): List<JualDetailEntity> =
        rentangHari(dari, sampai).let { (a, b) -> db.jualDao().selectDetailsPeriode(a, b) }

    /** Baris jual barang [kodeBarang] dalam periode, opsional di [lokasi] saja. */
    fun jualDetailsBarang(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<JualDetailEntity> =
        rentangHari(dari, sampai).let { (a, b) -> db.jualDao().selectDetailsBarang(kodeBarang, a, b, lokasi) }

    fun beliHeads(dari: String, sampai: String): List<BeliHeadEntity> =
        rentangHari(dari, sampai).let { (a, b) -> db.beliDao().selectHeadsByPeriod(a, b) }

    /**
     * No period bounds; every active purchase head is returned.
     */
    fun beliSemuaHeads(): List<BeliHeadEntity> = db.beliDao().selectHeadsAktif()

    /**
     * No period bounds; every active purchase detail row is returned.
     */
    fun beliSemuaDetails(): List<BeliDetailEntity> = db.beliDao().selectDetailsAktif()

    /** Detail aktif faktur-faktur [noTrx], dikelompokkan per nomor faktur. */
    fun beliDetailsPerNota(noTrx: List<String>): Map<String, List<BeliDetailEntity>> =
        noTrx.distinct().associateWith { n -> db.beliDao().selectDetails(n).filter { it.isDeleted == 0 } }

    /** Baris beli barang [kodeBarang] dalam periode, opsional di [lokasi] saja. */
    fun beliDetailsBarang(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<BeliDetailEntity> =
        rentangHari(dari, sampai).let { (a, b) -> db.beliDao().selectDetailsBarang(kodeBarang, a, b, lokasi) }

    /** Semua pembayaran piutang pelanggan; bayar lewat akun bank tercatat non tunai. */
    fun semuaPiutang(): List<BayarPiutang> = db.pembayaranPiutangDao().selectAll().map {
        // The full amount goes to tunai when bank is null and to nonTunai otherwise, and is never
        // split. For example, bayar 50000 through a bank gives tunai 0.0 and nonTunai 50000. noBG
        // is always null here.
        BayarPiutang(it.noTrx, it.tanggal, it.customer, it.namaCustomer, it.keterangan, it.bayar,
            if (it.bank == null) it.bayar else 0.0, if (it.bank == null) 0.0 else it.bayar, null, it.bank, it.userId)
    }

    /** Semua pembayaran hutang ke pemasok; bayar lewat akun bank tercatat non tunai. */
    fun semuaHutang(): List<BayarHutang> = db.pembayaranHutangDao().selectAll().map {
        // Same split as in semuaPiutang: a null bank means the whole bayar counts as cash.
        BayarHutang(it.noTrx, it.tanggal, it.supplier, it.namaSupplier, it.keterangan, it.bayar,
            if (it.bank == null) it.bayar else 0.0, if (it.bank == null) 0.0 else it.bayar, null, it.bank, it.userId)
    }

    /** Pembayaran piutang dalam periode. */
    fun daftarPiutang(dari: String, sampai: String): List<BayarPiutang> =
        rentangHari(dari, sampai).let { (a, b) -> semuaPiutang().filter { (it.tanggal ?: "") in a..b } }

    /** Pembayaran hutang dalam periode. */
    fun daftarHutang(dari: String, sampai: String): List<BayarHutang> =
        rentangHari(dari, sampai).let { (a, b) -> semuaHutang().filter { (it.tanggal ?: "") in a..b } }

    /** Kas masuk (di luar penjualan) dalam periode. */
    fun kasMasuk(dari: String, sampai: String): List<MutasiKas> = mutasiKas("MASUK", dari, sampai)

    /** Kas keluar (di luar pembelian dan biaya) dalam periode. */
    fun kasKeluar(dari: String, sampai: String): List<MutasiKas> = mutasiKas("KELUAR", dari, sampai)

    /**
     * tipe picks the "MASUK" or "KELUAR" rows inside the period bounds from rentangHari.
     */
    private fun mutasiKas(tipe: String, dari: String, sampai: String): List<MutasiKas> =
        rentangHari(dari, sampai).let { (a, b) ->
            db.kasDao().selectPeriode(tipe, a, b).map { MutasiKas(it.noTrx, it.tanggal, it.keterangan, it.jumlah, it.userId) }
        }
}

/** Satu pembayaran piutang dari pelanggan. */
data class BayarPiutang(
    val noTrx: String = "",
    val tanggal: String? = null,
    val customer: String? = null,
    val namaCustomer: String? = null,
    val keterangan: String? = null,
    val bayar: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val noBG: String? = null,
    val bank: String? = null,
    val userId: String? = null,
)

/** Satu pembayaran hutang ke pemasok. */
data class BayarHutang(
    val noTrx: String = "",
    val tanggal: String? = null,
    val supplier: String? = null,
    val namaSupplier: String? = null,
    val keterangan: String? = null,
    val bayar: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val noBG: String? = null,
    val bank: String? = null,
    val userId: String? = null,
)

/** Satu kas masuk atau keluar. */
data class MutasiKas(
    val noTrx: String = "",
    val tanggal: String? = null,
    val keterangan: String = "",
    val jumlah: Double = 0.0,
    val userId: String? = null,
)
