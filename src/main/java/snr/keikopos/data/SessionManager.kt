/*
 * Keeps the app session in a single instance. Every stored field is a delegate over
 * PenyimpanPengaturan: reading it reads the shared settings, and assigning it rewrites the
 * settings file at once, with no copy held here. The only in-memory data are the company, user and
 * access-rights lists. They are Compose state, filled from the open store database by
 * refreshLocalData or the replace functions and emptied by clear. refreshLocalData wraps database
 * access in runCatching and falls back to empty lists, while the replace functions use
 * DatabaseHelper.database directly.
 */
package snr.keikopos.data

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.net.InetAddress
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.SettingTokoEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.PerusahaanModel
import snr.keikopos.models.ReceiptFormat
import snr.keikopos.models.UsersModel

/**
 * Sesi aplikasi (satu instance, [getInstance]): akun master, user yang login, identitas toko,
 * perangkat, printer, PPOB/OCR, mode operasi dan pengaturan kasir. Nilainya disimpan di
 * `pengaturan.properties` folder kerja lewat [PenyimpanPengaturan], berkas yang sama dengan
 * [AppSettingService]. Perusahaan, user dan hak akses berasal dari database lokal toko yang
 * sedang dibuka ([refreshLocalData], `replace*`) dan disimpan di memori untuk layar.
 */
class SessionManager private constructor() {

    /**
     * The instance is created lazily on first use and shared by Koin, the composition local and
     * direct callers; the private constructor allows no other instance.
     */
    companion object {
        /**
         * The JVM name instanceValue keeps the generated getter from clashing with the explicit
         * getInstance().
         */
        @get:JvmName("instanceValue")
        val instance: SessionManager by lazy { SessionManager() }

        @JvmStatic
        fun getInstance(): SessionManager = instance
    }

    // ── Akun master ──────────────────────────────────────────────────────────────────────
    /** UID akun master. */
    @get:JvmName("idValue")
    val id: String? by teksNull("id")
    fun getId(): String? = id
    /**
     * id is read-only as a property, so writes go straight to the store; null removes the key.
     */
    fun setId(value: String?) = PenyimpanPengaturan.simpan("id", value)

    /**
     * siapkanDbSesi opens the store database for this address at startup; a missing or blank value
     * skips that step.
     */
    @get:JvmName("muEmailValue") @set:JvmName("muEmailSet")
    var muEmail: String? by teksNull("mu_email")
    fun getMuEmail(): String? = muEmail
    fun setMuEmail(value: String?) { muEmail = value }

    /**
     * Read directly from the store on every access, without a delegate. setMuPassword(null)
     * removes the stored value.
     */
    val muPassword: String? get() = PenyimpanPengaturan.ambil("mu_password")
    fun setMuPassword(value: String?) = PenyimpanPengaturan.simpan("mu_password", value)

    @get:JvmName("muTypeValue") @set:JvmName("muTypeSet")
    var muType: String? by teksNull("mu_type")
    fun getMuType(): String? = muType
    fun setMuType(value: String?) { muType = value }

    fun getMuNama(): String? = PenyimpanPengaturan.ambil("mu_nama")
    fun setMuNama(value: String?) = PenyimpanPengaturan.simpan("mu_nama", value)

    /** Tanggal akhir masa aktif lisensi, dibaca [snr.keikopos.security.LicenseExpiryGate]. */
    @set:JvmName("muExpiredSet")
    var muExpired: String? by teksNull("mu_expired")
    /**
     * Goes through the property setter, whose JVM name muExpiredSet avoids a clash with this
     * function.
     */
    fun setMuExpired(value: String?) { muExpired = value }

    val muRegistered: String? get() = PenyimpanPengaturan.ambil("mu_registered")
    fun setMuRegistered(value: String?) = PenyimpanPengaturan.simpan("mu_registered", value)

    /**
     * Only the exact stored text "true" turns it on; a missing key reads as false.
     */
    val rememberMeMaster: Boolean get() = PenyimpanPengaturan.ambil("remember_me_master") == "true"
    fun setRememberMeMaster(value: Boolean) = PenyimpanPengaturan.simpan("remember_me_master", value.toString())

