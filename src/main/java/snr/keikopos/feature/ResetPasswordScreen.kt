/*
 * Shows a centered card where the user enters an email and asks the auth repository to send a
 * password-reset link. A click on the button checks the field, clears old messages, then runs the
 * request in a coroutine tied to this screen. The result sets either the success text or the error
 * banner, and the loading flag is cleared however the call ends. The back button pops this screen
 * off the navigator stack.
 */
package snr.keikopos.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonErrorBanner
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.db.RepositoryHelper

/** Lupa password akun master: server cloud mengirim tautan atur ulang ke email akun. */
class ResetPasswordScreen : Screen {

    @Composable
    override fun Content() {
        // currentOrThrow fails at once if this content is shown outside a Voyager navigator, so
        // the screen must be pushed onto one.
        val navigator = LocalNavigator.currentOrThrow
        // This scope is cancelled when this content leaves composition.
        val scope = rememberCoroutineScope()
        var email by remember { mutableStateOf("") }
        // pesan holds the success text and galat holds the error text. Both are cleared before
        // each request, so at most one is set after a reply.
        var pesan by remember { mutableStateOf<String?>(null) }
        var galat by remember { mutableStateOf<String?>(null) }
        // Drives the button's loading state while a request is running.
        var proses by remember { mutableStateOf(false) }

        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CommonSurfaceCard(modifier = Modifier.widthIn(max = 420.dp).padding(16.dp)) {
                Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text("Lupa Password", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text("Masukkan email akun master. Tautan untuk mengatur ulang password dikirim ke email itu.", style = MaterialTheme.typography.bodyMedium)
                    CustomInput(value = email, onValueChange = { email = it }, label = "Email", modifier = Modifier.fillMaxWidth())
                    galat?.let { CommonErrorBanner(message = it) }
                    pesan?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
                    CustomButton(
                        text = "KIRIM",
                        isLoading = proses,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            if (email.isBlank()) {
                                // A blank or whitespace-only field stops here without calling the
                                // server; the labelled return leaves only the click lambda.
                                galat = "Masukkan Email"
                                return@CustomButton
                            }
                            proses = true
                            galat = null
                            pesan = null
                            scope.launch {
                                // The email is trimmed before it is sent. Any exception from the
                                // call becomes an error message and does not escape the coroutine.
                                runCatching { RepositoryHelper.switcher.authRepository.resetPassword(email.trim()) }
                                    .onSuccess { r ->
                                        if (r.success) pesan = r.message ?: "Tautan atur ulang password dikirim ke $email"
                                        else galat = r.message ?: "Email tidak terdaftar"
                                    }
                                    .onFailure { galat = "Gagal menghubungi server: ${it.message}" }
                                // This runs after both the success and the failure branch, so the
                                // button always leaves its loading state once the call ends.
                                proses = false
                            }
                        }
                    )
                    // Pops this screen and returns to the screen below it, which the label names
                    // as login.
                    TextButton(onClick = { navigator.pop() }) { Text("Kembali ke login") }
                }
            }
        }
    }
}
