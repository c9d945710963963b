/*
 * Holds, in one immutable value, everything the sales screen tracks: item entry, cart, dialogs,
 * payment, history filters and paging, void and order data, and auth and device details. Every
 * constructor property is a val with a default, so PenjualanState() is a complete starting state.
 * Each change is made with copy(field = value), which returns a new instance; the copy is shallow,
 * so lists and model objects are shared between the old and new states. Being a data class, equals
 * compares every property, so two states are equal only when all of them match. Many inputs such
 * as qtyText, hargaText, discText, cash and paid stay as text, while amounts like total, dpp and
 * taxAmount are Doubles, and the class neither parses nor computes any of them. The nested TrxMode
 * and FocusTarget enums fix the values that trxMode and the two focus fields may take.
 */
package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.MopulPrepaidModel
import snr.keikopos.models.VoidPreviewData
import snr.keikopos.models.v_BarangModel

/**
 * Several option lists come with a matching default selection: periodeLabel "Hari Ini" is the
 * first entry of periodeOptions, historyFilter "No. Transaksi" is the first of
 * historyFilterOptions, and jenisFaskes "RSSN" is the first of faskesOptions. Nothing here checks
 * that a selection stays within its list, so editing one default without the other can leave a
 * label that no option matches. Collections typed List<Any> or Map<Any, Any>, such as cart,
 * history and sumByType, accept any element, so readers must check or cast types themselves. The
 * paging defaults of page 1, limit 100 and offset 0 fit offset = (page − 1) × limit, but the class
 * does not enforce that relation.
 */
