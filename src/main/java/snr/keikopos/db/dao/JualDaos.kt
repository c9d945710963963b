/*
 * Reads and writes the sales tables, plus sales orders, returns, restaurant tables, carts and
 * reservations, through KeikoDatabase helpers: satu returns one row or null, daftar a list, angka
 * a number, tulis runs a write and returns a count, and transaksi wraps several writes in one
 * block. Deletion is mostly a flag (isDeleted, or deletedAt for reservations) that the read
 * queries filter on. Changes are marked for sending through syncStatus or isSynced. Dates are
 * compared as text with BETWEEN, so they only order correctly in the sortable yyyy-MM-dd form.
 */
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

/**
 * Shared search clause that is appended after the date and isDeleted filters. It takes two
 * parameters, both bound to the same search text: one for noTrx and one for namaCustomer. instr on
 * lowercased text gives a case-insensitive substring match in which % and _ are plain characters,
 * unlike LIKE. ifnull lets a nota with no customer name still match on its number.
 */
private const val CARI_NOTA = "AND (instr(lower(noTrx), lower(?)) > 0 OR instr(lower(ifnull(namaCustomer, '')), lower(?)) > 0)"

/**
 * Sales header and detail queries. In selectRingkasan the details are first summed per noTrx in a
 * subquery and then LEFT JOINed, so each header stays one row: COUNT(*) counts notas, and a nota
 * without detail lines still adds its total. The retur subquery's two date placeholders come
 * before the WHERE pair in the SQL text, which is why dari, sampai is passed twice. In
 * selectTransaksiBerstatus, column names come from the first SELECT and ORDER BY sorts the whole
 * union.
 */
class JualDao(private val db: KeikoDatabase) {
    /**
     * Returns the header whatever its isDeleted value.
     */
    fun selectHeadByNoTrx(noTrx: String): JualHeadEntity? = db.satu("SELECT * FROM JualHead WHERE noTrx = ?", noTrx)
    /**
     * Returns every detail line of the nota, flagged or not, in entry order by idx.
     */
    fun selectDetailsByNoTrx(noTrx: String): List<JualDetailEntity> =
        db.daftar("SELECT * FROM JualDetail WHERE noTrx = ? ORDER BY idx", noTrx)

    fun upsertHead(h: JualHeadEntity) = db.upsert(h)
    fun insertDetail(d: JualDetailEntity) = db.upsert(d)
    /**
     * Physically removes the rows, unlike setDeleted, which only flags them.
     */
    fun deleteDetails(noTrx: String) { db.tulis("DELETE FROM JualDetail WHERE noTrx = ?", noTrx) }

    /** Tandai nota [noTrx] dan detailnya terhapus (1) atau aktif lagi (0). */
    fun setDeleted(noTrx: String, isDeleted: Int, rowVersion: Long) = db.transaksi {
        // Only the header goes back to syncStatus 0, and that is the column
        // selectTransaksiBerstatus reads, so the nota is listed as unsent again. Header and
        // details get the same rowVersion from the caller.
        db.tulis("UPDATE JualHead SET isDeleted = ?, rowVersion = ?, syncStatus = 0 WHERE noTrx = ?", isDeleted, rowVersion, noTrx)
        db.tulis("UPDATE JualDetail SET isDeleted = ?, rowVersion = ? WHERE noTrx = ?", isDeleted, rowVersion, noTrx)
    }

