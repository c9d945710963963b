package snr.keikopos.models

import kotlinx.serialization.Serializable

/** Satu halaman hasil riwayat: [items] halaman ini, [totalCount] jumlah semua baris yang cocok. */
@Serializable
data class PagedResultModel<T>(
    val items: List<T> = emptyList(),
    val totalCount: Int = 0,
)
