package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Data perusahaan (toko): [pkp] = 1 bila PKP, [ppnVal] = tarif PPN dalam persen. */
@Serializable
data class PerusahaanModel(
    val id: String = "",
    val naPer: String = "",
    val npwp: String? = null,
    val alamat: String? = null,
    val tlp: String? = null,
    val pkp: Int? = null,
    val ppnVal: Double? = null,
    val tipeUsaha: String? = null,
)