data class PenjualanState(
    // ── Input barang ─────────────────────────────────────────
    val kodeBarang      : String             = "",
    val qty             : Int                = 0,
    val qtyText         : String             = "1",
    val namaBarang      : String             = "",
    val satuan          : String             = "",
    val hargaText       : String             = "",

    // ── Cart / data utama ────────────────────────────────────
    val cart            : List<Any>          = emptyList(),
    val isLoading       : Boolean            = false,
    val editingIndex    : Int                = -1,
    val discText        : String             = "",
    val errorMessage    : String             = "",
    val items           : List<v_BarangModel> = emptyList(),
    val isSaving        : Boolean            = false,

    // ── Search ───────────────────────────────────────────────
    val searchQuery     : String             = "",

    // ── Dialog / modal ───────────────────────────────────────
    val showCustomerDialog : Boolean         = false,
    val showCardDialog     : Boolean         = false,
    val showBankDialog     : Boolean         = false,
    val showCashDialog     : Boolean         = false,
    val showHistory        : Boolean         = false,

    // ── Pending / print ──────────────────────────────────────
    val pendingId          : String?         = null,
    val isPrinting         : Boolean         = false,
    val isReady            : Boolean         = false,
    val isBusy             : Boolean         = false,

    // ── History ──────────────────────────────────────────────
    val history            : List<Any>       = emptyList(),
    val isVoid             : Boolean         = false,
    val isHistoryLoading   : Boolean         = false,

    // ── Bank ─────────────────────────────────────────────────
    val bankList           : List<Any>       = emptyList(),
    val isBankLoading      : Boolean         = false,

    // ── Mopul ─────────────────────────────────────────────────
    val postpaid           : MopulPostpaidModel?         = null,
    val prepaid            : MopulPrepaidModel?          = null,
    val isPrepaid          : Boolean        = false,
    val selectedPaymentIndex: Int           = -1,

    // ── Identitas transaksi ──────────────────────────────────
    val shiftId            : String         = "1",
    val noTransaksi        : String         = "",
    val total              : Double         = 0.0,
    val diskon             : String         = "0",
    val noHp               : String         = "",
    val noKartu            : String         = "",

    // ── Lock / kunci ─────────────────────────────────────────
    val lockedBy           : String?        = null,
    val lockReason         : String?        = null,
    val isLocked           : Boolean        = false,

    // ── Toast ────────────────────────────────────────────────
    val toastMessage       : String?        = null,
    val toast              : ToastLevel     = ToastLevel.Info,
    val customers          : List<Any>      = emptyList(),
    val showToast          : Boolean        = false,
    val isRefreshing       : Boolean        = false,
    val banks              : List<Any>      = emptyList(),
    val charges            : List<Any>      = emptyList(),

    // ── Customer ─────────────────────────────────────────────
    val kodeCabang         : String          = "000",
    val jenisPasien        : String          = "UMUM",
    val totalDiscount      : Double          = 0.0,
    val selectedCustomer   : CustomerModel?  = null,
    val selectedCustomerId : String?         = null,
    val customerSearch     : String          = "",
    val isCustomerLoading  : Boolean         = false,
    val isCashSaved        : Boolean         = false,
    val isCustomPeriode    : Boolean         = false,

    // ── Periode & filter history ──────────────────────────────
    val periodeLabel     : String  = "Hari Ini",
    val periodeOptions   : List<String> = listOf(
        "Hari Ini", "Minggu Ini", "Bulan Ini", "Bulan Lalu", "Custom"
    ),
    val tanggalAwal      : String  = "",
    val tanggalAkhir     : String  = "",
    val searchHistory    : String  = "",
    val historyFilter    : String  = "No. Transaksi",
    val historyFilterOptions: List<String> = listOf("No. Transaksi", "Customer"),
    val sumByType        : Map<Any, Any> = emptyMap(),
    val isSummaryLoading : Boolean = false,

    // ── Pagination ────────────────────────────────────────────
    val page             : Int     = 1,
    val limit            : Int     = 100,
    val offset           : Int     = 0,
    val hasMore          : Boolean = false,

    // ── Lainnya ───────────────────────────────────────────────
    val catatan          : String  = "",
    val pendingQueue     : List<v_BarangModel> = emptyList(),
    val shiftList        : List<Any> = emptyList(),
    val operatorName     : String  = "",
    val isOffline        : Boolean = false,

    // ── Payment ──────────────────────────────────────────────
    val ppn            : String              = "0",
    val service        : String              = "0",
    val charge         : String              = "0",
    val cash           : String              = "0",
    val reference      : String              = "",
    val chargeList     : List<Any>           = emptyList(),
    val chargeName     : String              = "",
    val paid           : String              = "0",
    val prepaidNo      : String?             = null,
    val postpaidNo     : String?             = null,
    val bankCode       : String?             = null,
    val cardType       : String?             = null,
    val cardNo         : String?             = null,
    val dpp            : Double              = 0.0,
    val isCardValid    : Boolean             = false,
    val kasirName      : String              = "",

    // ── Input Barang ─────────────────────────────────────────
    val barcode          : String  = "",
    val sku              : String  = "",
    val variant          : String  = "",
    val warna            : String  = "",
    val isCatatanVisible : Boolean = false,

    // ── Cetak ────────────────────────────────────────────────
    val isCetak        : Boolean  = false,
    val printerName    : String?  = null,
    val isPrinterReady : Boolean  = false,
    val uangKembali    : Double   = 0.0,
    val isTaxIncluded  : Boolean  = false,
    val isServiceIncluded: Boolean = false,

    // ── Mode kasir ──────────────────────────────────────────
    val isOrderMode    : Boolean = false,
    val orderNote      : String  = "",
    val ukuran         : String  = "",

    // ── Kirim ────────────────────────────────────────────────
    val isKirimEnabled : Boolean = false,
    val isKirimLoading : Boolean = false,
    val savedAt        : Long    = 0L,
    val isSaved        : Boolean = false,

    // ── Produk ───────────────────────────────────────────────
    val merek            : String  = "",
    val kategori         : String  = "",
    val subKategori      : String  = "",
    val jenisLayanan     : String  = "",
    val catatanKirim     : String  = "",
    val voidOperator     : String  = "",
    val lokasi           : String  = "",
    val isKategoriOpen   : Boolean = false,
    val kategoriList     : List<Any> = emptyList(),
    val rak              : String  = "",
    val idPelanggan      : String  = "",
    val isProdukLoading  : Boolean = false,
    val kodeProduk       : String  = "",
    val namaProduk       : String  = "",
    val produkList       : List<Any> = emptyList(),
    val nomorPelanggan   : String  = "",
    val jenisProduk      : String  = "Prabayar",
    val kodeLayanan      : String  = "",
    val tipeProduk       : String  = "Prabayar",
    val kirimList        : List<Any> = emptyList(),
    val isKirimSaved     : Boolean = false,
    val hargaJual        : String  = "0",

    // ── Stok ─────────────────────────────────────────────────
    val selectedBarang   : v_BarangModel? = null,
    val stokTersedia     : Double? = null,
    val isStokLoading    : Boolean = false,
    val stokList         : List<Any> = emptyList(),
    val supplier         : String? = null,
    val kodeSupplier     : String  = "",
    val isLokasiOpen     : Boolean = false,
    val lokasiList       : List<Any> = emptyList(),
    val gudang           : String? = null,
    val kodeGudang       : String  = "",
    val beratGram        : Double  = 0.0,
    val isBeratVisible   : Boolean = false,

    // ── Button permission ─────────────────────────────────────
    val isPrintEnabled   : Boolean = true,
    val isSaveEnabled    : Boolean = true,
    val isCancelEnabled  : Boolean = true,
    val isEditable       : Boolean = false,

    // ── Diskon kategori ───────────────────────────────────────
    val isDiscountApplied: Boolean = false,
    val stokMinus        : String  = "IZINKAN",
    val isFocusLocked    : Boolean = false,
    val discountCode     : String  = "",
    val isAuthChecking   : Boolean = false,
    val isAuthRequired   : Boolean = false,
    val discountCategories : List<Any> = emptyList(),
    val discountNote     : String  = "",

    // ── Tax ───────────────────────────────────────────────────
    val taxAmount        : Double  = 0.0,
    val taxMode          : String  = "EXCLUDED",

    // ── Focus & Navigasi ──────────────────────────────────────
    val focusTarget     : FocusTarget = FocusTarget.None,
    val lastFocusTarget : FocusTarget = FocusTarget.None,
    val showAuthDialog  : Boolean = false,
    val isFocusEnabled  : Boolean = true,

    // ── Auth / user ───────────────────────────────────────────
    val authState            : AuthState = AuthState(),
    val isAuthenticated      : Boolean  = false,
    val authToken            : String?  = null,
    val isFaskesRequired     : Boolean  = false,
    val isVoidPreviewLoading : Boolean  = false,
    val isVoidConfirmed      : Boolean  = false,
    val username             : String   = "",
    val password             : String   = "",
    val pin                  : String   = "",
    val otp                  : String   = "",
    val kodeAkses            : String   = "",

    // ── Faskes ────────────────────────────────────────────────
    val jenisFaskes          : String   = "RSSN",
    val faskesOptions        : List<String> = listOf(
        "RSSN", "PUSKESMAS", "KLINIK", "RUMAH SAKIT", "PRAKTIK DOKTER"
    ),
    val faskesName           : String?  = null,
    val showVoidDialog       : Boolean  = false,
    val resepNo              : String   = "",

    // ── Void ──────────────────────────────────────────────────
    val statusVoid           : String   = "VOID",
    val alasanVoid           : String   = "",
    val voidRef              : String?  = null,
    val voidPreview          : VoidPreviewData? = null,
    val isTrxLocked          : Boolean  = false,
    val voidItems            : List<Any> = emptyList(),
    val isTrxEditable        : Boolean  = false,
    val kodeTerminal         : String   = "",
    val voidSupervisor       : String   = "",
    val voidReason           : String?  = null,

    // ── Order ─────────────────────────────────────────────────
    val trxMode              : TrxMode  = TrxMode.TRX,
    val noOrder              : String   = "",
    val namaPemesan          : String   = "",
    val catatanOrder         : String   = "",
    val orders               : List<Any> = emptyList(),
    val searchOrder          : String   = "",

    // ── Status transaksi ──────────────────────────────────────
    val statusTrx            : String   = "OPEN",
    val isOrderLoading       : Boolean  = false,
    val showOrderDialog      : Boolean  = false,
    val ordersItems          : List<Any> = emptyList(),

    // ── Device & keamanan ─────────────────────────────────────
    val deviceId             : String?  = null,
    val isDeviceTrusted      : Boolean  = false,
    val deviceName           : String?  = null,
    val lastError            : String?  = null,
    val tokenExpiry          : String?  = null,
    val tokenRefreshAt       : String?  = null,
    val isRetryable          : Boolean  = false,
) {

    // ── TrxMode ───────────────────────────────────────────────
    enum class TrxMode { TRX, ORDER }

    // ── Focus target ──────────────────────────────────────────
    enum class FocusTarget {
        /**
         * None is the default for both focusTarget and lastFocusTarget, so a fresh state names no
         * input as focused; as the first constant, None also has ordinal 0.
         */
        None, Kode, Qty, Harga, Satuan, Disc,
        /**
         * The constants carry no data or behaviour, so a FocusTarget only names a target. The
         * state keeps the current target in focusTarget and the previous one in lastFocusTarget as
         * separate vals, so setting one never changes the other.
         */
        Cash, Card, Customer, DiscAkhir, NoHp, Bank,
        NoKartu, MetodeBayar, Charge, NoBG,
        /**
         * Constants are ordered by declaration, so inserting one in the middle shifts the ordinal
         * of every later constant, and renaming one changes what name and valueOf use. Any
         * exhaustive when expression over FocusTarget must also cover a newly added constant.
         */
        History, Simpan, Cetak, Pending
    }
}