    /** Token sesi dari server. */
    @set:JvmName("keikoTokenSet")
    var keikoToken: String? by teksNull("keiko_token")
    fun setKeikoToken(value: String?) { keikoToken = value }

    /** Token lisensi bertanda tangan; dikirim sebagai Bearer. */
    @get:JvmName("jwtTokenValue")
    val jwtToken: String? by teksNull("jwt_token")
    fun getJwtToken(): String? = jwtToken
    fun setJwtToken(value: String?) = PenyimpanPengaturan.simpan("jwt_token", value)

    /**
     * Returns the server session token stored as keiko_token, not the signed license token held in
     * jwtToken.
     */
    fun getSupabaseAuthToken(): String? = keikoToken

    // ── User yang login ──────────────────────────────────────────────────────────────────
    @get:JvmName("userIdValue")
    var userId: String? by teksNull("user_id")
    fun getUserId(): String? = userId

    @get:JvmName("userNameValue")
    var userName: String? by teksNull("user_name")
    fun getUserName(): String? = userName
    fun getUser(): String = userName.orEmpty()

    /** Level (hak akses) user yang login. */
    var level: String? by teksNull("level")
    /**
     * Derived from level on each read: level "kasir" gives roleName "KASIR" and userRole "kasir".
     * A null level gives a null roleName and an empty userRole.
     */
    val roleName: String? get() = level?.uppercase()
    val userRole: State<String> get() = mutableStateOf(level.orEmpty().lowercase())
    /**
     * Compares ignoring case; a null level is never kasir.
     */
    fun isKasir(): Boolean = level.equals("kasir", ignoreCase = true)

    /** Program ini satu toko dengan beberapa lokasi; kantor pusat tidak dikenal. */
    val isHQ: Boolean get() = false
    fun isCentralOutlet(): Boolean = false
    val outletId: String get() = lokasi

    var rememberedUserName: String? by teksNull("remembered_user_name")
    var rememberedPassword: String? by teksNull("remembered_password")
    /**
     * false unless the stored text is exactly "true". App combines it with a non-blank userId to
     * decide direct entry.
     */
    var rememberMeUser: Boolean by flag("remember_me_user")

    // ── Toko dan perangkat ───────────────────────────────────────────────────────────────
    @get:JvmName("storeNameValue")
    val storeName: String by teks(K_STORE_NAME)
    fun getStoreName(): String = storeName
    /**
     * The setters store null as empty text, so the matching teks property reads back an empty
     * value in both cases.
     */
    fun setStoreName(value: String?) = PenyimpanPengaturan.simpan(K_STORE_NAME, value.orEmpty())
    val storeAddress: String by teks("store_address")
    fun setStoreAddress(value: String?) = PenyimpanPengaturan.simpan("store_address", value.orEmpty())
    val storePhone: String by teks("store_phone")
    fun setStorePhone(value: String?) = PenyimpanPengaturan.simpan("store_phone", value.orEmpty())
    val storeNpwp: String by teks("store_npwp")
    fun setStoreNpwp(value: String?) = PenyimpanPengaturan.simpan("store_npwp", value.orEmpty())

    @get:JvmName("terminalIdValue")
    var terminalId: String by teks("terminal_id")
    fun getTerminalId(): String = terminalId

    /** Id perangkat ini; dibuat sekali (UUID) bila belum ada. */
    var deviceId: String
        get() = PenyimpanPengaturan.ambil("device_id")?.takeIf { it.isNotBlank() }
            ?: UUID.randomUUID().toString().also { PenyimpanPengaturan.simpan("device_id", it) }
        set(value) = PenyimpanPengaturan.simpan("device_id", value)

    /** Sidik jari mesin (nama host dan alamat MAC), tetap sama walau pengaturan di-reset. */
    val hardwareId: String by lazy {
        // Collects each interface's MAC as lowercase hex, drops missing or all-zero addresses, and
        // sorts the rest so interface order cannot change the id. Any failure gives an empty list.
        val mac = runCatching {
            NetworkInterface.getNetworkInterfaces().toList()
                .mapNotNull { it.hardwareAddress?.joinToString("") { b -> "%02x".format(b) } }
                .filter { it.isNotBlank() && it.any { c -> c != '0' } }.sorted()
        }.getOrDefault(emptyList())
        // A host name that cannot be resolved becomes empty rather than causing a failure.
        val host = runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("")
        // Hashes "host|mac1,mac2" with SHA-256 and keeps the first 8 bytes, giving 16 hex
        // characters. The value is computed once per process through lazy and is not written to
        // the settings store.
        MessageDigest.getInstance("SHA-256").digest("$host|${mac.joinToString(",")}".toByteArray())
            .take(8).joinToString("") { "%02x".format(it) }
    }

