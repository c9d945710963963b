package snr.keikopos.global

import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import snr.keikopos.shared.repository.RepositorySwitcher

/** Lebar jendela (dp) mulai dari mana tata letak lebar (desktop) dipakai. */
const val LEBAR_MIN_LAYAR_LEBAR = 840

/** Profil ukuran layar yang dihitung dari metrik jendela. */
class ResponsiveProfile(val widthDp: Int, val heightDp: Int) {
    fun isWide(): Boolean = widthDp >= LEBAR_MIN_LAYAR_LEBAR
    fun isAndroid(): Boolean = false

    /** Tablet kecil mendatar: lebar tapi kurang dari 1024 dp. */
    @get:JvmName("smallTabletLandscape")
    val isSmallTabletLandscape: Boolean get() = isWide() && widthDp < 1024 && widthDp > heightDp
    fun isSmallTabletLandscape(): Boolean = isSmallTabletLandscape

    /** Cukup lebar untuk dua panel berdampingan. */
    val supportsDenseLandscape: Boolean get() = widthDp >= 1024 && widthDp > heightDp
}

/**
 * Keadaan global tampilan: metrik jendela utama (diisi [updateScreenMetrics] oleh jendela utama),
 * keyboard fisik, izin bluetooth, sub-layar terbuka dan penanda database diganti.
 * Semua nilai berbentuk state Compose sehingga layar yang membacanya ikut diperbarui.
 */
object AppState {
    private val profil = mutableStateOf(ResponsiveProfile(1366, 768))
    private val lebar = derivedStateOf { profil.value.isWide() }
    private val keyboardFisik = mutableStateOf(false)
    private val izinBluetooth = mutableStateOf(false)
    private var subLayar by mutableStateOf(false)

    /** Dipanggil jendela utama tiap ukurannya berubah (dalam dp). */
    fun updateScreenMetrics(widthDp: Int, heightDp: Int) {
        profil.value = ResponsiveProfile(widthDp, heightDp)
    }

    val responsiveProfileState: State<ResponsiveProfile> get() = profil
    val responsiveProfile: ResponsiveProfile get() = profil.value

    @get:JvmName("wideScreen")
    val isWideScreen: Boolean get() = lebar.value
    fun isWideScreen(): Boolean = lebar.value

    @get:JvmName("wideScreenState")
    val isWideScreenState: State<Boolean> get() = lebar
    fun isWideScreenState(): State<Boolean> = lebar

    @get:JvmName("hardwareKeyboardAvailable")
    val isHardwareKeyboardAvailable: Boolean get() = keyboardFisik.value
    fun isHardwareKeyboardAvailable(): Boolean = keyboardFisik.value
    fun setHardwareKeyboardAvailable(ada: Boolean) { keyboardFisik.value = ada }

    val bluetoothPermissionGrantedState: State<Boolean> get() = izinBluetooth
    fun setBluetoothPermissionGranted(diberi: Boolean) { izinBluetooth.value = diberi }

    /** Sebuah sub-layar (bukan menu utama) sedang terbuka; dua nama untuk nilai yang sama. */
    @set:JvmName("subScreenOpenSet")
    var subScreenOpen: Boolean
        get() = subLayar
        set(v) { subLayar = v }
    @set:JvmName("isSubScreenOpenSet")
    var isSubScreenOpen: Boolean
        get() = subLayar
        set(v) { subLayar = v }
    fun setSubScreenOpen(terbuka: Boolean) { subLayar = terbuka }

    /** Naik satu tiap database diganti, agar layar memuat ulang repositori. */
    var dbSwitcherEpoch by mutableIntStateOf(0)
        private set
    fun tandaiDbDiganti() { dbSwitcherEpoch++ }

    /** Switcher repository yang dipakai jendela lain (mis. jendela penjualan); null = switcher sesi. */
    val switcherAktifState = mutableStateOf<RepositorySwitcher?>(null)
}

/** Nama lain [AppState] yang dipakai layar master. */
typealias AppViewportState = AppState

/** Lebar layar yang berlaku di jendela ini (diisi jendela yang punya komposisi sendiri). */
val LocalIsWideScreen = compositionLocalOf { AppState.isWideScreen }