    /**
     * Nota aktif dalam rentang tanggal yang no. faktur atau nama pelanggannya memuat [cari] (kosong =
     * semua), terbaru dulu, satu halaman.
     */
    fun selectHeadsTerbaru(dari: String, sampai: String, limit: Int, offset: Int, cari: String = ""): List<JualHeadEntity> = db.daftar(
        "SELECT * FROM JualHead WHERE tanggal BETWEEN ? AND ? AND isDeleted = 0 $CARI_NOTA ORDER BY tanggal DESC LIMIT ? OFFSET ?",
        dari, sampai, cari, cari, limit, offset,
    )
    /**
     * Must keep the same WHERE clause and argument order as selectHeadsTerbaru so that the total
     * matches the pages. The COUNT from angka is narrowed with toInt.
     */
    fun countHeads(dari: String, sampai: String, cari: String = ""): Int =
        db.angka("SELECT COUNT(*) FROM JualHead WHERE tanggal BETWEEN ? AND ? AND isDeleted = 0 $CARI_NOTA", dari, sampai, cari, cari).toInt()

    /** Detail aktif milik nota aktif dalam rentang tanggal. */
    fun selectDetailsPeriode(dari: String, sampai: String): List<JualDetailEntity> = db.daftar(
        "SELECT d.* FROM JualDetail d JOIN JualHead h ON h.noTrx = d.noTrx " +
            "WHERE h.tanggal BETWEEN ? AND ? AND h.isDeleted = 0 AND d.isDeleted = 0 ORDER BY h.tanggal, d.idx",
        dari, sampai,
    )

