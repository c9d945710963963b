package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Ringkasan nota yang akan di-void; [voidType] "VOID" = nota tersimpan, selain itu draft. */
@Serializable
data class VoidPreviewData(
    val noTrx: String = "",
    val voidType: String? = null,
    val total: Double = 0.0,
    val totalItem: Int = 0,
    val namaCustomer: String? = null,
)
