/*
 * Records stock documents (transfers, splits, opname counts and usage) and books their effect on
 * Stock through a StockDao built on the same database. Saving or deleting a document changes both
 * its rows and the stock inside one transaksi. An edit first undoes the movements of the stored
 * live version and then applies the new ones. Toggling isDeleted undoes or redoes them exactly
 * once. Extension helpers on StockDao give unit cost, negative stock and a full stock list.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.*
import snr.keikopos.models.PecahStockDetailModel
import snr.keikopos.models.PecahStockHeadModel
import snr.keikopos.models.StockOpnameModel
import snr.keikopos.models.TransferStockDetailModel
import snr.keikopos.models.TransferStockHeadModel

/**
 * Transfer stok antar lokasi. Stoknya dipindah lewat [StockDao.transferStok]; menyimpan ulang
 * nomor yang sama (edit) membalik pindahan lamanya dulu, hapus membalik, pulihkan mengulang.
 */
class TransferStockDao(private val db: KeikoDatabase) {
    private val stok = StockDao(db)

    /** Riwayat transfer dengan tanggal dalam [dari]..[sampai], terbaru dulu. */
    fun selectHeads(dari: String, sampai: String): List<TransferStockHeadModel> = db.daftar(
        "SELECT * FROM TransferStockHead WHERE tanggal BETWEEN ? AND ? ORDER BY tanggal DESC", dari, sampai,
    )
    fun selectHead(noTrx: String): TransferStockHeadEntity? = db.satu("SELECT * FROM TransferStockHead WHERE noTrx = ?", noTrx)
    fun selectDetails(noTrx: String): List<TransferStockDetailEntity> =
        db.daftar("SELECT * FROM TransferStockDetail WHERE noTrx = ? ORDER BY idx", noTrx)
    fun selectDetailModels(noTrx: String): List<TransferStockDetailModel> =
        db.daftar("SELECT * FROM TransferStockDetail WHERE noTrx = ? ORDER BY idx", noTrx)

    fun simpan(head: TransferStockHeadEntity, details: List<TransferStockDetailEntity>) = db.transaksi {
        // Reverses the old details before they are deleted below, since the reversal reads them
        // from the table. A head already marked deleted is skipped because setDeleted undid its
        // movements at that time.
        selectHead(head.noTrx)?.takeIf { it.isDeleted == 0 }?.let { pindah(selectDetails(it.noTrx), balik = true) }
        db.tulis("DELETE FROM TransferStockDetail WHERE noTrx = ?", head.noTrx)
        db.upsert(head)
        details.forEach { db.upsert(it) }
        // Applies the new details only after they are stored; for a new noTrx there is no head
        // yet, so this is the only stock movement.
        pindah(details, balik = false)
    }

    /** Hapus (1) atau pulihkan (0) transfer [noTrx] beserta pindahan stoknya. */
    fun setDeleted(noTrx: String, isDeleted: Int) = db.transaksi {
        val head = selectHead(noTrx) ?: return@transaksi
        // Returning when the state is unchanged keeps a repeated delete from reversing the
        // transfer twice; detail rows then follow the head's flag, while only the head gets a new
        // rowVersion.
        if (head.isDeleted == isDeleted) return@transaksi
        pindah(selectDetails(noTrx), balik = isDeleted == 1)
        db.tulis("UPDATE TransferStockHead SET isDeleted = ?, rowVersion = ? WHERE noTrx = ?", isDeleted, System.currentTimeMillis(), noTrx)
        db.tulis("UPDATE TransferStockDetail SET isDeleted = ? WHERE noTrx = ?", isDeleted, noTrx)
    }

    private fun pindah(details: List<TransferStockDetailEntity>, balik: Boolean) = details.forEach { d ->
        val (dari, ke) = d.dariLokasi.orEmpty() to d.keLokasi.orEmpty()
        // balik swaps the locations: a transfer of 5 from A to B reverses as 5 from B to A. Null
        // locations are passed on as empty strings.
        if (balik) stok.transferStok(d.kodeBarang, ke, dari, d.qty) else stok.transferStok(d.kodeBarang, dari, ke, d.qty)
    }
}