    /** Detail aktif barang [kodeBarang] dari nota aktif dalam rentang tanggal, opsional di satu [lokasi], urut tanggal. */
    fun selectDetailsBarang(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<JualDetailEntity> = db.daftar(
        "SELECT d.* FROM JualDetail d JOIN JualHead h ON h.noTrx = d.noTrx WHERE d.kodeBarang = ? AND h.tanggal BETWEEN ? AND ? " +
            "AND (? IS NULL OR d.lokasi = ?) AND h.isDeleted = 0 AND d.isDeleted = 0 ORDER BY h.tanggal",
        kodeBarang, dari, sampai, lokasi, lokasi,
    )

    /** Nota kredit aktif pelanggan [customer] yang masih bersisa. */
    fun selectBelumLunas(customer: String): List<JualHeadEntity> = db.daftar(
        "SELECT * FROM JualHead WHERE customer = ? AND isDeleted = 0 AND sisa > 0 ORDER BY tanggal", customer,
    )

    /**
     * Ringkasan dashboard rentang tanggal: penjualan (semua, non tunai, kredit), jumlah nota,
     * laba kotor (nilai baris - HPP; subTotal baris sudah bersih dari diskon baris), item terjual,
     * diskon (baris + akhir), retur jual; ditambah posisi saat ini: piutang pelanggan, hutang
     * supplier dan nilai stok (qty x HPP barang).
     */
    fun selectRingkasan(dari: String, sampai: String): snr.keikopos.models.DashboardModel = db.daftar<snr.keikopos.models.DashboardModel>(
        "SELECT COALESCE(SUM(h.total), 0) AS totalSales, COUNT(*) AS countSales, COALESCE(SUM(h.nonTunai), 0) AS cardSales, " +
            "COALESCE(SUM(CASE WHEN h.lunas = 0 THEN h.sisa END), 0) AS jualKredit, " +
            "COALESCE(SUM(h.discAkhir), 0) + COALESCE(SUM(d.diskon), 0) AS diskon, " +
            "COALESCE(SUM(d.nilai), 0) - COALESCE(SUM(d.modal), 0) AS labaKotor, COALESCE(SUM(d.item), 0) AS itemBarang, " +
            "(SELECT COALESCE(SUM(totalNominal), 0) FROM ReturJualHead WHERE tanggalTransaksi BETWEEN ? AND ? AND isDeleted = 0) AS retur, " +
            "(SELECT COALESCE(SUM(saldo), 0) FROM Customer WHERE isDeleted = 0) AS totalPiutang, " +
            "(SELECT COALESCE(SUM(saldo), 0) FROM Supplier WHERE isDeleted = 0) AS totalHutang, " +
            "(SELECT COALESCE(SUM(s.qty * COALESCE(b.hpp, b.h_beli, 0)), 0) FROM Stock s JOIN Barang b ON b.kode = s.kode) AS nilaiStok " +
            "FROM JualHead h LEFT JOIN (SELECT noTrx, SUM(subTotal) AS nilai, SUM(hpp * qty) AS modal, " +
            "SUM(qty) AS item, SUM(subDiscount) AS diskon FROM JualDetail WHERE isDeleted = 0 GROUP BY noTrx) d ON d.noTrx = h.noTrx " +
            "WHERE h.tanggal BETWEEN ? AND ? AND h.isDeleted = 0",
        dari, sampai, dari, sampai,
    ).first()

    /** Transaksi dengan status kirim [syncStatus] dari tabel-tabel transaksi. */
    fun selectTransaksiBerstatus(syncStatus: Int): List<snr.keikopos.models.STAND_ALONETransaction> = db.daftar(
        "SELECT 'PENJUALAN' AS type, noTrx, tanggal FROM JualHead WHERE syncStatus = ? " +
            "UNION ALL SELECT 'PEMBELIAN', noTrx, tanggal FROM BeliHead WHERE syncStatus = ? " +
            "UNION ALL SELECT 'RETUR_BELI', idRetur, tanggalTransaksi FROM ReturBeliHead WHERE syncStatus = ? " +
            "UNION ALL SELECT 'SALES_ORDER', noOrder, tanggal FROM JualOrderHead WHERE syncStatus = ? ORDER BY tanggal",
        syncStatus, syncStatus, syncStatus, syncStatus,
    )

    /** Tandai semua transaksi [tabel] yang belum/gagal terkirim (status 0/2) sebagai terkirim (1). */
    fun setSemuaTerkirim(tabel: String) {
        // Table names cannot be bound as ? parameters, so the name is checked against TABEL_KIRIM
        // before it is spliced into the SQL. Any other name makes require throw
        // IllegalArgumentException.
        require(tabel in TABEL_KIRIM)
        // Rows with status 1 are not touched. For example, rows with statuses 0, 2 and 1 all end
        // as 1, but only the first two are written.
        db.tulis("UPDATE \"$tabel\" SET syncStatus = 1 WHERE syncStatus IN (0, 2)")
    }

    /** Ubah status kirim satu transaksi; [tabel] dan [kolom] berasal dari kode, nilainya parameter. */
    fun setSyncStatus(tabel: String, kolom: String, noTrx: String, syncStatus: Int) {
        // Both identifiers are checked before they are interpolated. The caller passes the key
        // column that belongs to tabel, for example idRetur for ReturBeliHead, matching the key
        // each table uses in selectTransaksiBerstatus.
        require(tabel in TABEL_KIRIM && kolom in setOf("noTrx", "idRetur", "noOrder"))
        // The quotes keep the checked names as identifiers, while the status and key value go in
        // as parameters.
        db.tulis("UPDATE \"$tabel\" SET syncStatus = ? WHERE \"$kolom\" = ?", syncStatus, noTrx)
    }

    /** Header nota aktif dalam rentang tanggal (inklusif), urut tanggal. */
    fun selectHeadsByPeriod(dari: String, sampai: String): List<JualHeadEntity> =
        db.daftar("SELECT * FROM JualHead WHERE tanggal BETWEEN ? AND ? AND isDeleted = 0 ORDER BY tanggal", dari, sampai)

    /** Header nota yang cocok dengan [kata] (nomor/customer), terbaru dulu, satu halaman. */
    fun selectHeadPaged(kata: String, dari: String?, sampai: String?, limit: Int, offset: Int): List<JualHeadEntity> = db.daftar(
        "SELECT * FROM JualHead WHERE (noTrx LIKE ? OR namaCustomer LIKE ? OR customer LIKE ?) " +
            "AND (? IS NULL OR tanggal >= ?) AND (? IS NULL OR tanggal <= ?) ORDER BY tanggal DESC LIMIT ? OFFSET ?",
        "%$kata%", "%$kata%", "%$kata%", dari, dari, sampai, sampai, limit, offset,
    )

    /**
     * Groups by the first ten characters of tanggal, so a value with a time part falls into its
     * day. total sums detail subTotal, so the header discAkhir is not subtracted. hpp sums hpp ×
     * qty: lines of 3 × 1000 and 1 × 500 give 3500. Only days with an active line appear, and the
     * rows have no ORDER BY.
     */
    fun selectPenjualanPerTanggal(dari: String, sampai: String): List<PenjualanPerTanggal> = db.daftar(
        "SELECT substr(h.tanggal, 1, 10) AS tanggal, SUM(d.subTotal) AS total, SUM(d.hpp * d.qty) AS hpp " +
            "FROM JualHead h JOIN JualDetail d ON d.noTrx = h.noTrx " +
            "WHERE h.tanggal BETWEEN ? AND ? AND h.isDeleted = 0 AND d.isDeleted = 0 GROUP BY substr(h.tanggal, 1, 10)",
        dari, sampai,
    )

    /**
     * Counts headers, not lines, so a nota with several lines counts once. A nota with no active
     * details is counted here but is absent from selectPenjualanPerTanggal.
     */
    fun selectNotaPerTanggal(dari: String, sampai: String): List<NotaPerTanggal> = db.daftar(
        "SELECT substr(tanggal, 1, 10) AS tanggal, COUNT(*) AS jumlah FROM JualHead " +
            "WHERE tanggal BETWEEN ? AND ? AND isDeleted = 0 GROUP BY substr(tanggal, 1, 10)",
        dari, sampai,
    )

    /**
     * Lines without kodeBarang are left out. MAX picks one name when the same code was sold under
     * different names. Rows are ranked by value, not by qty, and cut to limit rows.
     */
    fun selectTopProductsByValue(dari: String, sampai: String, limit: Int): List<ProdukTerjual> = db.daftar(
        "SELECT d.kodeBarang AS kodeBarang, MAX(d.namaBarang) AS namaBarang, SUM(d.qty) AS totalQty, " +
            "SUM(d.subTotal) AS totalNilai FROM JualHead h JOIN JualDetail d ON d.noTrx = h.noTrx " +
            "WHERE h.tanggal BETWEEN ? AND ? AND h.isDeleted = 0 AND d.isDeleted = 0 AND d.kodeBarang IS NOT NULL " +
            "GROUP BY d.kodeBarang ORDER BY totalNilai DESC LIMIT ?",
        dari, sampai, limit,
    )
}

/**
 * The tables whose syncStatus setSemuaTerkirim and setSyncStatus may update by name.
 */
private val TABEL_KIRIM = setOf("JualHead", "BeliHead", "ReturBeliHead", "JualOrderHead")

/**
 * Void records are read by period in date order and added with db.insert rather than upsert.
 */
class JualVoidDao(private val db: KeikoDatabase) {
    fun selectByPeriod(dari: String, sampai: String): List<JualVoidEntity> =
        db.daftar("SELECT * FROM JualVoid WHERE tanggal BETWEEN ? AND ? ORDER BY tanggal", dari, sampai)
    fun insert(v: JualVoidEntity) = db.insert(v)
}

class SipnapDao(private val db: KeikoDatabase) {
    fun insert(r: SipnapEntity) = db.insert(r)
}

/**
 * updateStatus writes only when status or noTrx differ. IS NOT compares noTrx treating NULL as a
 * value, so null to a number counts as a change but null to null does not. A null tglKirim keeps
 * the stored date, and the Boolean tells whether any row changed. In selectFiltered, a null status
 * skips that filter, and hanyaOpen keeps only OPEN orders with no noTrx yet.
 */
class JualOrderDao(private val db: KeikoDatabase) {
    /**
     * A deleted order reads as null here, while selectDetails has no isDeleted filter.
     */
    fun selectByNoOrder(noOrder: String): JualOrderHeadEntity? =
        db.satu("SELECT * FROM JualOrderHead WHERE noOrder = ? AND isDeleted = 0", noOrder)
    fun selectDetails(noOrder: String): List<JualOrderDetailEntity> =
        db.daftar("SELECT * FROM JualOrderDetail WHERE noOrder = ? ORDER BY idx", noOrder)

