/*
 * Holds the whole state of a sales transaction screen as one immutable value: master data lists
 * with their loading and error flags, the chosen customer, loyalty scheme and maintenance
 * category, payment inputs, stock and count flags, and which catalog item is open in each section.
 * Every property has a default, so the no-argument constructor gives the starting state with empty
 * lists, maps and sets, null selections and zero amounts. Being a data class, it is changed by
 * copy with only the changed fields, and equality compares every field.
 */
package snr.keikopos.feature.transaksi.penjualan

/**
 * The five expanded-index fields default to -1, which matches no list position because indices
 * start at 0, so no item starts expanded. The archery and knife count maps hold Int counts keyed
 * by Long, and their unavailable flags are separate booleans kept apart from those maps.
 */
data class PenjualanState(

    val isLoadingMasterData: Boolean = false,
    val masterDataErrorMessage: String? = null,

    val customers: List<CustomerResponse> = emptyList(),

    /** Kategori card maintenance — bisa sedia list produk **maupun** opsi \"Sesuai input mekanik\". */
    val maintenanceCards: List<KategoriMaintenanceCard> = emptyList(),

    /** Id kategori yang dipilih user (entitas `kategori_maintenance`). */
    val selectedMaintenanceCategoryId: Long? = null,

    val produksWaxing: List<ProdukResponse> = emptyList(),
    val loyaltySkemas: List<LoyaltySkemaResponse> = emptyList(),
    val selectedLoyaltyCabangSkema: LoyaltySkemaResponse? = null,

    /** Mekanik aktif untuk maintenance (bukan manual entry). */
    val mekaniksWaxing: List<MekanikResponse> = emptyList(),
    val paymentMethods: List<PaymentMethodResponse> = emptyList(),
    val isSuccess: Boolean = false,
    val lastPenjualanId: Long? = null,
    val selectedCustomerResponse: CustomerResponse? = null,
    val isCreatingCustomer: Boolean = false,

    val isShowAddCustomerForm: Boolean = false,

    val selectedBayarKastem: Double = 0.0,

    val isCheckLunasKastem: Boolean = false,

    val lastKredit: Double = 0.0,

    val produkPelengkapList: List<ProdukPelengkapModel> = emptyList(),
    val masterDataLastPkiFifoKeys: Set<String> = emptySet(),

    val diskonKastem: Double = 0.0,

    val emptyStok: Boolean = false,

    val isArcheryCountUnavailable: Boolean = false,

    val produkArcheryIds: Set<Long> = emptySet(),

    val historyPenjualanListCustomer: List<PenjualanResponse> = emptyList(),

    val produkAllListCustomer: List<ProdukResponse> = emptyList(),

    val archeryCountByProdukType: Map<Long, Int> = emptyMap(),

    val archeryKategoriId: Long? = null,

    val isKnifeCountUnavailable: Boolean = false,

    val knifeCountByProdukType: Map<Long, Int> = emptyMap(),

    val knifeKategoriId: Long? = null,

    val archeryExpandedItemIndex: Int = -1,

    val knifeExpandedItemIndex: Int = -1,

    val keychainExpandedItemIndex: Int = -1,

    val maintenanceExpandedItemIndex: Int = -1,

    val waxingExpandedItemIndex: Int = -1,

    val katalogSearchQuery: String = "",

    )
