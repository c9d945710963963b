package snr.keikopos.feature.sections

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.feature.master.BarangScreen
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.theme.appPrimary

/** Tingkat pesan snackbar Home. */
const val TOAST_LEVEL_SUCCESS = "success"
const val TOAST_LEVEL_ERROR = "error"
const val TOAST_LEVEL_INFO = "info"

/** Jendela lebar (tata letak desktop/tablet). */
fun globalIsDesktop(): Boolean = AppState.isWideScreen

/** Ponsel: Android dengan jendela sempit. */
fun globalIsHandset(): Boolean = CommonUiDimens.isAndroid && !AppState.isWideScreen

/** Jendela lebih lebar daripada tingginya. */
fun globalIsLandscape(): Boolean = AppState.responsiveProfile.let { it.widthDp > it.heightDp }

/** Warna merek pintasan Home. */
object AppIcons {
    object Brands {
        object Kasir {
            val color: Color = appPrimary
        }
    }
}

/** Hak akses tersimpan per user, dibaca dari database toko. */
@Suppress("ClassName")
object andPref {
    /** Hak akses level user [username] (user id atau nama); null bila user atau levelnya tak ada. */
    fun getHakAkses(username: String): HakAksesEntity? {
        val db = DatabaseHelper.database
        val level = db.userDao().getActiveUsers().firstOrNull { it.userId == username || it.userName == username }?.level
            ?: return null
        return db.hakAksesDao().getHakAksesByLevel(level)
    }
}

/** Master Barang sebagai tab dokumen; kembali = tutup tab. */
@Composable
internal fun MasterBarangScreen() = BarangScreen(onBack = { DocTabs.closeActive() })