    /** Simpan SO dengan detailnya (detail lama diganti). */
    fun simpan(head: JualOrderHeadEntity, items: List<JualOrderDetailEntity>) = db.transaksi {
        db.upsert(head)
        // Old lines are removed before the new list is upserted, so lines dropped from the order
        // do not remain. Both steps run in the same db.transaksi block as the header upsert.
        db.tulis("DELETE FROM JualOrderDetail WHERE noOrder = ?", head.noOrder)
        items.forEach { db.upsert(it) }
    }

    fun softDelete(noOrder: String, rowVersion: Long) {
        // Only the header is flagged; its detail rows are left as they are. syncStatus 0 marks the
        // change for sending.
        db.tulis("UPDATE JualOrderHead SET isDeleted = 1, rowVersion = ?, syncStatus = 0 WHERE noOrder = ?", rowVersion, noOrder)
    }

    /** Ubah status SO [noOrder] bila status/fakturnya berbeda; true bila ada baris yang berubah. */
    fun updateStatus(noOrder: String, status: String, noTrx: String?, tglKirim: String?, rowVersion: Long): Boolean = db.tulis(
        "UPDATE JualOrderHead SET status = ?, noTrx = ?, tglKirim = COALESCE(?, tglKirim), rowVersion = ?, syncStatus = 0 " +
            "WHERE noOrder = ? AND isDeleted = 0 AND (status <> ? OR noTrx IS NOT ?)",
        status, noTrx, tglKirim, rowVersion, noOrder, status, noTrx,
    ) > 0

