/*
 * Holds one flag shared across threads; @Volatile makes each write visible to every thread.
 */
package snr.keikopos.feature.transaksi.returbeli

/** Setelan perangkat layar retur: [scanUsbEnabled] false selama lembar cari barang terbuka, agar ketikan pemindai USB tidak masuk ke form. */
object DefaultMobile {
    @Volatile
    var scanUsbEnabled: Boolean = true
}
