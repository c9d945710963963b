package snr.keikopos.feature.laporan

/** Isian yang tampil di dialog filter sebuah laporan. */
data class FilterConfig(
    val showStatus: Boolean = false,
    val showJenis: Boolean = false,
    val showLokasi: Boolean = false,
    val showSupplier: Boolean = false,
    val showCustomer: Boolean = false,
    val showBarang: Boolean = false,
    val showUnitId: Boolean = false,
    val showProduksi: Boolean = false,
    val showBarcode: Boolean = false,
    val showNoDo: Boolean = false,
    val showUser: Boolean = false,
    val showDateRange: Boolean = true,
    val isDateTime: Boolean = false,
    val showStockAdjustReason: Boolean = false,
    val isPenjualan: Boolean = false,
    val isLakiRugi: Boolean = false,
    val isPerubahanModal: Boolean = false,
    val isStock: Boolean = false,
    val isStockAll: Boolean = false,
    val isCombineStatus: Boolean = false,
)
