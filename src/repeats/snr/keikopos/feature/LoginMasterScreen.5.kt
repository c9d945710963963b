/*
 * Builds the master-login form of a Voyager screen as a scrolling column with email and password
 * inputs, a remember checkbox, an error area and several action buttons. All form state lives in
 * MutableState holders passed in by the caller: this code reads them to draw and writes user edits
 * back into them. The login and connection-check actions launch coroutines on the caller's scope
 * and hand the same holders to loginAttempt and connectionCheck. While the processing flag is true
 * the secondary actions are disabled, and while the wait count is above zero the login button is
 * disabled and shows a wait label.
 */
package snr.keikopos.feature

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.feature.registrasi.RegisterWizardScreen
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.KeikoLogoMark
import snr.keikopos.shared.repository.RemoteAuthRepository

/**
 * Voyager screen whose form UI is produced by the private LoginContent composable, with every
 * piece of state supplied from outside it.
 */
class LoginMasterScreen : Screen {

    companion object

    /**
     * Takes state as MutableState holders rather than plain values, so a click handler created
     * once still reads the current value at click time, and the launched coroutine can write back
     * into the same state that drives the UI. The remembered lambdas below capture these holders
     * without using them as keys, so the caller must pass the same holder instances on every
     * recomposition.
     */
    @Composable
    private fun LoginContent(
        scope: kotlinx.coroutines.CoroutineScope,
        sessionManager: SessionManager,
        authRepository: RemoteAuthRepository,
        klienLanMurni: Boolean,
        navigator: Navigator,
        loginScreen: LoginMasterScreen,
        emailDelegate: androidx.compose.runtime.MutableState<String>,
        passwordDelegate: androidx.compose.runtime.MutableState<String>,
        rememberMeDelegate: androidx.compose.runtime.MutableState<Boolean>,
        errorMessageDelegate: androidx.compose.runtime.MutableState<String?>,
        tungguDetikDelegate: androidx.compose.runtime.MutableState<Int>,
        isProcessingDelegate: androidx.compose.runtime.MutableState<Boolean>,
        showMasaAktifHabisDelegate: androidx.compose.runtime.MutableState<Boolean>,
        showInitialLoadingDelegate: androidx.compose.runtime.MutableState<Boolean>,
        syncMessageDelegate: androidx.compose.runtime.MutableState<String>,
        masterSiapDelegate: androidx.compose.runtime.MutableState<Boolean>,
        dibatalkanOlehOperatorDelegate: androidx.compose.runtime.MutableState<Boolean>
    ) {
        // verticalScroll lets the whole form scroll when it is taller than the space available.
        Column(
            modifier = Modifier
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            KeikoLogoMark(
                size = 56.dp,
                contentDescription = "KeikoPOS"
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "Login Master",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSurface
            )

            Spacer(modifier = Modifier.height(24.dp))

            // Email field
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start
            ) {
                // Writes each edit straight into the holder with no trimming or validation at this
                // point.
                CustomInput(
                    value = emailDelegate.value,
                    onValueChange = { emailDelegate.value = it },
                    label = "Email",
                    placeholder = "example@mail.com",
                    modifier = Modifier
                        .fillMaxWidth()
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Password field
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.Start
            ) {
                // The transformation only masks what is drawn, so the holder still keeps the
                // password as plain text.
                CustomInput(
                    value = passwordDelegate.value,
                    onValueChange = { passwordDelegate.value = it },
                    label = "Password",
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier
                        .fillMaxWidth()
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Remember me checkbox
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Checkbox(
                    checked = rememberMeDelegate.value,
                    onCheckedChange = { rememberMeDelegate.value = it }
                )
                Text(
                    text = "Ingat Saya",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }

            // Error message display
            AnimatedVisibility(visible = errorMessageDelegate.value != null) {
                // Shown whenever the message is non-null, so an empty string still opens the area.
                // The scope passed here is the AnimatedVisibility scope, not the coroutine scope.
                AnimatedErrorContent(
                    errorMessage = errorMessageDelegate,
                    scope = this
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Submit button
            val buttonText = when {
                // For example, a wait count of 30 gives "TUNGGU " followed by whatever teksTunggu
                // returns for 30. Any count of 0 or less gives "LOGIN".
                tungguDetikDelegate.value > 0 -> "TUNGGU ${teksTunggu(tungguDetikDelegate.value)}"
                else -> "LOGIN"
            }
            // Login is allowed only when no request is in progress and the wait count is exactly
            // zero.
            val buttonEnabled = !isProcessingDelegate.value && tungguDetikDelegate.value == 0
            // The accessibility description changes with the wait state, so screen readers explain
            // why the button is inactive.
            val loginSubmitButtonDescription = if (tungguDetikDelegate.value > 0) {
                "Terlalu banyak percobaan. Tombol aktif lagi setelah waktu tunggu habis."
            } else {
                "Masuk dengan akun master"
            }
            // The lambda is rebuilt only when one of these keys changes. Each click starts a
            // separate coroutine, so blocking repeated taps depends on the button's enabled state,
            // which is bound to the processing flag.
            val onLogin: () -> Unit = remember(scope, sessionManager, authRepository, klienLanMurni, navigator, loginScreen) {
                {
                    scope.launch {
                        loginAttempt(
                            emailDelegate, passwordDelegate, authRepository, sessionManager,
                            klienLanMurni, scope, navigator, loginScreen,
                            errorMessageDelegate,
                            isProcessingDelegate,
                            rememberMeDelegate,
                            showMasaAktifHabisDelegate,
                            showInitialLoadingDelegate,
                            syncMessageDelegate,
                            masterSiapDelegate,
                            dibatalkanOlehOperatorDelegate,
                            tungguDetikDelegate
                        )
                    }
                }
            }
            // isLoading follows the same processing flag that disables the button.
            CustomButton(
                text = buttonText,
                onClick = onLogin,
                modifier = Modifier
                    .fillMaxWidth(),
                isLoading = isProcessingDelegate.value,
                enabled = buttonEnabled,
                contentDescription = loginSubmitButtonDescription
            )

            Spacer(modifier = Modifier.height(12.dp))

            // ✓ REGISTER BUTTON: Berada di bawah tombol LOGIN
            val onRegister = remember(navigator) {
                {
                    // Pushing keeps this screen under the registration wizard on the navigator
                    // stack, so going back returns to the login form.
                    navigator.push(RegisterWizardScreen())
                }
            }
            // Disabled while processing, so no new screen can be opened while a login request is
            // running.
            CustomOutlinedButton(
                text = "BELUM PUNYA AKUN? DAFTAR",
                onClick = onRegister,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                enabled = !isProcessingDelegate.value,
                contentDescription = "Buat akun baru — butuh kode verifikasi yang dikirim ke email"
            )

            val onReset = remember(navigator) {
                {
                    // Pushed on top of this screen in the same way as registration, and guarded by
                    // the same processing flag.
                    navigator.push(ResetPasswordScreen())
                }
            }
            TextButton(
                onClick = onReset,
                modifier = Modifier
                    .padding(top = 8.dp),
                enabled = !isProcessingDelegate.value
            ) {
                Text(text = "Lupa password?")
            }

            // Tombol "Pengaturan Koneksi": membuka sheet pengaturan koneksi.
            var showPengaturanKoneksi by remember { mutableStateOf(false) }
            // Created once with no keys, because it only writes the local flag. Unlike the form
            // fields, that flag is held inside this composable, so it resets if this composable
            // leaves the composition.
            val onShowSettings = remember { { showPengaturanKoneksi = true } }
            TextButton(
                onClick = onShowSettings,
                modifier = Modifier
                    .padding(top = 4.dp),
                enabled = !isProcessingDelegate.value
            ) {
                Text(text = "Pengaturan Koneksi (IP/Port manual)")
            }
            // The sheet is composed only while the flag is true, and its onDismiss clears the flag
            // to remove it.
            if (showPengaturanKoneksi) {
                PengaturanKoneksiSheet(
                    sessionManager = sessionManager,
                    onDismiss = { showPengaturanKoneksi = false }
                )
            }

            // Keyed only on the scope and the session manager. connectionCheck receives the live
            // email and password holders, plus the same error holder that controls the error area
            // above.
            val onConnectionCheck: () -> Unit = remember(scope, sessionManager) {
                {
                    scope.launch {
                        connectionCheck(sessionManager, emailDelegate, passwordDelegate, errorMessageDelegate)
                    }
                }
            }
            // Follows the same processing rule as the other secondary buttons, so a check cannot
            // start while a login is running.
            TextButton(
                onClick = onConnectionCheck,
                modifier = Modifier
                    .padding(top = 4.dp),
                enabled = !isProcessingDelegate.value
            ) {
                Text(text = "Cek koneksi server")
            }

            // ✓ HELP & TUTORIAL: Tombol panduan untuk screen login
            HelpButton(screenName = "Login")
        }
    }

}
