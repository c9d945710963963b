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
    private val db get() = DatabaseHelper.database

    /** Baris retur jual barang [kodeBarang] dalam periode, opsional di [lokasi] saja. */
    fun returJualBarang(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<ReturJualModel> =
        rentangHari(dari, sampai).let { (a, b) -> ReturJualDao(db).selectDetailsBarang(kodeBarang, a, b, lokasi).map { it.toModel() } }

    /** Baris retur beli barang [kodeBarang] dalam periode, opsional di [lokasi] saja. */
    fun returBeliBarang(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<ReturBeliModel> =
        rentangHari(dari, sampai).let { (a, b) -> ReturBeliDao(db).selectDetailsBarang(kodeBarang, a, b, lokasi).map { it.toModel() } }
}
