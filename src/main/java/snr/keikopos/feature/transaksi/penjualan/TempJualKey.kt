package snr.keikopos.feature.transaksi.penjualan

import kotlinx.serialization.Serializable
import snr.keikopos.models.JualDetailModel

/** Bagian state jual yang memicu auto-save ke tabel temp bila berubah. */
data class TempJualKey(
    val cartItems: List<JualDetailModel>,
    val customerKode: String,
    val cashInput: String,
    val cardInput: String,
    val pointPayInput: String,
    val discAkhirInput: String,
    val selectedBank: String,
    val isCardPayment: Boolean,
    val selectedLokasi: String,
    val metodeBayar: String?,
    val noBG: String?,
    val tglBG: String?,
    val jatuhTempoBG: String?,
    val bankBG: String?,
    val tipePpn: String,
)

/** Isian pembayaran/pelanggan yang ikut disimpan di snapshot temp (kolom extraJson). */
@Serializable
data class PenjualanTempExtra(
    val customerKode: String? = null,
    val customerNama: String? = null,
    val cashInput: String? = null,
    val cardInput: String? = null,
    val pointPayInput: String? = null,
    val discAkhirInput: String? = null,
    val selectedBank: String? = null,
    val isCardPayment: Boolean? = null,
    val selectedLokasi: String? = null,
    val metodeBayar: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val tipePpn: String? = null,
)
