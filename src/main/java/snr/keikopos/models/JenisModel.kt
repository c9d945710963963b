/*
 * A jenis row. kodeJenis and namaJenis are read-only aliases of kode and nama for callers that use
 * those names.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Jenis (kategori) barang; [created]/[updated] berformat "yyyy-MM-dd HH:mm:ss". */
@Serializable
data class JenisModel(
    val kode: String = "",
    val nama: String? = null,
    val id: String = "",
    val created: String? = null,
    val updated: String? = null,
) {
    val kodeJenis: String get() = kode
    val namaJenis: String? get() = nama
}