    @get:JvmName("lokasiValue")
    var lokasi: String by teks("lokasi")
    fun getLokasi(): String = lokasi
    var multiLokasi: Boolean by flag("multi_lokasi")

    // ── Koneksi ──────────────────────────────────────────────────────────────────────────
    /** STAND_ALONE, LOCAL_LAN atau CLOUD_VPS. */
    @get:JvmName("operationModeValue")
    var operationMode: String by teks("operation_mode", "STAND_ALONE")
    fun getOperationMode(): String = operationMode
    var localServerIp: String by teks("local_server_ip")
    var cloudServerUrl: String by teks("cloud_server_url")

    // ── Tampilan ─────────────────────────────────────────────────────────────────────────
    var themeOption: String by teks("theme_option")
    var styleVariant: String by teks("style_variant")
    var layoutMode: String by teks("layout_mode")
    /**
     * Private, so the is/set functions below are the only access to these two stored flags.
     */
    private var ppobTerbuka: Boolean by flag("ppob_expanded")
    private var infoCustomerTerbuka: Boolean by flag("customer_info_expanded")
    fun isPpobExpanded(): Boolean = ppobTerbuka
    fun setPpobExpanded(value: Boolean) { ppobTerbuka = value }
    fun isCustomerInfoExpanded(): Boolean = infoCustomerTerbuka
    fun setCustomerInfoExpanded(value: Boolean) { infoCustomerTerbuka = value }

    // ── Printer dan perangkat kasir ──────────────────────────────────────────────────────
    var printerName: String by teks(K_PRINTER_NAME)
    /**
     * Kept as text with default "58"; AppSettingService reads the same key as an Int.
     */
    var printerWidth: String by teks(K_PRINTER_WIDTH, "58")
    var printerSupportAutocut: Boolean by flag("printer_support_autocut")
    var printerSupportRaw: Boolean by flag("printer_support_raw")
    var printerSupportBitmap: Boolean by flag("printer_support_bitmap")
    var barcodePrinterName: String by teks(K_BARCODE_PRINTER_NAME)
    var barcodePrinterWidth: String by teks(K_BARCODE_PRINTER_WIDTH, "58")
    var fakturPrinterName: String by teks("faktur_printer_name")
    var fakturCpl: String by teks("faktur_cpl")
    var notaTitipPrinter: String by teks("nota_titip_printer")
    /**
     * Stored by enum name; a missing or unknown name reads as ReceiptFormat.POS.
     */
    var printerFormat: ReceiptFormat by NilaiTersimpan(
        "printer_format",
        { v -> ReceiptFormat.entries.firstOrNull { it.name == v } ?: ReceiptFormat.POS },
        { it.name },
    )
    var supportCashDrawer: Boolean by flag("support_cash_drawer")
    var cashDrawerOpenWithoutPrint: Boolean by flag("cash_drawer_open_without_print")
    var supportPoleDisplay: Boolean by flag("support_pole_display")
    var poleDisplayComPort: String by teks("pole_display_com_port")

