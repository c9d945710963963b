/*
 * Seeds a new tenant database in one transaction with an Admin access level holding every access
 * key, an admin user and a TK location.
 */
package snr.keikopos.db

import kotlinx.serialization.json.Json
import snr.keikopos.data.HakAksesKeys
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.LokasiEntity
import snr.keikopos.db.entities.UserEntity

/** Isi awal database toko baru yang belum punya user: hak akses Admin, user admin, lokasi TK. */
object DbSeeder {
    /** [switcher] = switcher repository sesi dari pemanggil; data awal ditulis ke database lokal. */
    fun seedNewTenant(db: KeikoDatabase, switcher: Any?) {
        val now = System.currentTimeMillis()
        db.transaksi {
            // OR IGNORE keeps any existing row with the same key, so running the seed again
            // changes nothing.
            db.insertAbaikan(HakAksesEntity(id = "Admin", level = "Admin", hakAkses = Json.encodeToString(HakAksesKeys.allKeys), rowVersion = now))
            db.insertAbaikan(UserEntity(id = "admin", userId = "admin", userName = "Admin", password = "", level = "Admin", rowVersion = now))
            db.insertAbaikan(LokasiEntity(kode = "TK", nama = "Toko", rowVersion = now))
        }
    }
}
