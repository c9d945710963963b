/*
 * Snackbar rendering for app messages. ToastLevel picks the background colour and icon, and
 * CustomToastSnackbar draws a SnackbarData with that colour, an icon, the message and an optional
 * action. The two smaller functions are thin variants: one maps a success flag to a level, and the
 * other draws a plain message without SnackbarData.
 */
package snr.keikopos.global

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import snr.keikopos.theme.toastErrorBg
import snr.keikopos.theme.toastInfoBg
import snr.keikopos.theme.toastSuccessBg
import snr.keikopos.theme.toastWarningBg

/** Tingkat pesan snackbar. Nama huruf besar adalah ejaan lain yang juga dipakai pemanggil. */
enum class ToastLevel {
    /**
     * Only these four are enum entries, so values() has four items and a when over the type needs
     * only these cases.
     */
    Info, Success, Warning, Danger;

    /**
     * These aliases are plain vals that point at the real entries. ERROR and Error both resolve to
     * Danger, so comparing an alias with an entry by equality matches.
     */
    companion object {
        val INFO = Info
        val SUCCESS = Success
        val WARNING = Warning
        val ERROR = Danger
        val Error = Danger
    }
}

/** Snackbar berwarna menurut [ToastLevel], dengan ikon dan tombol aksi bila pesan membawanya. */
@Composable
fun CustomToastSnackbar(
    data: SnackbarData? = null,
    toastLevel: ToastLevel? = null,
    snackbarData: SnackbarData? = null,
    level: ToastLevel? = null,
) {
    // data beats snackbarData. If both are null, nothing is composed.
    val d = data ?: snackbarData ?: return
    // toastLevel beats level, and Info is used when neither is given.
    val (latar, ikon) = when (toastLevel ?: level ?: ToastLevel.Info) {
        ToastLevel.Info -> toastInfoBg to Icons.Default.Info
        ToastLevel.Success -> toastSuccessBg to Icons.Default.CheckCircle
        ToastLevel.Warning -> toastWarningBg to Icons.Default.Warning
        ToastLevel.Danger -> toastErrorBg to Icons.Default.Error
    }
    // The content colour is always white, whatever the background level. The action button appears
    // only when the visuals carry an actionLabel, and performAction resumes the waiting
    // showSnackbar call with ActionPerformed.
    Snackbar(
        modifier = Modifier.padding(12.dp),
        shape = RoundedCornerShape(CommonUiDimens.cornerSm),
        containerColor = latar,
        contentColor = Color.White,
        action = d.visuals.actionLabel?.let { aksi ->
            { TextButton(onClick = { d.performAction() }) { Text(aksi, color = Color.White) } }
        },
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(ikon, null, Modifier.size(20.dp))
            Text(d.visuals.message)
        }
    }
}

/** Snackbar sukses atau gagal. */
@Composable
fun AppStandardSnackbar(data: SnackbarData, isSuccess: Boolean) =
    CustomToastSnackbar(data, if (isSuccess) ToastLevel.Success else ToastLevel.Danger)

/** Snackbar dari teks pesan saja; [isError] memberi warna galat. */
@Composable
fun CommonSnackbar(message: String, isError: Boolean = false) {
    // There is no icon and no action. Because there is no SnackbarData, the snackbar stays on
    // screen for as long as the caller keeps composing it.
    Snackbar(
        modifier = Modifier.padding(12.dp),
        shape = RoundedCornerShape(CommonUiDimens.cornerSm),
        containerColor = if (isError) toastErrorBg else toastInfoBg,
        contentColor = Color.White,
    ) { Text(message) }
}
