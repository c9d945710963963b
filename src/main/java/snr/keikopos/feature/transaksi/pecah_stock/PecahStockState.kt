/*
 * Immutable state for the stock-split screen. BarangSumberPecah and HasilPecah hold the source
 * item and each result item with its allocated HPP. PecahStockHasilState is the result entry being
 * typed, and PecahStockState gathers the form, dialogs, toast and history. Every change replaces
 * the whole state with a copy. A deleteHasilIndex of -1 means no row is marked, and
 * mintaFokusQtyHasil is a counter bumped on each result pick.
 */
package snr.keikopos.feature.transaksi.pecah_stock

import snr.keikopos.global.ToastLevel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.PecahStockDetailModel
import snr.keikopos.models.PecahStockHeadModel

/** Barang sumber yang dipecah; [stok] = stoknya di lokasi pecah. */
data class BarangSumberPecah(
    val kode: String,
    val nama: String,
    val satuan: String?,
    val stok: Double,
    val hpp: Double,
    val varianBarang: String? = null,
) {
    /**
     * Alias of nama for callers that read the name under this property.
     */
    val namaBarang: String get() = nama
}

/** Satu barang hasil: [qty] satuan dasar, [hpp] per satuan hasil alokasi nilai sumber. */
data class HasilPecah(
    val kode: String,
    val nama: String,
    val satuan: String?,
    val qty: Double,
    val hpp: Double = 0.0,
)

/** Isian barang hasil yang sedang diketik. */
data class PecahStockHasilState(
    val kodeHasil: String = "",
    val qtyHasil: String = "",
    val keterangan: String = "",
)

/** Keadaan layar pecah stok. */
data class PecahStockState(
    val noTrx: String = "",
    val lokasiModels: List<LokasiModel> = emptyList(),
    val lokasi: String = "",
    val kodeSumberInput: String = "",
    val qtySumberInput: String = "",
    val sumberBarang: BarangSumberPecah? = null,
    val hasilInput: PecahStockHasilState = PecahStockHasilState(),
    val hasilList: List<HasilPecah> = emptyList(),
    val keterangan: String = "",
    val mintaFokusQtyHasil: Int = 0,
    val isSaving: Boolean = false,
    val showSuccessModal: Boolean = false,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info,
    val showConfirmDeleteHasil: Boolean = false,
    val deleteHasilIndex: Int = -1,
    val showHistory: Boolean = false,
    val historyList: List<PecahStockHeadModel> = emptyList(),
    val historyDetails: Map<String, List<PecahStockDetailModel>> = emptyMap(),
    val historySearchQuery: String = "",
    val tampilkanYangDihapus: Boolean = false,
    val showConfirmDeleteHistory: Boolean = false,
    val deleteHistoryTarget: PecahStockHeadModel? = null,
) {
    /**
     * Shortcuts into hasilInput, so callers can read the field being typed without reaching into
     * the nested state.
     */
    val kodeHasilInput: String get() = hasilInput.kodeHasil
    val qtyHasilInput: String get() = hasilInput.qtyHasil
}
