package snr.keikopos.global

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.AkunEntity

/** Bagan akun (CoA) toko yang sedang dibuka. */
object Coa {
    /** Akun berkode [kode] (mis. kelompok `coaNo` sebuah akun), null bila tidak ada. */
    fun findByCode(kode: String): AkunEntity? = DatabaseHelper.database.akunDao().selectByKodeAkun(kode)
}
