/*
 * Wraps the reservation DAO in suspend calls that catch exceptions and log them to stdout. Reads
 * fall back to an empty list, and writes report success or failure as a Result. New reservations
 * get a random UUID and start as DIPROSES.
 */
package snr.keikopos.feature.transaksi.resto

import java.util.UUID

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.ReservasiDao
import snr.keikopos.db.entities.ReservasiEntity

/** Action Reservasi — CRUD lokal.
 *
 *  Reservasi baru berstatus DIPROSES.
 *  Hapus berupa soft delete. */
internal object ReservasiAction {

    /**
     * A getter, not a stored value, so DatabaseHelper.database is read again on every access.
     */
    private val db: KeikoDatabase get() = DatabaseHelper.database
    private val dao: ReservasiDao get() = db.reservasiDao()

    /**
     * Any failure returns an empty list, so callers cannot tell a load error from having no active
     * reservations.
     */
    suspend fun loadAktif(): List<ReservasiEntity> = try {
        dao.selectAktif()
    } catch (e: Exception) {
        println("[Reservasi] load gagal: ${e.message}")
        emptyList()
    }

    suspend fun simpan(
        nama: String, noHP: String, tanggal: String, jam: String,
        jumlahOrang: Int, noMeja: String, keterangan: String,
    ): Result<Unit> = try {
        val now = System.currentTimeMillis()
        // A fresh random id means each save creates a separate reservation, even when the inputs
        // are identical.
        dao.upsert(ReservasiEntity(
            id = UUID.randomUUID().toString(),
            nama = nama, noHP = noHP, tanggal = tanggal, jam = jam,
            jumlahOrang = jumlahOrang, noMeja = noMeja,
            keterangan = keterangan, status = "DIPROSES",
            createdAt = now, 0, 0,
        ))
        Result.success(Unit)
    } catch (e: Exception) {
        println("[Reservasi] simpan gagal: ${e.message}")
        Result.failure(e)
    }

    suspend fun ubahStatus(id: String, status: String): Result<Unit> = try {
        // Passes the current time with the new status; batalkan routes here with BATAL.
        dao.updateStatus(id, status, System.currentTimeMillis())
        Result.success(Unit)
    } catch (e: Exception) {
        println("[Reservasi] ubah status gagal: ${e.message}")
        Result.failure(e)
    }

    /** Batalkan reservasi: statusnya menjadi BATAL sehingga keluar dari daftar aktif. */
    suspend fun batalkan(id: String, alasan: String): Result<Unit> = ubahStatus(id, "BATAL")

    suspend fun hapus(id: String): Result<Unit> = try {
        dao.softDelete(id, System.currentTimeMillis())
        Result.success(Unit)
    } catch (e: Exception) {
        println("[Reservasi] hapus gagal: ${e.message}")
        Result.failure(e)
    }
}
