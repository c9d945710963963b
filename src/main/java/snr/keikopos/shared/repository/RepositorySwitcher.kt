/*
 * Holds one session's repositories for an operation mode and hands them out by property or by
 * getter function. Every repository except the sync queue is created lazily on first access and
 * then reused, so repeated calls on the same switcher return the same instance, while separate
 * switchers never share instances. Kotlin's default lazy is synchronized, so concurrent first
 * access still creates a single instance. The only mode-dependent piece is syncRepository, which
 * exists outside STAND_ALONE. Many repositories are reachable under two or three names (a
 * property, a get...() function and a local-prefixed alias), and all of them return that one
 * instance.
 */
package snr.keikopos.shared.repository

import io.ktor.client.HttpClient
import snr.keikopos.services.BaseUrl
import snr.keikopos.shared.laporan.SumberDataLaporan
import snr.keikopos.shared.laporan.SumberDataStok

/**
 * Repository sesi untuk [mode]. Semua mode bekerja di database lokal; di LOCAL_LAN dan
 * CLOUD_VPS ada [syncRepository] yang menukar baris dengan server. [authRepository] bicara ke
 * server cloud [baseUrl] lewat [httpClient].
 */
class RepositorySwitcher(
    val mode: OperationMode,
    private val httpClient: HttpClient? = null,
    private val baseUrl: String? = null,
) {
    /**
     * Built on first access. A null httpClient or baseUrl falls back to a fresh HttpClient and
     * BaseUrl.BASE_URL, so a switcher made with only a mode still gets a working auth repository.
     */
    val authRepository by lazy { AuthRepository(httpClient ?: HttpClient(), baseUrl ?: BaseUrl.BASE_URL) }

    /** Antrean sinkron; null di STAND_ALONE. */
    val syncRepository: SyncRepository? = if (mode == OperationMode.STAND_ALONE) null else SyncRepository()

    /**
     * The JvmName rename is needed because the property's generated JVM getter would be
     * getBarangRepository, which would clash with the explicit function below. The same pattern
     * repeats for every property that also has a get...() function.
     */
    @get:JvmName("barangRepositoryValue") val barangRepository by lazy { BarangRepository() }
    fun getBarangRepository() = barangRepository
    @get:JvmName("jualRepositoryValue") val jualRepository by lazy { JualRepository() }
    fun getJualRepository() = jualRepository
    /**
     * This alias has no backing field. It reads jualRepository on each access, so it never creates
     * a second instance.
     */
    val localJualRepository get() = jualRepository
    val beliRepository by lazy { BeliRepository() }
    val localBeliRepository get() = beliRepository
    @get:JvmName("jualOrderRepositoryValue") val jualOrderRepository by lazy { JualOrderRepository() }
    fun getJualOrderRepository() = jualOrderRepository
    @get:JvmName("returJualRepositoryValue") val returJualRepository by lazy { ReturJualRepository() }
    fun getReturJualRepository() = returJualRepository
    fun getLocalReturJualRepository() = returJualRepository
    val returBeliRepository by lazy { ReturBeliRepository() }
    /**
     * Renamed for the same reason: without it, this alias's getter would clash with
     * getLocalReturBeliRepository().
     */
    @get:JvmName("localReturBeliRepositoryValue") val localReturBeliRepository get() = returBeliRepository
    fun getLocalReturBeliRepository() = returBeliRepository
    val supplierRepository by lazy { SupplierRepository() }
    @get:JvmName("customerRepositoryValue") val customerRepository by lazy { CustomerRepository() }
    fun getCustomerRepository() = customerRepository
    @get:JvmName("userRepositoryValue") val userRepository by lazy { UserRepository() }
    fun getUserRepository() = userRepository
    @get:JvmName("hakAksesRepositoryValue") val hakAksesRepository by lazy { HakAksesRepository() }
    fun getHakAksesRepository() = hakAksesRepository
    @get:JvmName("lokasiRepositoryValue") val lokasiRepository by lazy { LokasiRepository() }
    fun getLokasiRepository() = lokasiRepository
    /**
     * Kept private so callers reach it only through getEDCRepository(). The journal, receivable,
     * daily-user, void and service-ticket repositories use the same shape.
     */
    private val edcRepo by lazy { EDCRepository() }
    fun getEDCRepository() = edcRepo
    val biayaRepository by lazy { BiayaRepository() }
    val biayaOperasionalRepository by lazy { BiayaOperasionalRepository() }
    @get:JvmName("coARepositoryValue") val coARepository by lazy { CoARepository() }
    fun getCoARepository() = coARepository
    private val jurnalRepo by lazy { JurnalRepository() }
    fun getJurnalRepository() = jurnalRepo
    private val piutangRepo by lazy { PiutangRepository() }
    fun getLocalPiutangRepository() = piutangRepo
    val localHutangRepository by lazy { HutangRepository() }
    val dashboardRepository by lazy { DashboardRepository() }
    private val dailyUserRepo by lazy { DailyUserRepository() }
    fun getLocalDailyUserRepository() = dailyUserRepo
    val labelQueueRepository by lazy { LabelQueueRepository() }
    val tempTransaksiRepository by lazy { TempTransaksiRepository() }
    val mopulPrepaidRepository by lazy { MopulPrepaidRepository() }
    @get:JvmName("localMopulPrepaidRepositoryValue") val localMopulPrepaidRepository get() = mopulPrepaidRepository
    fun getLocalMopulPrepaidRepository() = mopulPrepaidRepository
    val mopulPostpaidRepository by lazy { MopulPostpaidRepository() }
    val localMopulPostpaidRepository get() = mopulPostpaidRepository
    val jenisRepository by lazy { JenisRepository() }
    @get:JvmName("perusahaanRepositoryValue") val perusahaanRepository by lazy { PerusahaanRepository() }
    fun getPerusahaanRepository() = perusahaanRepository
    private val jualVoidRepo by lazy { JualVoidRepository() }
    fun getJualVoidRepository() = jualVoidRepo
    private val serviceTicketRepo by lazy { ServiceTicketRepository() }
    fun getServiceTicketRepository() = serviceTicketRepo
    @get:JvmName("boundedDeviceRepositoryValue") val boundedDeviceRepository by lazy { BoundedDeviceRepository() }
    fun getBoundedDeviceRepository() = boundedDeviceRepository
    /**
     * Report data sources are created lazily like the repositories and are shared by every screen
     * that uses this switcher.
     */
    @get:JvmName("sumberDataStokValue") val sumberDataStok by lazy { SumberDataStok() }
    fun getSumberDataStok() = sumberDataStok
    @get:JvmName("sumberDataLaporanValue") val sumberDataLaporan by lazy { SumberDataLaporan() }
    fun getSumberDataLaporan() = sumberDataLaporan
}
