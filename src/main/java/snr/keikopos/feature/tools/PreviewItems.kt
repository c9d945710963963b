package snr.keikopos.feature.tools

/** Jenis barang di pratinjau impor: [isNew] = belum ada di database. */
data class JenisPreviewItem(val kode: String, val nama: String, val isNew: Boolean)

/** Supplier di pratinjau impor: [isNew] = belum ada di database. */
data class SupplierPreviewItem(val kode: String, val nama: String, val isNew: Boolean)
