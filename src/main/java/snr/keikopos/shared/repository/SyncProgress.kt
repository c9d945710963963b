package snr.keikopos.shared.repository

/** Progres sinkron per tabel: tabel yang sedang diproses, jumlah selesai dan total. */
data class SyncProgress(
    val currentEntity: String = "",
    val completedCount: Int = 0,
    val totalCount: Int = 0,
)
