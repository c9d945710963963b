/*
 * Data access for purchasing: purchase invoices with their detail lines, purchase returns, drafts
 * in progress, giro cheques, OCR code mappings and supplier down payments. Invoices and returns
 * are head/detail pairs tied by the transaction number. Their setDeleted changes the flag on head
 * and details in one db.transaksi. The paged history screens share a WHERE fragment with a helper
 * that builds its bind arguments in matching order, and both the page query and the count query
 * use them, so the two agree.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.*

class BeliDao(private val db: KeikoDatabase) {
    // No isDeleted filter: deleted invoices are found too.
    fun selectHeadByNoTrx(noTrx: String): BeliHeadEntity? = db.satu("SELECT * FROM BeliHead WHERE noTrx = ?", noTrx)

    /** Jumlah faktur pembelian aktif yang memakai nomor DO [noDo]. */
    fun countByNoDo(noDo: String): Int = db.angka("SELECT COUNT(*) FROM BeliHead WHERE noDo = ? AND isDeleted = 0", noDo).toInt()

    // Detail lines in entry order (idx), deleted lines included.
    fun selectDetails(noTrx: String): List<BeliDetailEntity> = db.daftar("SELECT * FROM BeliDetail WHERE noTrx = ? ORDER BY idx", noTrx)
    fun upsertHead(h: BeliHeadEntity) = db.upsert(h)
    // Goes through db.upsert like the head, so saving a line with an existing key replaces it.
    fun insertDetail(d: BeliDetailEntity) = db.upsert(d)
    // Hard delete of every line of the invoice, unlike setDeleted, which keeps the lines and flags
    // them.
    fun deleteDetails(noTrx: String) { db.tulis("DELETE FROM BeliDetail WHERE noTrx = ?", noTrx) }
    // isDeleted is passed in, so the same call restores (0) as well as deletes (1). Head and lines
    // change together and both get syncStatus 0, but only the head gets the new rowVersion.
    fun setDeleted(noTrx: String, isDeleted: Int, rowVersion: Long) = db.transaksi {
        db.tulis("UPDATE BeliHead SET isDeleted = ?, rowVersion = ?, syncStatus = 0 WHERE noTrx = ?", isDeleted, rowVersion, noTrx)
        db.tulis("UPDATE BeliDetail SET isDeleted = ?, syncStatus = 0 WHERE noTrx = ?", isDeleted, noTrx)
    }

    /** Faktur dalam rentang tanggal yang cocok dengan pola LIKE [pola] (nomor/faktur/supplier), terbaru dulu. */
    fun selectPaged(pola: String, dari: String, sampai: String, hanyaTerhapus: Boolean, limit: Int, offset: Int): List<BeliHeadEntity> =
        db.daftar("SELECT * FROM BeliHead WHERE $SARING_BELI ORDER BY tanggal DESC LIMIT ? OFFSET ?",
            *argBeli(pola, dari, sampai, hanyaTerhapus), limit, offset)
    // Same filter and arguments as selectPaged without LIMIT and OFFSET, so the total matches the
    // pages.
    fun countPaged(pola: String, dari: String, sampai: String, hanyaTerhapus: Boolean): Int =
        db.angka("SELECT COUNT(*) FROM BeliHead WHERE $SARING_BELI", *argBeli(pola, dari, sampai, hanyaTerhapus)).toInt()

    /** Header aktif (semua, atau dalam rentang tanggal). */
    fun selectHeadsAktif(): List<BeliHeadEntity> = db.daftar("SELECT * FROM BeliHead WHERE isDeleted = 0 ORDER BY tanggal")
    // Inclusive range. tanggal is compared with the given strings as stored, so dari and sampai
    // must use the same format.
    fun selectHeadsByPeriod(dari: String, sampai: String): List<BeliHeadEntity> =
        db.daftar("SELECT * FROM BeliHead WHERE tanggal BETWEEN ? AND ? AND isDeleted = 0 ORDER BY tanggal", dari, sampai)

    /** Detail aktif dari faktur aktif. */
    fun selectDetailsAktif(): List<BeliDetailEntity> = db.daftar(
        "SELECT d.* FROM BeliDetail d JOIN BeliHead h ON h.noTrx = d.noTrx WHERE h.isDeleted = 0 AND d.isDeleted = 0 ORDER BY d.noTrx, d.idx",
    )

    /** Detail aktif barang [kodeBarang] dari faktur aktif dalam rentang tanggal, opsional di satu [lokasi], urut tanggal. */
    fun selectDetailsBarang(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<BeliDetailEntity> = db.daftar(
        "SELECT d.* FROM BeliDetail d JOIN BeliHead h ON h.noTrx = d.noTrx WHERE d.kodeBarang = ? AND h.tanggal BETWEEN ? AND ? " +
            "AND (? IS NULL OR d.lokasi = ?) AND h.isDeleted = 0 AND d.isDeleted = 0 ORDER BY h.tanggal",
        kodeBarang, dari, sampai, lokasi, lokasi,
    )

    /** Faktur aktif supplier [supplier] yang masih bersisa. */
    fun selectBelumLunas(supplier: String): List<BeliHeadEntity> =
        db.daftar("SELECT * FROM BeliHead WHERE supplier = ? AND isDeleted = 0 AND sisa > 0 ORDER BY tanggal", supplier)
}

