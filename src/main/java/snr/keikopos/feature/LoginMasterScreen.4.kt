package snr.keikopos.feature

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonErrorBanner
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.services.AutoSalinDb

/**
 * klienLanMurni is fixed per screen instance. It only affects where the cancel button leads once
 * the master is ready.
 */
class LoginMasterScreen(
    private val klienLanMurni: Boolean = false,
) : Screen {

    companion object

    private fun onBatalClick(
        klienLanMurni: Boolean,
        scope: CoroutineScope,
        dibatalkanOlehOperator: MutableState<Boolean>,
        showInitialLoading: MutableState<Boolean>,
        syncMessage: MutableState<String?>,
        isProcessing: MutableState<Boolean>,
        errorMessage: MutableState<String?>,
        masterSiap: MutableState<Boolean>,
        navigator: Navigator,
        screen: LoginMasterScreen
    ) {
        // Bila master sudah siap DAN layar ini dibuka oleh Klien LAN, operator
        // diarahkan ke login user; selain itu form login master yang dipakai.
        val sesudah = batalAutoLogin()
        // Marks that the operator cancelled, as distinct from the overlay closing on its own. It
        // is set together with the loading, message and processing values from batalAutoLogin, so
        // they change in one click.
        dibatalkanOlehOperator.value = true
        // These three values come from the batalAutoLogin result rather than fixed constants, so
        // the post-cancel state is decided in one place.
        showInitialLoading.value = sesudah.tampilLoading
        syncMessage.value = sesudah.pesanSinkronisasi
        isProcessing.value = sesudah.sedangProses
        // Any earlier error is cleared so a stale banner does not appear over the manual login
        // form.
        errorMessage.value = null
        // Both conditions are needed to leave this screen. With the default klienLanMurni = false,
        // cancelling only closes the overlay, even when the master is ready.
        if (masterSiap.value && klienLanMurni) {
            println("[LoginMaster] Batal: master sudah lolos — arahkan ke login user (klien LAN), sync latar tetap jalan")
            // Navigation is launched in the passed scope rather than run directly in the click
            // handler.
            scope.launch { navigateToUserLogin(navigator, screen) }
        } else {
            println("[LoginMaster] overlay ditutup operator — form login master dipakai, sync latar tetap jalan")
        }
    }

    /**
     * This is the waiting overlay with a spinner, a title from alasanLoading, an optional progress
     * bar, a status line and a cancel button. It receives every state holder because cancelling
     * resets them all.
     */
    @Composable
    private fun LoadingContent(
        alasanLoading: AlasanOverlay,
        klienLanMurni: Boolean,
        scope: CoroutineScope,
        screen: LoginMasterScreen,
        navigator: Navigator,
        statusSalin: MutableState<AutoSalinDb.StatusSalin?>,
        currentProgress: MutableState<SyncProgress>,
        syncMessage: MutableState<String?>,
        dibatalkanOlehOperator: MutableState<Boolean>,
        showInitialLoading: MutableState<Boolean>,
        isProcessing: MutableState<Boolean>,
        errorMessage: MutableState<String?>,
        masterSiap: MutableState<Boolean>
    ) {
        Column(
            modifier = Modifier.padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(48.dp),
                strokeWidth = 4.dp
            )

            Text(
                text = alasanLoading.judul,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )

            // The copier's percentage takes priority over the sync counters. When it is present,
            // the counter-based bar below is never drawn.
            val progress = statusSalin.value?.persen()
            if (progress != null) {
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp),
                    strokeCap = StrokeCap.Round
                )
            } else if (currentProgress.value.totalCount > 0 && currentProgress.value.completedCount > 0) {
                // This bar is drawn only when totalCount > 0, so the division cannot be by zero.
                // It also needs at least one completed item, so no bar shows at zero progress. For
                // example, 3 of 12 completed gives 0.25.
                LinearProgressIndicator(
                    progress = {
                        currentProgress.value.completedCount.toFloat() / currentProgress.value.totalCount.toFloat()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(8.dp),
                    strokeCap = StrokeCap.Round
                )
            }

            // Pesan status: dari penyalin bila ada, lalu pesan sinkronisasi, lalu teks bawaan.
            Text(
                text = statusSalin.value?.pesan
                    ?: syncMessage.value
                    ?: "Menghubungi server..."
                ,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // Opsi eksplisit untuk operator yang tidak mau menunggu
            // meskipun sinkronisasi di belakang layar sedang berlangsung.
            CustomOutlinedButton(
                text = "BATAL / MASUK MANUAL",
                onClick = {
                    onBatalClick(klienLanMurni, scope, dibatalkanOlehOperator, showInitialLoading, syncMessage, isProcessing, errorMessage, masterSiap, navigator, screen)
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                tooltip = "Tutup layar tunggu dan isi login manual — data tetap disinkronkan di latar belakang"
            )

            // This text repeats the tooltip promise so it is visible without hovering: cancelling
            // does not stop the sync.
            Text(
                text = "Data tetap disinkronkan di latar belakang bila Anda masuk manual.",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }

    private fun onEmailChange(email: MutableState<String>, it: String) {
        email.value = it
    }

    private fun onPasswordChange(password: MutableState<String>, it: String) {
        password.value = it
    }

    private fun onRememberMeChange(rememberMe: MutableState<Boolean>, it: Boolean) {
        rememberMe.value = it
    }

    @Composable
    private fun AnimatedVisibilityScope.ErrorBanner(errorMessage: MutableState<String?>) {
        // The banner is drawn only while an error message is set. A null message renders nothing.
        errorMessage.value?.let { msg ->
            CommonErrorBanner(
                message = msg,
                modifier = Modifier.padding(vertical = 8.dp)
            )
        }
    }
}
