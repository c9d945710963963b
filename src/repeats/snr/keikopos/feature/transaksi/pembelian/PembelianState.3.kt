/*
 * Holds the whole screen state for the pembelian feature as one immutable value: every property of
 * PembelianState has a default, so PembelianState() gives a complete starting state, and each
 * change is made by calling copy with only the altered fields. Section comments group the
 * properties into history paging, cart, supplier and payment form, transaction head, unit input
 * and import, date range filtering and agent chat settings. Nothing here computes or validates
 * anything. Totals such as hargaTotal, diskonTotal and totalBayar are plain stored values, not
 * derived from cartItems, so whoever builds a copy has to set them. The nested FocusTarget enum
 * names the input fields that focusTarget can point to.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.TempTransaksiEntity
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.feature.transaksi.pembelian.unit.UnitImportData
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.PagedResultModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel

data class PembelianState(
    val showList: Boolean = false,
    val isSaving: Boolean = false,
    val isLoading: Boolean = false,
    val isHistoryLoading: Boolean = false,
    val isCardPayment: Boolean = false,

    // --- HISTORY ---
    val historyResult: PagedResultModel<BeliHeadModel>? = null,
    val searchTerm: String = "",
    val currentPage: Int = 1,
    val historyPageSize: Int = 100,
    val beliHead: BeliHeadModel = BeliHeadModel(""),
    val cartItems: List<BeliDetailModel> = emptyList(),
    val cartUnits: Map<Int, List<BarangUnitEntity>> = emptyMap(),
    val expandedCartIndex: Int = -1,

    // --- STOK ---
    val unitInputBarcode: String = "",
    val unitInputNama: String = "",
    val unitInputHargaJual: String = "",
    val unitInputQty: String = "",
    val unitFocusBarcodeTrigger: Int = 0,

    // --- FORM STATES ---
    val listSupplier: List<SupplierModel> = emptyList(),
    val listLokasi: List<LokasiModel> = emptyList(),
    val keterangan: String = "",
    val noFaktur: String = "",
    val kodeSupplier: String = "",
    val namaSupplier: String = "",
    val alamatSupplier: String = "",
    val hargaTotal: Double = 0.0,
    val diskonTotal: Double = 0.0,
    val metodeBayar: String = "CASH",
    val kartuNo: String? = null,
    val bankNama: String? = null,
    val referensi: String? = null,
    val catatanBayar: String? = null,
    val kodeVoucher: String? = null,
    val kodeCabang: String? = null,
    val listPromo: List<Any> = emptyList(),
    val idTerpilih: Set<Any> = emptySet(),
    val listDiskon: List<Any> = emptyList(),
    val isEditMode: Boolean = false,

    // --- TRANSAKSI HEAD STATES ---
    val idPembelian: String = "",
    val isDraft: Boolean = false,
    val tanggal: String = "",
    val jatuhTempoTanggal: String = "",
    val kodeLokasi: String = "",
    val kursRate: Double = 1.0,
    val ppnNominal: Double = 0.0,
    val pphNominal: Double = 0.0,
    val biayaLain: Double = 0.0,
    val isPpnEnabled: Boolean = false,

    // --- ITEM & INPUT STATES ---
    val selectedIndex: Int = -1,
    val pencarianBarang: String = "",
    val pencarianSupplier: String = "",
    val listBarangTersimpan: List<Any> = emptyList(),
    val selectedBarang: BarangModel? = null,
    val listFilter: List<Any> = emptyList(),
    val qtyDefault: Double = 1.0,

    // --- UI & ERROR STATES ---
    val errorMessage: String? = null,
    val successMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info,
    val showToast: Boolean = false,
    val beliHeadEdit: BeliHeadModel? = null,
    val listItemsPending: List<Any> = emptyList(),
    val mapBarangLokasi: Map<Any, Any> = emptyMap(),
    val isConfirmDialogShown: Boolean = false,
    val isDeleteConfirm: Boolean = false,
    val isScanning: Boolean = false,
    val isSearching: Boolean = false,
    val isFilterActive: Boolean = false,
    val isRefreshing: Boolean = false,

    // --- AUTO STATE ---
    val isAutoSave: Boolean = false,
    val beliHeadDraft: BeliHeadModel? = null,
    val isAutoPrint: Boolean = false,

    // --- TEMPORARY & UI STATES ---
    val tempTransaksi: TempTransaksiEntity? = null,
    val isReadOnly: Boolean = false,
    val isCustomer: Boolean = false,
    val focusTarget: FocusTarget? = null,
    val diskonPersen: Double = 0.0,
    val mapHargaSatuan: Map<Any, Any> = emptyMap(),
    val totalBayar: Double = 0.0,
    val listBayar: List<Any> = emptyList(),
    val isKembaliShown: Boolean = false,

    // --- UNIT STATES ---
    val selectedUnitIndex: Int = -1,
    val kodeSatuanDefault: String = "1",
    val statusA: String = "0",
    val statusB: String = "0",
    val statusC: String = "0",
    val filterStatus: String = "",
    val filterTanggal: String = "",
    val isLoadingUnit: Boolean = false,
    val isLoadingLokasi: Boolean = false,
    val listUnitImport: List<Any> = emptyList(),
    val unitImportError: String? = null,
    val unitImportFile: String = "",
    val isUnitImportDone: Boolean = false,
    val authState: AuthState = AuthState(),
    val listUnitTambahan: List<Any> = emptyList(),
    val listUnitHapus: List<Any> = emptyList(),
    val listUnitUbah: List<Any> = emptyList(),

    // --- PAGINATION & SEARCH ---
    val jumlahPage: Int = 0,
    val kataKunci: String = "",

    // --- CALCULATION STATES ---
    val hargaBeliAwal: Double = 0.0,
    val hargaJualAwal: Double = 0.0,
    val marginAwal: Double = 0.0,
    val ppnAwal: Double = 0.0,
    val ppnMode: String = "EXCLUDED",

    // --- FILTER & RENTANG WAKTU (Range Date) ---
    val rentangWaktu: String = "Hari Ini",
    val listRentang: List<String> = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Custom"),
    val tanggalMulai: String = "",
    val tanggalSelesai: String = "",
    val isRentangCustom: Boolean = false,
    val rentangLabel: String? = null,

    // --- HISTORY & LIST DATA ---
    val isHistoryFilterOpen: Boolean = false,
    val listHistory: List<Any> = emptyList(),
    val isHistoryEnd: Boolean = false,
    val listHistoryDetail: List<Any> = emptyList(),

    // --- AI AGENT STATES ---
    val chatInput: String = "",
    val agnesModel: String = "agnes/agnes-3.0-flash",
    val agnesRoles: List<String> = listOf("Agnes"),
    val agnesEndpoint: String = "https://chat.example/v1/chat/completions",
    val isAgnesLoading: Boolean = false,
    val isAgnesOpen: Boolean = false,
    val isAgnesError: Boolean = false,
    val isAgnesTyping: Boolean = false,
    val isAgnesReady: Boolean = false,

    // --- UNIT IMPORT ---
    val unitImportData: UnitImportData? = null,
    val unitImportPath: String? = null,
    val listUnitPreview: List<Any> = emptyList(),
    val setUnitTerpilih: Set<Any> = emptySet(),
    val mapUnitStatus: Map<Any, Any> = emptyMap(),
    val isUnitProcessing: Boolean = false,

    // --- UNIT TAMBAH: input ---
    val unitIndexTerakhir: Int = -1,
    val unitKodeBaru: String = "",
    val unitNamaBaru: String = "",
    val unitHargaBaru: Double = 0.0,
    val unitSatuanBaru: String = "PCS",
    val unitKonversiBaru: Double = 0.0,
    val isUnitBaruAktif: Boolean = false,
    val listUnitBaru: List<Any> = emptyList(),

    // --- UNIT TAMBAH: tambahan lengkap ---
    val unitCatatan: String? = null,
    val unitSumber: String? = null,
    val unitBarcodeBaru: String? = null,
    val unitSupplierBaru: String? = null,
    val hargaUnit1: Double? = null,
    val hargaUnit2: Double? = null,
    val hargaUnit3: Double? = null,
    val unitReferensi: String? = null,
    val unitLabel: String? = null,
    val diskonUnit1: Double? = null,
    val diskonUnit2: Double? = null,
    val isUnitAktif: Boolean = false,
    val unitPosisi: Int = -1,
    val barangView: v_BarangModel? = null,

    // --- UNIT TAMBAH: keterangan log ---
    val unitKeterangan: String = "",
    val listUnitTerakhir: List<Any> = emptyList()
) {
    // The twelve constants take ordinals in declaration order, from None at 0 to Satuan at 11, so
    // reordering them changes ordinal and compareTo results. None is a constant of its own and is
    // distinct from the null that focusTarget holds by default. As a result, "no target" can be
    // expressed in two ways, and any check on that state must handle both null and None.
    enum class FocusTarget {
        None, Barcode, Qty, HPP, Disc1, Disc2, DiscAkhir, Tunai, NonTunai, HargaJual, JatuhTempo, Satuan
    }
}