    // ── Aturan kasir ─────────────────────────────────────────────────────────────────────
    var pph23Rate: String by teks("pph23_rate")
    @get:JvmName("manualPriceValue")
    var manualPrice: Boolean by flag("manual_price")
    fun getManualPrice(): Boolean = manualPrice
    @get:JvmName("sellBelowLowestValue")
    var sellBelowLowest: Boolean by flag("sell_below_lowest")
    fun getSellBelowLowest(): Boolean = sellBelowLowest
    @get:JvmName("jualStokKosongValue")
    var jualStokKosong: String by teks("jual_stok_kosong")
    fun getJualStokKosong(): String = jualStokKosong
    @get:JvmName("flexiblePriceValue")
    var flexiblePrice: Boolean by flag("flexible_price")
    fun getFlexiblePrice(): Boolean = flexiblePrice
    var wajibSalesOrder: Boolean by flag("wajib_sales_order")
    var multiSelect: Boolean by flag("multi_select")
    var tampilkanStokPencarian: Boolean by flag("tampilkan_stok_pencarian")
    var stokAwalStatus: String by teks("stok_awal_status")
    var peringatanPiutang: Boolean by flag("peringatan_piutang")
    @get:JvmName("autoQtyValue")
    var autoQty: Boolean by flag("auto_qty")
    fun getAutoQty(): Boolean = autoQty
    @get:JvmName("autoSatuanValue")
    var autoSatuan: Boolean by flag("auto_satuan")
    fun getAutoSatuan(): Boolean = autoSatuan
    @get:JvmName("autoDiscValue")
    var autoDisc: Boolean by flag("auto_disc")
    fun getAutoDisc(): Boolean = autoDisc
    var bukaMalam: Boolean by flag("buka_malam")
    /**
     * Missing or unparseable values read as 0.0.
     */
    var pointKonversi: Double by angka("point_konversi")
    var voidSupervisorLimit: Double by angka("void_supervisor_limit")

    // ── PPOB dan OCR ─────────────────────────────────────────────────────────────────────
    @get:JvmName("iakPhoneValue")
    var iakPhone: String? by teksNull("iak_phone")
    fun getIakPhone(): String? = iakPhone
    @get:JvmName("iakApiKeyValue")
    var iakApiKey: String? by teksNull("iak_api_key")
    fun getIakApiKey(): String? = iakApiKey
    /** Alamat Server Pulsa (penyedia PPOB), diisi saat aktivasi PPOB. */
    var iakBaseUrl: String by teks("iak_base_url")
    var pulsaUpsell: String by teks("pulsa_upsell")
    var postpaidUpsell: String by teks("postpaid_upsell")
    var plnUpsell: String by teks("pln_upsell")
    var etollUpsell: String by teks("etoll_upsell")
    var dataUpsell: String by teks("data_upsell")
    var gameUpsell: String by teks("game_upsell")
    var voucherUpsell: String by teks("voucher_upsell")
    var pgnUpsell: String by teks("pgn_upsell")
    var emeteraiUpsell: String by teks("emeterai_upsell")
    var otherUpsell: String by teks("other_upsell")
    var ocrApiKey: String by teks("ocr_api_key")
    var ocrModel: String by teks("ocr_model")
    var ocrProviders: String by teks("ocr_providers")
    var ocrBaseUrl: String by teks("ocr_base_url")

    // ── Data toko dari database lokal ────────────────────────────────────────────────────
    private var daftarPerusahaan by mutableStateOf<List<PerusahaanModel>>(emptyList())
    /**
     * All three lists are Compose state, so screens reading the current user, rights or company
     * recompose whenever a refresh, replace or clear assigns them.
     */
    private var daftarUser by mutableStateOf<List<UserEntity>>(emptyList())
    private var daftarHakAkses by mutableStateOf<List<HakAksesEntity>>(emptyList())

    /**
     * The company is the first entry in the stored list; an empty list gives null.
     */
    @get:JvmName("currentPerusahaanValue")
    val currentPerusahaan: PerusahaanModel? get() = daftarPerusahaan.firstOrNull()
    fun getCurrentPerusahaan(): PerusahaanModel? = currentPerusahaan

    /** Cabang aktif: lokasi sesi ini; null bila lokasi belum diatur. */
    val currentCabang: snr.keikopos.models.CabangModel? get() = lokasi.takeIf { it.isNotBlank() }?.let { snr.keikopos.models.CabangModel(it) }

    /** User aktif dengan [userId] sesi ini. */
    fun getCurrentUser(): UserEntity? = userId?.let { id -> daftarUser.firstOrNull { it.userId == id } }

