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
    private val db get() = DatabaseHelper.database

    fun jualHeads(dari: String, sampai: String): List<JualHeadEntity> =
        rentangHari(dari, sampai).let { (a, b) -> db.jualDao().selectHeadsByPeriod(a, b) }

    fun jualDetailsPeriode(dari: String, sampai: String): List<JualDetailEntity> =
        rentangHari(dari, sampai).let { (a, b) -> db.jualDao().selectDetailsPeriode(a, b) }

    /** Baris jual barang [kodeBarang] dalam periode, opsional di [lokasi] saja. */
    fun jualDetailsBarang(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<JualDetailEntity> =
        rentangHari(dari, sampai).let { (a, b) -> db.jualDao().selectDetailsBarang(kodeBarang, a, b, lokasi) }

    fun beliHeads(dari: String, sampai: String): List<BeliHeadEntity> =
        rentangHari(dari, sampai).let { (a, b) -> db.beliDao().selectHeadsByPeriod(a, b) }

    fun beliSemuaHeads(): List<BeliHeadEntity> = db.beliDao().selectHeadsAktif()

    fun beliSemuaDetails(): List<BeliDetailEntity> = db.beliDao().selectDetailsAktif()

    /** Detail aktif faktur-faktur [noTrx], dikelompokkan per nomor faktur. */
    fun beliDetailsPerNota(noTrx: List<String>): Map<String, List<BeliDetailEntity>> =
        noTrx.distinct().associateWith { n -> db.beliDao().selectDetails(n).filter { it.isDeleted == 0 } }

    /** Baris beli barang [kodeBarang] dalam periode, opsional di [lokasi] saja. */
    fun beliDetailsBarang(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<BeliDetailEntity> =
        rentangHari(dari, sampai).let { (a, b) -> db.beliDao().selectDetailsBarang(kodeBarang, a, b, lokasi) }
}
