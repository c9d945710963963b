/*
 * Seeds the base chart of accounts and one header row per account, all inside a single
 * db.transaksi block. Every insert goes through insertAbaikan.
 */
package snr.keikopos.db.seeder

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.AkunHeaderEntity

/**
 * Akun CoA dasar yang dipakai jurnal otomatis sebagai akun cadangan, beserta header-nya (nomor akun
 * tanpa empat digit akhiran, mis. 551101 untuk 5511011001). Akun dan header yang sudah ada tidak diubah.
 */
object CoASeeder {
    /**
     * Account codes are ten digits long. ConnectedAccountSeeder.DASAR points at these same codes,
     * so a code changed here must be changed there too.
     */
    internal val AKUN_DASAR = listOf(
        AkunEntity(kodeAkun = "1111011001", nama = "Kas", posisi = "Debet", level = 1),
        AkunEntity(kodeAkun = "1111031001", nama = "Persediaan Barang", posisi = "Debet", level = 1),
        AkunEntity(kodeAkun = "1111041001", nama = "Piutang Usaha", posisi = "Debet", level = 1),
        AkunEntity(kodeAkun = "4411011001", nama = "Penjualan", posisi = "Kredit", level = 1),
        AkunEntity(kodeAkun = "5511011001", nama = "Harga Pokok Penjualan", posisi = "Debet", level = 1),
        AkunEntity(kodeAkun = "1111061001", nama = "Uang Muka Pembelian", posisi = "Debet", level = 1),
        AkunEntity(kodeAkun = "1111071001", nama = "PPN Masukan", posisi = "Debet", level = 1),
        AkunEntity(kodeAkun = "2111011001", nama = "Utang Usaha", posisi = "Kredit", level = 1),
        AkunEntity(kodeAkun = "2111041001", nama = "PPN Keluaran", posisi = "Kredit", level = 1),
        AkunEntity(kodeAkun = "3111021001", nama = "Laba Ditahan", posisi = "Kredit", level = 1),
    )

    /** [tipeUsaha] toko saat ini tidak membedakan akun dasar. */
    fun seed(db: KeikoDatabase, tipeUsaha: String?) {
        db.transaksi {
            AKUN_DASAR.forEach { db.insertAbaikan(it) }
            // The header number is the code with its last four characters dropped, parsed as an
            // Int, e.g. 1111031001 gives 111103. The code must stay numeric; a letter would make
            // toInt throw inside the transaction block.
            AKUN_DASAR.forEach { db.insertAbaikan(AkunHeaderEntity(it.kodeAkun.dropLast(4).toInt(), it.nama, it.posisi)) }
        }
    }
}
