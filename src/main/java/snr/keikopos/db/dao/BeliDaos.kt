package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.*

class BeliDao(private val db: KeikoDatabase) {
    fun selectHeadByNoTrx(noTrx: String): BeliHeadEntity? = db.satu("SELECT * FROM BeliHead WHERE noTrx = ?", noTrx)

    /** Jumlah faktur pembelian aktif yang memakai nomor DO [noDo]. */
    fun countByNoDo(noDo: String): Int = db.angka("SELECT COUNT(*) FROM BeliHead WHERE noDo = ? AND isDeleted = 0", noDo).toInt()
}

class BilyetGiroDao(private val db: KeikoDatabase) {
    fun upsert(bg: BilyetGiroEntity) = db.upsert(bg)
}

class OcrResolverDao(private val db: KeikoDatabase) {
    fun selectByOcrAndSupplier(ocrKode: String, supplierKode: String): OcrResolverEntity? =
        db.satu("SELECT * FROM OcrResolver WHERE ocrKode = ? AND supplierKode = ?", ocrKode, supplierKode)

    /** Pemetaan kode OCR dari supplier mana pun; yang terbaru dulu. */
    fun selectByOcr(ocrKode: String): OcrResolverEntity? =
        db.satu("SELECT * FROM OcrResolver WHERE ocrKode = ? ORDER BY updatedAt DESC", ocrKode)
    fun upsert(r: OcrResolverEntity) = db.upsert(r)
}

class UangMukaSupplierDao(private val db: KeikoDatabase) {
    fun selectById(id: String): UangMukaSupplierEntity? = db.satu("SELECT * FROM UangMukaSupplier WHERE id = ?", id)

    /** Catat pemakaian uang muka oleh faktur [lastUsedInvoice]. */
    fun updatePenggunaan(id: String, sudahDigunakan: Double, sisa: Double, lastUsedInvoice: String?, updatedAt: Long, isClosed: Boolean) {
        db.tulis(
            "UPDATE UangMukaSupplier SET sudahDigunakan = ?, sisa = ?, lastUsedInvoice = ?, updatedAt = ?, isClosed = ? WHERE id = ?",
            sudahDigunakan, sisa, lastUsedInvoice, updatedAt, isClosed, id,
        )
    }
}