/** Pecah stok: barang SUMBER keluar, barang HASIL masuk di lokasi yang sama, lewat [StockDao.gerakStok]. */
class PecahStockDao(private val db: KeikoDatabase) {
    private val stok = StockDao(db)

    fun selectHeads(dari: String, sampai: String): List<PecahStockHeadModel> = db.daftar(
        "SELECT * FROM PecahStockHead WHERE tanggal BETWEEN ? AND ? ORDER BY tanggal DESC", dari, sampai,
    )
    fun selectHead(noTrx: String): PecahStockHeadEntity? = db.satu("SELECT * FROM PecahStockHead WHERE noTrx = ?", noTrx)
    fun selectDetails(noTrx: String): List<PecahStockDetailEntity> =
        db.daftar("SELECT * FROM PecahStockDetail WHERE noTrx = ? ORDER BY idx", noTrx)
    fun selectDetailModels(noTrx: String): List<PecahStockDetailModel> =
        db.daftar("SELECT * FROM PecahStockDetail WHERE noTrx = ? ORDER BY idx", noTrx)

    fun simpan(head: PecahStockHeadEntity, details: List<PecahStockDetailEntity>) = db.transaksi {
        selectHead(head.noTrx)?.takeIf { it.isDeleted == 0 }?.let { gerak(selectDetails(it.noTrx), balik = true) }
        db.tulis("DELETE FROM PecahStockDetail WHERE noTrx = ?", head.noTrx)
        db.upsert(head)
        details.forEach { db.upsert(it) }
        gerak(details, balik = false)
    }

    /**
     * Same guard and order as TransferStockDao.setDeleted: reverse or redo the split, then flag
     * the head and details.
     */
    fun setDeleted(noTrx: String, isDeleted: Int) = db.transaksi {
        val head = selectHead(noTrx) ?: return@transaksi
        if (head.isDeleted == isDeleted) return@transaksi
        gerak(selectDetails(noTrx), balik = isDeleted == 1)
        db.tulis("UPDATE PecahStockHead SET isDeleted = ?, rowVersion = ? WHERE noTrx = ?", isDeleted, System.currentTimeMillis(), noTrx)
        db.tulis("UPDATE PecahStockDetail SET isDeleted = ? WHERE noTrx = ?", isDeleted, noTrx)
    }

    private fun gerak(details: List<PecahStockDetailEntity>, balik: Boolean) = details.forEach { d ->
        val delta = if (d.jenis == "SUMBER") -d.qty else d.qty
        // SUMBER lines leave stock and any other jenis enters it; balik flips the sign. Example:
        // SUMBER qty 2 gives -2, or +2 when reversed; a HASIL line of qty 4 gives +4, or -4 when
        // reversed.
        stok.gerakStok(d.kodeBarang, d.lokasi, if (balik) -delta else delta)
    }
}

/** Stock opname: stok lokasi disetel ke hasil hitung, selisihnya dicatat dan dibukukan lewat [StockDao.gerakStok]. */
class StockOpnameDao(private val db: KeikoDatabase) {
    private val stok = StockDao(db)

    fun selectAll(dari: String, sampai: String): List<StockOpnameModel> =
        db.daftar("SELECT * FROM StockOpname WHERE tanggal BETWEEN ? AND ? ORDER BY tanggal DESC, noTrx", dari, sampai)

