package snr.keikopos.db.dao

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.*

/** Total penjualan dan HPP satu tanggal (yyyy-MM-dd). */
data class PenjualanPerTanggal(val tanggal: String = "", val total: Double = 0.0, val hpp: Double = 0.0)

/** Jumlah nota satu tanggal (yyyy-MM-dd). */
data class NotaPerTanggal(val tanggal: String = "", val jumlah: Int = 0)

/** Barang terjual dengan jumlah dan nilainya dalam satu periode. */
data class ProdukTerjual(
    val kodeBarang: String = "",
    val namaBarang: String? = null,
    val totalQty: Double = 0.0,
    val totalNilai: Double = 0.0,
)

class JualDao(private val db: KeikoDatabase) {
    fun selectHeadByNoTrx(noTrx: String): JualHeadEntity? = db.satu("SELECT * FROM JualHead WHERE noTrx = ?", noTrx)
    fun selectDetailsByNoTrx(noTrx: String): List<JualDetailEntity> =
        db.daftar("SELECT * FROM JualDetail WHERE noTrx = ? ORDER BY idx", noTrx)

    /** Header nota aktif dalam rentang tanggal (inklusif), urut tanggal. */
    fun selectHeadsByPeriod(dari: String, sampai: String): List<JualHeadEntity> =
        db.daftar("SELECT * FROM JualHead WHERE tanggal BETWEEN ? AND ? AND isDeleted = 0 ORDER BY tanggal", dari, sampai)

    /** Header nota yang cocok dengan [kata] (nomor/customer), terbaru dulu, satu halaman. */
    fun selectHeadPaged(kata: String, dari: String?, sampai: String?, limit: Int, offset: Int): List<JualHeadEntity> = db.daftar(
        "SELECT * FROM JualHead WHERE (noTrx LIKE ? OR namaCustomer LIKE ? OR customer LIKE ?) " +
            "AND (? IS NULL OR tanggal >= ?) AND (? IS NULL OR tanggal <= ?) ORDER BY tanggal DESC LIMIT ? OFFSET ?",
        "%$kata%", "%$kata%", "%$kata%", dari, dari, sampai, sampai, limit, offset,
    )

    fun selectPenjualanPerTanggal(dari: String, sampai: String): List<PenjualanPerTanggal> = db.daftar(
        "SELECT substr(h.tanggal, 1, 10) AS tanggal, SUM(d.subTotal - d.subDiscount) AS total, SUM(d.hpp * d.qty) AS hpp " +
            "FROM JualHead h JOIN JualDetail d ON d.noTrx = h.noTrx " +
            "WHERE h.tanggal BETWEEN ? AND ? AND h.isDeleted = 0 AND d.isDeleted = 0 GROUP BY substr(h.tanggal, 1, 10)",
        dari, sampai,
    )

    fun selectNotaPerTanggal(dari: String, sampai: String): List<NotaPerTanggal> = db.daftar(
        "SELECT substr(tanggal, 1, 10) AS tanggal, COUNT(*) AS jumlah FROM JualHead " +
            "WHERE tanggal BETWEEN ? AND ? AND isDeleted = 0 GROUP BY substr(tanggal, 1, 10)",
        dari, sampai,
    )

    fun selectTopProductsByValue(dari: String, sampai: String, limit: Int): List<ProdukTerjual> = db.daftar(
        "SELECT d.kodeBarang AS kodeBarang, MAX(d.namaBarang) AS namaBarang, SUM(d.qty) AS totalQty, " +
            "SUM(d.subTotal - d.subDiscount) AS totalNilai FROM JualHead h JOIN JualDetail d ON d.noTrx = h.noTrx " +
            "WHERE h.tanggal BETWEEN ? AND ? AND h.isDeleted = 0 AND d.isDeleted = 0 AND d.kodeBarang IS NOT NULL " +
            "GROUP BY d.kodeBarang ORDER BY totalNilai DESC LIMIT ?",
        dari, sampai, limit,
    )
}

