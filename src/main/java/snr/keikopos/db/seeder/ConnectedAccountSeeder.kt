package snr.keikopos.db.seeder

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ConnectedAccountEntity

/** Hubungan fungsi transaksi → akun CoA dasar; hubungan yang sudah diatur tidak diubah. */
object ConnectedAccountSeeder {
    private val DASAR = listOf(
        ConnectedAccountEntity("KAS", "1111011001"),
        ConnectedAccountEntity("PERSEDIAAN", "1111031001"),
        ConnectedAccountEntity("PIUTANG", "1111041001"),
        ConnectedAccountEntity("PENJUALAN", "4411011001"),
        ConnectedAccountEntity("HPP", "5511011001"),
    )

    fun seed(db: KeikoDatabase) {
        db.transaksi { DASAR.forEach { db.insertAbaikan(it) } }
    }
}
