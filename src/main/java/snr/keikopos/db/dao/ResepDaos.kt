/*
 * Stores prescriptions as a header row plus item rows kept in urutan order; the listing skips
 * deleted headers, while selectNomor returns every number.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ResepEntity
import snr.keikopos.db.entities.ResepItemEntity

class ResepDao(private val db: KeikoDatabase) {
    fun selectAll(): List<ResepEntity> = db.daftar("SELECT * FROM Resep WHERE isDeleted = 0 ORDER BY tanggal DESC, noResep DESC")
    fun selectItems(noResep: String): List<ResepItemEntity> = db.daftar("SELECT * FROM ResepItem WHERE noResep = ? ORDER BY urutan", noResep)
    fun upsert(r: ResepEntity) = db.upsert(r)
    fun selectNomor(): List<String> = db.daftar<ResepEntity>("SELECT * FROM Resep").map { it.noResep }

    /** Simpan resep dan ganti seluruh obatnya dalam satu transaksi. */
    fun simpan(r: ResepEntity, items: List<ResepItemEntity>) = db.transaksi {
        db.upsert(r)
        // Items are hard-deleted and then re-inserted, so lines dropped from the list vanish
        // rather than being flagged.
        db.tulis("DELETE FROM ResepItem WHERE noResep = ?", r.noResep)
        items.forEach { db.upsert(it) }
    }
}