    /**
     * Simpan baris hitung: [StockOpnameEntity.sebelum] = stok sistem di lokasinya saat ini,
     * selisih = sekarang − sebelum, nilai = selisih × hpp. Hasilnya baris yang tersimpan.
     */
    fun simpan(rows: List<StockOpnameEntity>): List<StockOpnameEntity> = db.transaksi {
        rows.map { r ->
            val sebelum = db.angka("SELECT qty FROM Stock WHERE kode = ? AND lokasi = ?", r.kodeBarang, r.lokasi)
            // Example: the system shows 10 and the count says 7, so selisih is -3; with hpp 5000
            // subTotal is -15000, and stock moves by -3 to land on 7.
            val selisih = r.sekarang - sebelum
            r.copy(sebelum = sebelum, selisih = selisih, subTotal = selisih * r.hpp).also {
                db.upsert(it)
                // Books the difference instead of setting qty directly, so the count reaches Stock
                // through gerakStok.
                stok.gerakStok(it.kodeBarang, it.lokasi, selisih)
            }
        }
    }

    /** Hapus (1) atau pulihkan (0) baris opname [id]: selisihnya dibalik atau dibukukan lagi. */
    fun setDeleted(id: String, isDeleted: Int) = db.transaksi {
        val r = db.satu<StockOpnameEntity>("SELECT * FROM StockOpname WHERE id = ?", id) ?: return@transaksi
        if (r.isDeleted == isDeleted) return@transaksi
        // Deleting takes the stored selisih back out and restoring adds it again. Current stock is
        // not re-read, so sebelum stays as recorded at save time.
        stok.gerakStok(r.kodeBarang, r.lokasi, if (isDeleted == 1) -r.selisih else r.selisih)
        db.tulis("UPDATE StockOpname SET isDeleted = ?, rowVersion = ? WHERE id = ?", isDeleted, System.currentTimeMillis(), id)
    }
}

/** Penggunaan stok: tiap pemakaian dicatat, lalu baris stoknya dipotong lewat [StockDao.kurangiStok]. */
class StockUsageDao(private val db: KeikoDatabase) {
    private val stok = StockDao(db)

    /** Pakai [qty] dari baris stok [stokId] pada [tanggal] oleh [userId]; HPP-nya seperti bahan SPK yang keluar ([hppStok]). */
    fun pakai(stokId: String, qty: Double, tanggal: String, userId: String?) = db.transaksi {
        // The usage record is written only when the stock row exists, with kode and lokasi taken
        // from that row; HPP is read before the quantity is taken off below.
        db.satu<StockEntity>("SELECT * FROM Stock WHERE id = ?", stokId)?.let { s ->
            db.insert(StockUsageEntity(tanggal = tanggal, kodeBarang = s.kode, lokasi = s.lokasi, qty = qty, hpp = stok.hppStok(s.kode, s.lokasi), userId = userId))
        }
        stok.kurangiStok(stokId, qty)
    }
}

/** HPP satuan [kode]: HPP stok di [lokasi] (atau baris stok pertama), bila 0 HPP barangnya (atau harga beli). */
fun StockDao.hppStok(kode: String, lokasi: String?): Double {
    val stok = selectByKode(kode)
    // Prefers the row at the given location and falls back to the first row. A null lokasi matches
    // no row, because StockEntity.lokasi is never null, so it takes the first row.
    val h = (stok.firstOrNull { it.lokasi == lokasi } ?: stok.firstOrNull())?.hpp ?: 0.0
    if (h > 0) return h
    val b = db.barangDao().selectById(kode)
    // A stored barang hpp is returned even when it is 0; h_beli is used only when hpp is null, and
    // 0.0 when the barang is missing. Example: stock hpp 0, barang hpp null and h_beli 12000 give
    // 12000.
    return b?.hpp ?: b?.h_beli ?: 0.0
}

/** Baris stok yang minus, urut kode lalu lokasi. */
fun StockDao.selectMinus(): List<StockEntity> = db.daftar("SELECT * FROM Stock WHERE qty < 0 ORDER BY kode, lokasi")

/** Semua baris stok (barang per lokasi), urut nama lalu lokasi. */
fun StockDao.selectAll(): List<StockEntity> = db.daftar("SELECT * FROM Stock ORDER BY nama, lokasi")
