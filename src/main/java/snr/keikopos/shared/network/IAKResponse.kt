package snr.keikopos.shared.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Jawaban Server Pulsa (penyedia PPOB) untuk saldo, beli, cek status, inquiry dan bayar tagihan.
 * [rc] "00" = sukses, "39" = masih diproses, selain itu kode galat (lihat `pesanGalatPpob`).
 * [iakData] = jawaban mentah penyedia bila diteruskan apa adanya; pemanggil memakainya sebagai
 * cadangan bila kolom atas kosong. Kolom tagihan ([tr_name] .. [lembar]) hanya terisi pada
 * inquiry pascabayar.
 */
@Serializable
data class IAKResponse(
    val status: String? = null,
    val message: String? = null,
    val rc: String? = null,
    val sn: String? = null,
    val tr_id: String? = null,
    @SerialName("data") val iakData: IAKResponse? = null,
    val balance: Double? = null,
    val tr_name: String? = null,
    val period: String? = null,
    val nominal: Double? = null,
    val admin: Double? = null,
    val denda: Double? = null,
    val price: Double? = null,
    val lembar: Int? = null,
) {
    /** Teks hasil untuk kasir: pesan, lalu SN/token bila ada. */
    val formattedResult: String
        get() = listOfNotNull(
            (message ?: iakData?.message)?.takeIf { it.isNotBlank() },
            (sn ?: iakData?.sn)?.takeIf { it.isNotBlank() }?.let { "SN/Token: $it" },
        ).joinToString("\n")
}

/** Satu game di daftar game penyedia: [gameCode] dipakai untuk cek akun game. */
@Serializable
data class GameIak(@SerialName("game_code") val gameCode: String = "", val nama: String = "")
