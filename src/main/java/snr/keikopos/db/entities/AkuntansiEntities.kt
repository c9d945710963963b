package snr.keikopos.db.entities

import snr.keikopos.db.Tabel

/**
 * Kas masuk ([tipe] "MASUK") atau kas keluar ("KELUAR") di luar penjualan dan pembelian;
 * [kodeAkun] = akun lawan kas.
 */
@Tabel("Kas", "noTrx")
data class KasEntity(
    val noTrx: String = "",
    val tanggal: String = "",
    val tipe: String = "MASUK",
    val kodeAkun: String = "",
    val keterangan: String = "",
    val jumlah: Double = 0.0,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/** Pembayaran piutang satu nota penjualan [noNota]; [bank] = akun bank (null = tunai ke kas). */
@Tabel("PembayaranPiutang", "noTrx")
data class PembayaranPiutangEntity(
    val noTrx: String = "",
    val tanggal: String = "",
    val customer: String = "",
    val namaCustomer: String? = null,
    val noNota: String = "",
    val keterangan: String? = null,
    val bayar: Double = 0.0,
    val bank: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/** Pembayaran hutang satu faktur pembelian [noFaktur]; [bank] = akun bank (null = tunai dari kas). */
@Tabel("PembayaranHutang", "noTrx")
data class PembayaranHutangEntity(
    val noTrx: String = "",
    val tanggal: String = "",
    val supplier: String = "",
    val namaSupplier: String? = null,
    val noFaktur: String = "",
    val keterangan: String? = null,
    val bayar: Double = 0.0,
    val bank: String? = null,
    val userId: String? = null,
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)
