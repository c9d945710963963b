/*
 * Stock location record; lokasi and ket return kode and nama under other names, with nothing
 * stored twice.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Lokasi (gudang/toko) tempat stok disimpan. */
@Serializable
data class LokasiModel(
    val kode: String = "",
    val nama: String = "",
    val id: String = "",
    val keterangan: String? = null,
) {
    val lokasi: String get() = kode
    val ket: String get() = nama
}
