package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Hutang ke pemasok; [tanggal] berformat "yyyy-MM-dd HH:mm:ss". */
@Serializable
data class HutangModel(
    val tanggal: String = "",
)