/**
 * Bind order: dari, sampai, the deleted flag, then pola four times. The first pola feeds ? = '',
 * so an empty pattern matches every invoice in the range; the other three feed the LIKE tests.
 * pola is used as given, so any % wildcards come from the caller.
 */
private const val SARING_BELI = "tanggal BETWEEN ? AND ? AND isDeleted = ? AND (? = '' OR noTrx LIKE ? OR noFaktur LIKE ? OR namaSupplier LIKE ?)"

/**
 * hanyaTerhapus true selects only deleted invoices (isDeleted = 1), and false only active ones. No
 * value lists both.
 */
private fun argBeli(pola: String, dari: String, sampai: String, hanyaTerhapus: Boolean): Array<Any?> =
    arrayOf(dari, sampai, if (hanyaTerhapus) 1 else 0, pola, pola, pola, pola)

class ReturBeliDao(private val db: KeikoDatabase) {
    // Returns are keyed by idRetur, which the detail rows reference through noTrx.
    fun selectHead(id: String): ReturBeliHeadEntity? = db.satu("SELECT * FROM ReturBeliHead WHERE idRetur = ?", id)
    fun selectDetails(noTrx: String): List<ReturBeliDetailEntity> =
        db.daftar("SELECT * FROM ReturBeliDetail WHERE noTrx = ? ORDER BY idxBarang", noTrx)

    /** Baris retur aktif barang [kodeBarang] dalam rentang tanggal, opsional di satu [lokasi], urut tanggal. */
    fun selectDetailsBarang(kodeBarang: String, dari: String, sampai: String, lokasi: String?): List<ReturBeliDetailEntity> = db.daftar(
        "SELECT d.* FROM ReturBeliDetail d JOIN ReturBeliHead h ON h.idRetur = d.noTrx WHERE d.kodeBarang = ? " +
            "AND h.tanggalTransaksi BETWEEN ? AND ? AND (? IS NULL OR d.lokasiId = ?) AND h.isDeleted = 0 AND d.isDeleted = 0 " +
            "ORDER BY h.tanggalTransaksi",
        kodeBarang, dari, sampai, lokasi, lokasi,
    )

    /** Simpan retur dengan detailnya (detail lama diganti). */
    fun simpan(head: ReturBeliHeadEntity, details: List<ReturBeliDetailEntity>) = db.transaksi {
        // The head is upserted first. Then every old line for idRetur is hard-deleted and the new
        // lines are upserted, all within one db.transaksi.
        db.upsert(head)
        db.tulis("DELETE FROM ReturBeliDetail WHERE noTrx = ?", head.idRetur)
        details.forEach { db.upsert(it) }
    }
    // Deletes or restores head and lines together, depending on isDeleted. No rowVersion is
    // touched here.
    fun setDeleted(id: String, isDeleted: Int) = db.transaksi {
        db.tulis("UPDATE ReturBeliHead SET isDeleted = ?, syncStatus = 0 WHERE idRetur = ?", isDeleted, id)
        db.tulis("UPDATE ReturBeliDetail SET isDeleted = ?, syncStatus = 0 WHERE noTrx = ?", isDeleted, id)
    }

    /** Satu halaman riwayat retur beli, terbaru dulu; [hanyaTerhapus] menampilkan yang dihapus saja. */
    fun selectPaged(kata: String, dari: String, sampai: String, hanyaTerhapus: Boolean, limit: Int, offset: Int): List<ReturBeliHeadEntity> =
        db.daftar("SELECT * FROM ReturBeliHead WHERE $SARING_RETUR_BELI ORDER BY tanggalTransaksi DESC LIMIT ? OFFSET ?",
            *argRetur(kata, dari, sampai, hanyaTerhapus), limit, offset)
    // Counts with the same fragment and arguments as selectPaged.
    fun countPaged(kata: String, dari: String, sampai: String, hanyaTerhapus: Boolean): Int =
        db.angka("SELECT COUNT(*) FROM ReturBeliHead WHERE $SARING_RETUR_BELI", *argRetur(kata, dari, sampai, hanyaTerhapus)).toInt()
}

