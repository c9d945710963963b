package snr.keikopos.feature.produksi

import java.util.UUID

/**
 * Satu baris biaya overhead di form SPK. [biaya] disimpan sebagai teks isian (boleh bertitik
 * ribuan); [kodeAkunBayar] akun kas/bank pembayarnya.
 */
data class OverheadItem(
    val id: String = UUID.randomUUID().toString(),
    val nama: String = "",
    val biaya: String = "",
    val kodeAkunBayar: String? = null,
    val kodeAkunBayarLabel: String? = null,
) {
    /** Bentuk muat dari data tersimpan; akun bayar lewat [akun] atau [kodeAkun]. */
    constructor(
        id: String,
        nama: String?,
        biaya: String,
        akun: String? = null,
        kodeAkun: String? = null,
        kodeAkunBayarLabel: String? = null,
    ) : this(id, nama.orEmpty(), biaya, akun ?: kodeAkun, kodeAkunBayarLabel)
}