class JualVoidDao(private val db: KeikoDatabase)

class MejaDao(private val db: KeikoDatabase) {
    fun getAll(): List<MejaEntity> = selectAll()
    fun selectAll(): List<MejaEntity> = db.daftar("SELECT * FROM Meja WHERE isDeleted = 0 ORDER BY nomor")
    fun insert(meja: MejaEntity) = db.insert(meja)
    fun update(meja: MejaEntity) = db.update(meja)
    fun upsert(meja: MejaEntity) = db.upsert(meja)
    fun delete(meja: MejaEntity) = db.delete(meja)

    /** Tandai meja terhapus (tombstone) dengan versi baru agar ikut tersinkron. */
    fun softDelete(id: String) {
        db.tulis(
            "UPDATE Meja SET isDeleted = 1, isSynced = 0, rowVersion = MAX(?, rowVersion + 1) WHERE id = ?",
            System.currentTimeMillis(), id,
        )
    }

    fun updateStatus(id: String, status: String) {
        db.tulis("UPDATE Meja SET status = ?, isSynced = 0, rowVersion = MAX(?, rowVersion + 1) WHERE id = ?", status, System.currentTimeMillis(), id)
    }
}

/** Id tetap baris keranjang restoran: satu baris per barang per meja/slot. */
fun idRestoCart(mejaId: String, kodeBarang: String): String = "$mejaId|$kodeBarang"

class RestoCartDao(private val db: KeikoDatabase) {
    fun getAll(): List<RestoCartEntity> = db.daftar("SELECT * FROM RestoCart WHERE isDeleted = 0 ORDER BY mejaId, updatedAt")
    fun insert(item: RestoCartEntity) = db.insert(item)
    fun upsertAll(items: List<RestoCartEntity>) = db.transaksi { items.forEach { db.upsert(it) } }

    /** Hapus semua baris keranjang satu meja/slot. */
    fun clearByMeja(mejaId: String) {
        db.tulis("DELETE FROM RestoCart WHERE mejaId = ?", mejaId)
    }
    fun clearCart(mejaId: String) = clearByMeja(mejaId)
    fun deleteByMeja(mejaId: String) = clearByMeja(mejaId)
    fun deleteByMejaId(mejaId: String) = clearByMeja(mejaId)
}

class ReservasiDao(private val db: KeikoDatabase) {
    fun selectAktif(): List<ReservasiEntity> =
        db.daftar("SELECT * FROM Reservasi WHERE deletedAt = 0 ORDER BY tanggal, jam")
    fun upsert(r: ReservasiEntity) = db.upsert(r)
    fun updateStatus(id: String, status: String, now: Long) {
        db.tulis("UPDATE Reservasi SET status = ?, updatedAt = ?, isSynced = 0 WHERE id = ?", status, now, id)
    }
    fun softDelete(id: String, now: Long) {
        db.tulis("UPDATE Reservasi SET deletedAt = ?, updatedAt = ?, isSynced = 0 WHERE id = ?", now, now, id)
    }
}

class OrderRestoranDao(private val db: KeikoDatabase) {
    fun selectAll(): List<OrderRestoranEntity> = db.daftar("SELECT * FROM OrderRestoran ORDER BY createdAt")
    fun upsert(o: OrderRestoranEntity) = db.upsert(o)
}

class OrderItemNoteDao(private val db: KeikoDatabase) {
    fun upsert(n: OrderItemNoteEntity) = db.upsert(n)
}

/** Alamat dan telepon pelanggan untuk dokumen cetak. */
data class KontakPelanggan(val alamat: String?, val telepon: String?)

/** Kontak pelanggan [kode] dari master customer; kosong bila tak ditemukan. */
fun pelangganDokumen(kode: String?): KontakPelanggan {
    val c = kode?.let { DatabaseHelper.database.customerDao().selectByKode(it) }
    return KontakPelanggan(c?.alamat, c?.telepon)
}
