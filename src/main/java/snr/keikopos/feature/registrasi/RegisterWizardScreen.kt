/*
 * Collects a name, email and password for a new account, checks them locally and sends them to the
 * register call of RepositoryHelper.switcher.authRepository. All values live in remembered Compose
 * state inside Content. galat holds the current error, proses marks a request in flight, and hasil
 * switches the card from the form (step 1) to the result message (step 2) once the server accepts.
 * Both the link under the form and the button on the result step pop back to the previous screen.
 */
package snr.keikopos.feature.registrasi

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
import androidx.compose.ui.text.input.PasswordVisualTransformation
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

/**
 * Pendaftaran akun master baru di server cloud, dua langkah: data akun, lalu hasil pendaftaran
 * (kembali ke login master).
 */
class RegisterWizardScreen : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        var nama by remember { mutableStateOf("") }
        var email by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        var ulangi by remember { mutableStateOf("") }
        // galat is non-null exactly when the error banner has something to show; hasil stays null
        // until the server reports success.
        var galat by remember { mutableStateOf<String?>(null) }
        var proses by remember { mutableStateOf(false) }
        var hasil by remember { mutableStateOf<String?>(null) }

        fun daftar() {
            // The checks run in order, so blank fields are reported before a password mismatch.
            // ulangi is not itself required, but it must equal password.
            galat = when {
                nama.isBlank() || email.isBlank() || password.isBlank() -> "Nama, Email dan Password wajib diisi"
                password != ulangi -> "Konfirmasi password tidak sama"
                else -> null
            }
            // On a validation error, no request is sent and proses stays unchanged.
            if (galat != null) return
            proses = true
            scope.launch {
                // Name and email are trimmed; the password is sent exactly as typed. Exceptions
                // thrown by register become the connection error. A reply with success false shows
                // its message or a default. A successful reply stores its message, which moves the
                // card to step 2.
                runCatching { RepositoryHelper.switcher.authRepository.register(nama.trim(), email.trim(), password) }
                    .onSuccess { r -> if (r.success) hasil = r.message ?: "Akun terdaftar" else galat = r.message ?: "Pendaftaran ditolak" }
                    .onFailure { galat = "Gagal menghubungi server: ${it.message}" }
                // proses is cleared after both outcomes, since onSuccess and onFailure run before
                // this line.
                proses = false
            }
        }

        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CommonSurfaceCard(modifier = Modifier.widthIn(max = 460.dp).padding(16.dp)) {
                Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text("Daftar Akun", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    // The step number depends on hasil alone.
                    Text("Langkah ${if (hasil == null) 1 else 2} dari 2", style = MaterialTheme.typography.labelMedium)
                    // Copied to a local val because a delegated var cannot be smart-cast to
                    // non-null.
                    val selesai = hasil
                    if (selesai == null) {
                        CustomInput(value = nama, onValueChange = { nama = it }, label = "Nama Toko / Pemilik", modifier = Modifier.fillMaxWidth())
                        CustomInput(value = email, onValueChange = { email = it }, label = "Email", modifier = Modifier.fillMaxWidth())
                        CustomInput(value = password, onValueChange = { password = it }, label = "Password", visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
                        CustomInput(value = ulangi, onValueChange = { ulangi = it }, label = "Ulangi Password", visualTransformation = PasswordVisualTransformation(), modifier = Modifier.fillMaxWidth())
                        galat?.let { CommonErrorBanner(message = it) }
                        CustomButton(text = "DAFTAR", onClick = { daftar() }, isLoading = proses, modifier = Modifier.fillMaxWidth())
                        TextButton(onClick = { navigator.pop() }) { Text("Sudah punya akun? Login") }
                    } else {
                        Text(selesai, style = MaterialTheme.typography.bodyLarge)
                        // Shows the email as typed, untrimmed, as the login to use.
                        Text("Login dengan email $email.", style = MaterialTheme.typography.bodyMedium)
                        CustomButton(text = "KE LOGIN", onClick = { navigator.pop() }, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}