    /** SO aktif dalam rentang tanggal yang cocok dengan [kata] (nomor/pelanggan/salesman), terbaru dulu. */
    fun selectFiltered(kata: String, dari: String, sampai: String, status: String?, hanyaOpen: Boolean): List<JualOrderHeadEntity> = db.daftar(
        "SELECT * FROM JualOrderHead WHERE isDeleted = 0 AND tanggal BETWEEN ? AND ? " +
            "AND (noOrder LIKE ? OR namaCustomer LIKE ? OR customer LIKE ? OR salesman LIKE ?) " +
            "AND (? IS NULL OR status = ?) AND (? = 0 OR (status = 'OPEN' AND noTrx IS NULL)) ORDER BY tanggal DESC",
        dari, sampai, "%$kata%", "%$kata%", "%$kata%", "%$kata%", status, status, hanyaOpen,
    )
}

/**
 * Return headers are keyed by idReturJual, and detail rows point to it through their own noTrx
 * column, as the join, simpan and setDeleted all show.
 */
class ReturJualDao(private val db: KeikoDatabase) {
    fun selectHead(id: String): ReturJualHeadEntity? = db.satu("SELECT * FROM ReturJualHead WHERE idReturJual = ?", id)
    /**
     * Includes deleted returns, newest first.
     */
    fun selectAllHeads(): List<ReturJualHeadEntity> = db.daftar("SELECT * FROM ReturJualHead ORDER BY tanggalTransaksi DESC")
    fun selectDetails(noTrx: String): List<ReturJualDetailEntity> =
        db.daftar("SELECT * FROM ReturJualDetail WHERE noTrx = ? ORDER BY idxBarang", noTrx)

