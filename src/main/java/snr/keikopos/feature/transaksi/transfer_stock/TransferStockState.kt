package snr.keikopos.feature.transaksi.transfer_stock

import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.buildSatuanDropdownOptions
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.TransferStockDetailModel
import snr.keikopos.models.TransferStockHeadModel
import snr.keikopos.models.v_BarangModel

/** Kolom input yang diminta mendapat fokus berikutnya. */
enum class FocusTarget { None, Kode, Satuan, Qty }

/** Satu baris keranjang transfer; [qty] dalam satuan dasar barang. */
data class CartItem(
    val kodeBarang: String = "",
    val namaBarang: String = "",
    val qty: Double = 0.0,
    val satuan: String? = null,
    val varianId: String? = null,
    val namaVarian: String? = null,
)

/** Daftar barang yang dikunci untuk diposting. */
data class DaftarTerkunci(val namaList: String)

/**
 * Keadaan layar transfer stok. Tidak ada barang aktif = [activeBarang] berkode kosong. Nama kembar
 * yang dipakai potongan layar berbeda (kodeInput, qtyInput, isSaving, showSuccessModal) menunjuk
 * ke nilai yang sama.
 */
data class TransferStockState(
    val noTrx: String = "",
    val editId: String? = null,
    val lokasiModels: List<LokasiModel> = emptyList(),
    val lokasiAsal: String = "",
    val lokasiTujuan: String = "",
    val kodeBarang: String = "",
    val activeBarang: v_BarangModel = v_BarangModel(),
    val varianOptions: List<BarangVarianEntity> = emptyList(),
    val selectedVarianId: String = "",
    val namaVarianDisplay: String = "",
    val unitOptions: List<BarangUnitEntity> = emptyList(),
    val listMultiPrice: List<BarangMultiPriceModel> = emptyList(),
    val selectedSatuan: String = "",
    val qty: String = "1",
    val keterangan: String = "",
    val cartItems: List<CartItem> = emptyList(),
    val showVarianSelector: Boolean = false,
    val showUnitSelector: Boolean = false,
    val focusRequesterTarget: FocusTarget = FocusTarget.None,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info,
    val showConfirmDelete: Boolean = false,
    val deleteIndex: Int = -1,
    val isSavingTransferStock: Boolean = false,
    val isTransferStockSaved: Boolean = false,
    val showHistory: Boolean = false,
    val historyList: List<TransferStockHeadModel> = emptyList(),
    val historyDetails: Map<String, List<TransferStockDetailModel>> = emptyMap(),
    val historySearchQuery: String = "",
    val historyDateFilter: String = "Hari Ini",
    val tampilkanYangDihapus: Boolean = false,
    val showConfirmDeleteHistory: Boolean = false,
    val deleteHistoryTarget: TransferStockHeadModel? = null,
    val lockedList: DaftarTerkunci? = null,
    val priceListName: String? = null,
    val showBatchDialog: Boolean = false,
    val batchDialogIndex: Int = -1,
    val batchDialogAvailable: List<BatchStockEntity> = emptyList(),
) {
    val kodeInput: String get() = kodeBarang
    val qtyInput: String get() = qty
    val isSaving: Boolean get() = isSavingTransferStock
    val showSuccessModal: Boolean get() = isTransferStockSaved
    val isToastSuccess: Boolean get() = toastLevel == ToastLevel.Success

    val lokasiAsalList: List<LokasiModel> get() = lokasiModels.filter { it.kode != lokasiTujuan }
    val lokasiTujuanList: List<LokasiModel> get() = lokasiModels.filter { it.kode != lokasiAsal }
    val selectedLokasiAsal: LokasiModel? get() = lokasiModels.find { it.kode == lokasiAsal }
    val selectedLokasiTujuan: LokasiModel? get() = lokasiModels.find { it.kode == lokasiTujuan }

    /** Satuan barang aktif: satuan dasar lalu satuan multi harga. */
    val satuanList: List<String> get() = buildSatuanDropdownOptions(activeBarang.satuan, listMultiPrice).second
    val selectedSatuanIndex: Int get() = satuanList.indexOf(selectedSatuan).coerceAtLeast(0)
}
