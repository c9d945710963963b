/*
 * Keeps a queue of price labels waiting to be printed. Entries are merged by item code and label
 * type, and removed one at a time or all at once.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.LabelQueueDao
import snr.keikopos.db.entities.LabelQueueEntity

/** Antrean label harga yang menunggu dicetak. */
class LabelQueueRepository {
    /**
     * A new LabelQueueDao is built over the current database on every access.
     */
    private val dao get() = LabelQueueDao(DatabaseHelper.database)

    /** Isi antrean, urut waktu masuk. */
    fun ambilBelumCetak(): List<LabelQueueEntity> = dao.selectAll()

    /** Masukkan barang [kode] ke antrean; bila sudah ada dengan tipe sama, qty-nya ditambah [qty]. */
    fun tambahAtauTambahQty(kode: String, nama: String, harga: Double, qty: Int, tipe: String) {
        // The lookup uses both item code and label type, so the same item with another tipe gets
        // its own entry.
        val ada = dao.selectByBarangTipe(kode, tipe)
        // An existing entry takes the new name and price and adds qty, so 3 queued plus 2 gives 5;
        // its rowVersion is left as it was. A new entry gets the current time as rowVersion.
        dao.upsert(
            ada?.copy(namaBarang = nama, harga = harga, qty = ada.qty + qty)
                ?: LabelQueueEntity(kodeBarang = kode, namaBarang = nama, harga = harga, qty = qty, tipe = tipe, rowVersion = System.currentTimeMillis())
        )
    }

    fun kosongkan() = dao.deleteAll()

    /** Keluarkan satu entri dari antrean (sudah dicetak atau dibatalkan). */
    fun hapus(entri: LabelQueueEntity) = dao.delete(entri)
}
