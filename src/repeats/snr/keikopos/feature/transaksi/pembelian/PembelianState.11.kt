/*
 * Holds one immutable screen-state snapshot: Supplier and Pembelian lists, a selected Ulid,
 * entered form text with validity flags, and status flags.
 */
package snr.keikopos.feature.transaksi.pembelian

/**
 * All fields have defaults, so PembelianState() starts empty and valid. Changes go through copy(),
 * and filteredPembelian is a separate field that nothing here keeps in step with pembelian.
 */
data class PembelianState(
    val supplier: List<Supplier> = emptyList(),
    val selectedSupplierUlid: Ulid? = null,
    val pembelian: List<Pembelian> = emptyList(),
    val filteredPembelian: List<Pembelian> = emptyList(),

    val tanggalMasuk: String = "",
    val noFaktur: String = "",
    val isDateValid: Boolean = true,
    val isFakturValid: Boolean = true,
    val isSupplierValid: Boolean = true,
    val isEdit: Boolean = false,

    // Check
    val success: Boolean = false,
    val appMessage: String? = null,
    val error: Boolean = false,
    val loading: Boolean = false,
    val updateSuccess: Boolean = false,
    val internetStatus: Boolean = false,
)
