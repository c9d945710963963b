/*
 * Reads and writes stock locations through the location DAO of the shared database. Rows are
 * converted to screen models with the shared mapping, where the location code doubles as the model
 * id.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.LokasiEntity
import snr.keikopos.models.LokasiModel

/** Lokasi (gudang/toko) stok; id lokasi = kodenya. */
class LokasiRepository {
    private val db get() = DatabaseHelper.database

    fun getLokasiList(): List<LokasiModel> = db.lokasiDao().selectAllList().map { it.toModel() }

    /** Lokasi aktif; dikirim ulang tiap kali database berubah. */
    fun getAll(): Flow<List<LokasiModel>> = db.lokasiDao().selectAll().map { l -> l.map { it.toModel() } }

    /**
     * The current clock time goes into the row on every save, whether the location is new or
     * already exists.
     */
    fun saveLokasi(l: LokasiModel) = db.lokasiDao().upsert(LokasiEntity(l.kode, l.nama, System.currentTimeMillis()))

    /** Hapus lokasi [id] beserta baris stoknya; hasilnya jumlah baris stok yang ikut terhapus. */
    fun deleteLokasi(id: String): Int = db.lokasiDao().deleteDenganStok(id, System.currentTimeMillis())
}