    /** Baris retur aktif barang [kodeBarang] dalam rentang tanggal, opsional di satu [lokasi], urut tanggal. */
    fun selectDetailsBarang(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<ReturJualDetailEntity> = db.daftar(
        "SELECT d.* FROM ReturJualDetail d JOIN ReturJualHead h ON h.idReturJual = d.noTrx WHERE d.kodeBarang = ? " +
            "AND h.tanggalTransaksi BETWEEN ? AND ? AND (? IS NULL OR d.lokasiId = ?) AND h.isDeleted = 0 AND d.isDeleted = 0 " +
            "ORDER BY h.tanggalTransaksi",
        kodeBarang, dari, sampai, lokasi, lokasi,
    )

    /** Simpan retur dengan detailnya (detail lama diganti). */
    fun simpan(head: ReturJualHeadEntity, details: List<ReturJualDetailEntity>) = db.transaksi {
        db.upsert(head)
        // Clearing the old lines by the header id before upserting the new list replaces the whole
        // set of lines.
        db.tulis("DELETE FROM ReturJualDetail WHERE noTrx = ?", head.idReturJual)
        details.forEach { db.upsert(it) }
    }
    fun upsertHead(head: ReturJualHeadEntity) = db.upsert(head)
    /**
     * Flags the header and its lines in one db.transaksi block; syncStatus is reset only on the
     * detail rows.
     */
    fun setDeleted(id: String, isDeleted: Int) = db.transaksi {
        db.tulis("UPDATE ReturJualHead SET isDeleted = ? WHERE idReturJual = ?", isDeleted, id)
        db.tulis("UPDATE ReturJualDetail SET isDeleted = ?, syncStatus = 0 WHERE noTrx = ?", isDeleted, id)
    }

    /** Satu halaman riwayat retur dalam rentang tanggal, terbaru dulu; [hanyaTerhapus] menampilkan yang dihapus saja. */
    fun selectPaged(kata: String, dari: String, sampai: String, hanyaTerhapus: Boolean, limit: Int, offset: Int): List<ReturJualHeadEntity> =
        db.daftar("SELECT * FROM ReturJualHead WHERE $SARING_RETUR_JUAL ORDER BY tanggalTransaksi DESC LIMIT ? OFFSET ?",
            *argRetur(kata, dari, sampai, hanyaTerhapus), limit, offset)
    /**
     * Uses the same SARING_RETUR_JUAL clause and argRetur arguments as selectPaged, without limit
     * and offset, so it gives the total row count for paging.
     */
    fun countPaged(kata: String, dari: String, sampai: String, hanyaTerhapus: Boolean): Int =
        db.angka("SELECT COUNT(*) FROM ReturJualHead WHERE $SARING_RETUR_JUAL", *argRetur(kata, dari, sampai, hanyaTerhapus)).toInt()
}

/**
 * Seven placeholders, in this order: two dates, the isDeleted value, then one LIKE pattern for
 * each of four columns. argRetur builds its array in exactly this order.
 */
private const val SARING_RETUR_JUAL = "tanggalTransaksi BETWEEN ? AND ? AND isDeleted = ? " +
    "AND (idReturJual LIKE ? OR nomorReturJual LIKE ? OR namaCustomer LIKE ? OR customerId LIKE ?)"

/** Argumen saringan riwayat retur: rentang, status hapus, lalu pola kata untuk empat kolom. */
internal fun argRetur(kata: String, dari: String, sampai: String, hanyaTerhapus: Boolean): Array<Any?> {
    // Text that already contains % is used as the caller's own pattern; otherwise it is wrapped
    // for a contains match, so ab becomes %ab%.
    val pola = if (kata.contains('%')) kata else "%$kata%"
    // hanyaTerhapus selects isDeleted = 1; otherwise only active returns (0) are shown.
    // selectPaged spreads this array and then appends limit and offset.
    return arrayOf(dari, sampai, if (hanyaTerhapus) 1 else 0, pola, pola, pola, pola)
}

/**
 * getAll runs the same query as selectAll.
 */
class MejaDao(private val db: KeikoDatabase) {
    fun getAll(): List<MejaEntity> = selectAll()
    fun selectAll(): List<MejaEntity> = db.daftar("SELECT * FROM Meja WHERE isDeleted = 0 ORDER BY nomor")
    fun insert(meja: MejaEntity) = db.insert(meja)
    fun update(meja: MejaEntity) = db.update(meja)
    fun upsert(meja: MejaEntity) = db.upsert(meja)
    fun delete(meja: MejaEntity) = db.delete(meja)