    /** Hak akses level user yang login. */
    @get:JvmName("currentHakAksesValue")
    val currentHakAkses: HakAksesEntity?
        get() {
            // Prefers the stored level. Without it, falls back to the level of the user whose
            // userId matches; with neither, there are no rights.
            val lv = level ?: getCurrentUser()?.level ?: return null
            // Matches by level ignoring case and takes the first match.
            return daftarHakAkses.firstOrNull { it.level.equals(lv, ignoreCase = true) }
        }
    fun getCurrentHakAkses(): HakAksesEntity? = currentHakAkses

    /** Memuat ulang perusahaan, user dan hak akses dari database toko; kosong bila belum dibuka. */
    suspend fun refreshLocalData() = withContext(Dispatchers.IO) {
        // A database that is not open yet gives null here, so all three lists become empty instead
        // of throwing.
        val db = runCatching { DatabaseHelper.database }.getOrNull()
        daftarUser = db?.userDao()?.getActiveUsers().orEmpty()
        // Only rows with isDeleted == 0 are kept.
        daftarHakAkses = db?.hakAksesDao()?.selectAfter(Long.MIN_VALUE).orEmpty().filter { it.isDeleted == 0 }
        daftarPerusahaan = db?.let { bacaPerusahaan(it) }.orEmpty()
    }

    /** Menyimpan user dari server ke database toko (baris dengan id sama ditimpa). */
    suspend fun replaceUsers(users: List<UsersModel>) = withContext(Dispatchers.IO) {
        // All upserts run in one transaction. The active users are then reread from the database
        // rather than taken from users, so the list matches what is stored.
        val db = DatabaseHelper.database
        db.transaksi {
            // Each row is marked isSynced = 1, because it came from the server.
            users.forEach { db.upsert(UserEntity(it.id, it.userId, it.userName, it.password, it.level, isSynced = 1)) }
        }
        daftarUser = db.userDao().getActiveUsers()
    }

    /** Menyimpan hak akses dari server ke database toko (baris dengan id sama ditimpa). */
    suspend fun replaceHakAkses(hakAkses: List<HakAksesModel>) = withContext(Dispatchers.IO) {
        val db = DatabaseHelper.database
        db.transaksi { hakAkses.forEach { db.upsert(HakAksesEntity(it.id, it.level, it.hakAkses, isSynced = 1)) } }
        // Reread after the write, with deleted rows filtered out as in refreshLocalData.
        daftarHakAkses = db.hakAksesDao().selectAfter(Long.MIN_VALUE).filter { it.isDeleted == 0 }
    }

    /** Data perusahaan toko, disimpan di pengaturan toko (tabel SettingToko, kunci `perusahaan`). */
    suspend fun replacePerusahaan(perusahaan: List<PerusahaanModel>) = withContext(Dispatchers.IO) {
        // The whole company list is stored as one JSON value under the perusahaan key, with the
        // current time. The in-memory list is then set from the argument, not reread.
        DatabaseHelper.database.upsert(
            SettingTokoEntity(KUNCI_PERUSAHAAN, json.encodeToString(perusahaan), System.currentTimeMillis())
        )
        daftarPerusahaan = perusahaan
    }

    /**
     * A missing row, or JSON that fails to decode, gives an empty list.
     */
    private fun bacaPerusahaan(db: KeikoDatabase): List<PerusahaanModel> =
        db.satu<SettingTokoEntity>("SELECT * FROM SettingToko WHERE kunci = ?", KUNCI_PERUSAHAAN)?.nilai
            ?.let { runCatching { json.decodeFromString<List<PerusahaanModel>>(it) }.getOrNull() }
            .orEmpty()

    /** Menghapus semua nilai tersimpan dan data toko yang dimuat; [refreshLocalData] memuatnya lagi. */
    fun clear() {
        // Clears every persisted value, including the ones AppSettingService reads, since both use
        // the same store. The database itself is untouched.
        PenyimpanPengaturan.hapusSemua()
        daftarPerusahaan = emptyList()
        daftarUser = emptyList()
        daftarHakAkses = emptyList()
    }
}

/**
 * Shared by replacePerusahaan and bacaPerusahaan, so the row is written and read under one key.
 */
private const val KUNCI_PERUSAHAAN = "perusahaan"
/**
 * ignoreUnknownKeys lets stored company JSON with extra fields still decode.
 */
private val json = Json { ignoreUnknownKeys = true }
