/*
 * Seeds the default link from each transaction function name to its base account code, in one
 * db.transaksi block through insertAbaikan.
 */
package snr.keikopos.db.seeder

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ConnectedAccountEntity

/** Hubungan fungsi transaksi → akun CoA dasar; hubungan yang sudah diatur tidak diubah. */
object ConnectedAccountSeeder {
    /**
     * Every account code here also appears in CoASeeder.AKUN_DASAR, and each function name appears
     * only once.
     */
    internal val DASAR = listOf(
        ConnectedAccountEntity("KAS", "1111011001"),
        ConnectedAccountEntity("PERSEDIAAN", "1111031001"),
        ConnectedAccountEntity("PIUTANG", "1111041001"),
        ConnectedAccountEntity("PENJUALAN", "4411011001"),
        ConnectedAccountEntity("HPP", "5511011001"),
        ConnectedAccountEntity("UANG_MUKA_SUPPLIER", "1111061001"),
        ConnectedAccountEntity("PPN_MASUKAN", "1111071001"),
        ConnectedAccountEntity("HUTANG", "2111011001"),
        ConnectedAccountEntity("PPN_KELUARAN", "2111041001"),
        ConnectedAccountEntity("LABA_DITAHAN", "3111021001"),
    )

    fun seed(db: KeikoDatabase) {
        db.transaksi { DASAR.forEach { db.insertAbaikan(it) } }
    }
}