    /** Tandai meja terhapus (tombstone) dengan versi baru agar ikut tersinkron. */
    fun softDelete(id: String) {
        // MAX keeps rowVersion rising even when the clock is behind the stored version: stored
        // 5000 with now 4000 gives 5001, and stored 5000 with now 9000 gives 9000. isSynced 0
        // marks the row to be sent again.
        db.tulis(
            "UPDATE Meja SET isDeleted = 1, isSynced = 0, rowVersion = MAX(?, rowVersion + 1) WHERE id = ?",
            System.currentTimeMillis(), id,
        )
    }

    fun updateStatus(id: String, status: String) {
        // Uses the same version rule as softDelete, so a status change is also sent again.
        db.tulis("UPDATE Meja SET status = ?, isSynced = 0, rowVersion = MAX(?, rowVersion + 1) WHERE id = ?", status, System.currentTimeMillis(), id)
    }
}

/** Id tetap baris keranjang restoran: satu baris per barang per meja/slot. */
fun idRestoCart(mejaId: String, kodeBarang: String): String = "$mejaId|$kodeBarang"

/**
 * getAll skips flagged rows and orders them by table, then oldest update first.
 */
class RestoCartDao(private val db: KeikoDatabase) {
    fun getAll(): List<RestoCartEntity> = db.daftar("SELECT * FROM RestoCart WHERE isDeleted = 0 ORDER BY mejaId, updatedAt")
    fun insert(item: RestoCartEntity) = db.insert(item)
    /**
     * Every item is upserted inside one db.transaksi block.
     */
    fun upsertAll(items: List<RestoCartEntity>) = db.transaksi { items.forEach { db.upsert(it) } }

    /** Hapus semua baris keranjang satu meja/slot. */
    fun clearByMeja(mejaId: String) {
        // Physically deletes the rows instead of flagging isDeleted.
        db.tulis("DELETE FROM RestoCart WHERE mejaId = ?", mejaId)
    }
    /**
     * clearCart, deleteByMeja and deleteByMejaId all make the same call.
     */
    fun clearCart(mejaId: String) = clearByMeja(mejaId)
    fun deleteByMeja(mejaId: String) = clearByMeja(mejaId)
    fun deleteByMejaId(mejaId: String) = clearByMeja(mejaId)
}

/**
 * Reservations use deletedAt, with 0 meaning live, and isSynced instead of isDeleted and
 * rowVersion. The caller supplies the time used for updatedAt.
 */
class ReservasiDao(private val db: KeikoDatabase) {
    /** Reservasi yang belum dihapus dan belum dibatalkan. */
    fun selectAktif(): List<ReservasiEntity> =
        db.daftar("SELECT * FROM Reservasi WHERE deletedAt = 0 AND status <> 'BATAL' ORDER BY tanggal, jam")
    fun upsert(r: ReservasiEntity) = db.upsert(r)
    fun updateStatus(id: String, status: String, now: Long) {
        db.tulis("UPDATE Reservasi SET status = ?, updatedAt = ?, isSynced = 0 WHERE id = ?", status, now, id)
    }
    fun softDelete(id: String, now: Long) {
        // deletedAt and updatedAt get the same time, and selectAktif then drops the row once
        // deletedAt is no longer 0.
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
    /**
     * A null kode skips the lookup entirely, and in that case both fields come back null.
     */
    val c = kode?.let { DatabaseHelper.database.customerDao().selectByKode(it) }
    return KontakPelanggan(c?.alamat, c?.telepon)
}
