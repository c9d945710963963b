package snr.keikopos.perbandingan

/** Baris contoh datagrid pembelian untuk gambar perbandingan. */
data class BarisContoh(
    val nota: String,
    val tanggal: String,
    val supplier: String,
    val item: Int,
    val qty: Double,
    val total: Double,
    val lokasi: String,
)