/**
 * Expected bind order: dari, sampai, the deleted flag, then four LIKE values for idRetur,
 * nomorRetur, namaSupplier and supplierId.
 */
private const val SARING_RETUR_BELI = "tanggalTransaksi BETWEEN ? AND ? AND isDeleted = ? " +
    "AND (idRetur LIKE ? OR nomorRetur LIKE ? OR namaSupplier LIKE ? OR supplierId LIKE ?)"

class TempTransaksiDao(private val db: KeikoDatabase) {
    /**
     * Sorted by updatedAt, newest first, so the latest draft of that module and user comes first.
     */
    fun selectByModulUser(modul: String, userId: String): TempTransaksiEntity? =
        db.satu("SELECT * FROM TempTransaksi WHERE modul = ? AND userId = ? ORDER BY updatedAt DESC", modul, userId)
    fun selectByModul(modul: String): List<TempTransaksiEntity> =
        db.daftar("SELECT * FROM TempTransaksi WHERE modul = ? ORDER BY updatedAt DESC", modul)
    fun upsert(t: TempTransaksiEntity) = db.upsert(t)
    /**
     * Hard delete of every draft of that module and user.
     */
    fun deleteByModulUser(modul: String, userId: String) {
        db.tulis("DELETE FROM TempTransaksi WHERE modul = ? AND userId = ?", modul, userId)
    }
    fun deleteById(id: String) {
        db.tulis("DELETE FROM TempTransaksi WHERE id = ?", id)
    }
}

class BilyetGiroDao(private val db: KeikoDatabase) {
    fun upsert(bg: BilyetGiroEntity) = db.upsert(bg)
    /**
     * Active giros by due date, earliest first.
     */
    fun selectAll(): List<BilyetGiroEntity> = db.daftar("SELECT * FROM BilyetGiro WHERE isDeleted = 0 ORDER BY jatuhTempo")
    /**
     * A status change stamps updatedAt and clears isSynced. The row stays in place.
     */
    fun setStatus(id: String, status: String, updatedAt: Long) {
        db.tulis("UPDATE BilyetGiro SET status = ?, updatedAt = ?, isSynced = 0 WHERE id = ?", status, updatedAt, id)
    }
    fun softDelete(id: String, updatedAt: Long) {
        // The soft delete also clears isSynced, unlike UangMukaSupplierDao.softDelete.
        db.tulis("UPDATE BilyetGiro SET isDeleted = 1, updatedAt = ?, isSynced = 0 WHERE id = ?", updatedAt, id)
    }
}

class OcrResolverDao(private val db: KeikoDatabase) {
    /**
     * Exact mapping for one supplier. selectByOcr drops the supplier condition.
     */
    fun selectByOcrAndSupplier(ocrKode: String, supplierKode: String): OcrResolverEntity? =
        db.satu("SELECT * FROM OcrResolver WHERE ocrKode = ? AND supplierKode = ?", ocrKode, supplierKode)

    /** Pemetaan kode OCR dari supplier mana pun; yang terbaru dulu. */
    fun selectByOcr(ocrKode: String): OcrResolverEntity? =
        db.satu("SELECT * FROM OcrResolver WHERE ocrKode = ? ORDER BY updatedAt DESC", ocrKode)
    fun upsert(r: OcrResolverEntity) = db.upsert(r)
}

class UangMukaSupplierDao(private val db: KeikoDatabase) {
    fun selectAll(): List<UangMukaSupplierEntity> = db.daftar("SELECT * FROM UangMukaSupplier WHERE isDeleted = 0 ORDER BY tanggal DESC")
    fun upsert(u: UangMukaSupplierEntity) = db.upsert(u)
    fun softDelete(id: String, updatedAt: Long) {
        // Only isDeleted and updatedAt change.
        db.tulis("UPDATE UangMukaSupplier SET isDeleted = 1, updatedAt = ? WHERE id = ?", updatedAt, id)
    }
    /**
     * Includes deleted down payments.
     */
    fun selectById(id: String): UangMukaSupplierEntity? = db.satu("SELECT * FROM UangMukaSupplier WHERE id = ?", id)

    /** Catat pemakaian uang muka oleh faktur [lastUsedInvoice]. */
    fun updatePenggunaan(id: String, sudahDigunakan: Double, sisa: Double, lastUsedInvoice: String?, updatedAt: Long, isClosed: Boolean) {
        // Every figure is written as given, not added to the current values, so the caller passes
        // the new totals and the closed flag.
        db.tulis(
            "UPDATE UangMukaSupplier SET sudahDigunakan = ?, sisa = ?, lastUsedInvoice = ?, updatedAt = ?, isClosed = ? WHERE id = ?",
            sudahDigunakan, sisa, lastUsedInvoice, updatedAt, isClosed, id,
        )
    }
}
