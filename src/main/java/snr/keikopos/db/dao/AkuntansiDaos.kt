/*
 * Thin data-access wrappers for cash entries, receivable and payable payments, period status and
 * expedition records, each turning one SQL statement into a call on KeikoDatabase. Deletes are
 * soft: they set isDeleted = 1 and stamp a caller-supplied rowVersion, and the list queries hide
 * those rows. The payment DAOs also adjust the outstanding sisa of a sale or purchase header, so
 * voiding or recording a payment pairs setDeleted or upsert with kurangiSisaNota or
 * kurangiSisaFaktur.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.*

class KasDao(private val db: KeikoDatabase) {
    /** Kas [tipe] aktif bertanggal [dari]..[sampai] (batas inklusif), terbaru dulu. */
    fun selectPeriode(tipe: String, dari: String, sampai: String): List<KasEntity> = db.daftar(
        "SELECT * FROM Kas WHERE tipe = ? AND tanggal BETWEEN ? AND ? AND isDeleted = 0 ORDER BY tanggal DESC", tipe, dari, sampai,
    )
    fun upsert(k: KasEntity) = db.upsert(k)
    // The WHERE matches the row whether or not it is already deleted, so repeating the call
    // overwrites rowVersion again.
    fun setDeleted(noTrx: String, rowVersion: Long) {
        db.tulis("UPDATE Kas SET isDeleted = 1, rowVersion = ? WHERE noTrx = ?", rowVersion, noTrx)
    }
}

class PembayaranPiutangDao(private val db: KeikoDatabase) {
    fun selectAll(): List<PembayaranPiutangEntity> =
        db.daftar("SELECT * FROM PembayaranPiutang WHERE isDeleted = 0 ORDER BY tanggal DESC")
    fun upsert(p: PembayaranPiutangEntity) = db.upsert(p)
    /** Tandai pembayaran [noTrx] yang masih aktif terhapus; hasilnya jumlah baris yang berubah (0 bila sudah terhapus). */
    fun setDeleted(noTrx: String, rowVersion: Long): Int =
        db.tulis("UPDATE PembayaranPiutang SET isDeleted = 1, rowVersion = ? WHERE noTrx = ? AND isDeleted = 0", rowVersion, noTrx)

    /** Sisa nota [noNota] berkurang [jumlah] (negatif = bertambah); nota lunas bila sisanya habis. */
    fun kurangiSisaNota(noNota: String, jumlah: Double, rowVersion: Long) {
        // Both SET expressions read the old sisa, so the new balance and the lunas test agree, and
        // a null sisa counts as 0. Example: sisa 100000 with jumlah 99999.996 leaves 0.004, within
        // the 0.005 tolerance, so lunas becomes 1. A negative jumlah raises sisa and clears lunas
        // once the result is above 0.005. syncStatus is reset to 0 on every call.
        db.tulis(
            "UPDATE JualHead SET sisa = COALESCE(sisa, 0) - ?, lunas = CASE WHEN COALESCE(sisa, 0) - ? <= 0.005 THEN 1 ELSE 0 END, " +
                "rowVersion = ?, syncStatus = 0 WHERE noTrx = ?",
            jumlah, jumlah, rowVersion, noNota,
        )
    }
}

class PembayaranHutangDao(private val db: KeikoDatabase) {
    fun selectAll(): List<PembayaranHutangEntity> =
        db.daftar("SELECT * FROM PembayaranHutang WHERE isDeleted = 0 ORDER BY tanggal DESC")
    fun upsert(p: PembayaranHutangEntity) = db.upsert(p)
    /** Tandai pembayaran [noTrx] yang masih aktif terhapus; hasilnya jumlah baris yang berubah (0 bila sudah terhapus). */
    fun setDeleted(noTrx: String, rowVersion: Long): Int =
        db.tulis("UPDATE PembayaranHutang SET isDeleted = 1, rowVersion = ? WHERE noTrx = ? AND isDeleted = 0", rowVersion, noTrx)

    /** Sisa faktur [noFaktur] berkurang [jumlah] (negatif = bertambah); faktur lunas bila sisanya habis. */
    fun kurangiSisaFaktur(noFaktur: String, jumlah: Double, rowVersion: Long) {
        // Same rule as kurangiSisaNota, applied to BeliHead. Both SET expressions use the old
        // sisa, so lunas reflects the new balance within a 0.005 tolerance.
        db.tulis(
            "UPDATE BeliHead SET sisa = sisa - ?, lunas = CASE WHEN sisa - ? <= 0.005 THEN 1 ELSE 0 END, " +
                "rowVersion = ?, syncStatus = 0 WHERE noTrx = ?",
            jumlah, jumlah, rowVersion, noFaktur,
        )
    }
}

class PeriodStatusDao(private val db: KeikoDatabase) {
    /**
     * Newest period first: sorted by year, then month, both descending.
     */
    fun selectAll(): List<PeriodStatusEntity> = db.daftar("SELECT * FROM PeriodStatus ORDER BY tahun DESC, bulan DESC")
    /**
     * Returns null when no row matches that month and year.
     */
    fun select(bulan: Int, tahun: Int): PeriodStatusEntity? =
        db.satu("SELECT * FROM PeriodStatus WHERE bulan = ? AND tahun = ?", bulan, tahun)
    fun upsert(p: PeriodStatusEntity) = db.upsert(p)
}

class ExpedisiDao(private val db: KeikoDatabase) {
    fun selectAll(): List<ExpedisiEntity> = db.daftar("SELECT * FROM Expedisi WHERE isDeleted = 0 ORDER BY nama")
    fun upsert(e: ExpedisiEntity) = db.upsert(e)
    /**
     * Soft delete keyed by id. The row is kept and selectAll stops listing it.
     */
    fun softDelete(id: String, rowVersion: Long) {
        db.tulis("UPDATE Expedisi SET isDeleted = 1, rowVersion = ? WHERE id = ?", rowVersion, id)
    }
}
