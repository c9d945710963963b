/*
 * Shows the store-user login card. It loads the store's users in the background to fill a
 * dropdown, prefills the user and password from the session's remembered values, and on submit
 * checks the credentials against the user repository on Dispatchers.IO. A valid user, together
 * with the remember-me choice, is written into SessionManager before local data is refreshed and
 * the whole stack is replaced with MainScreen. The error text lives in galat and is cleared by
 * every edit.
 */
package snr.keikopos.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.global.CommonErrorBanner
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput

/**
 * Login user toko (kasir, admin, ...) sesudah login master [masterUid]: pilih atau ketik user id,
 * isi password yang dicocokkan dengan user di database toko, lalu ke [MainScreen].
 */
class LoginScreen(val masterUid: String) : Screen {

    @Composable
    override fun Content() {
        val sessionManager = LocalSessionManager.current
        val switcher = LocalRepositorySwitcher.current
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        var users by remember { mutableStateOf<List<UserEntity>>(emptyList()) }
        // Starts from the remembered user name; the effect below falls back to the first loaded
        // user only when this is blank.
        var userId by remember { mutableStateOf(sessionManager.rememberedUserName.orEmpty()) }
        // The stored password is prefilled only while remember-me is on; otherwise the field
        // starts empty.
        var password by remember { mutableStateOf(if (sessionManager.rememberMeUser) sessionManager.rememberedPassword.orEmpty() else "") }
        var ingat by remember { mutableStateOf(sessionManager.rememberMeUser) }
        var galat by remember { mutableStateOf<String?>(null) }

        LaunchedEffect(Unit) {
            // Loading runs on Dispatchers.IO. Any exception yields an empty list, which leaves the
            // dropdown without options, though a user id can still be typed.
            users = withContext(Dispatchers.IO) { runCatching { switcher.userRepository.getAllUsers() }.getOrDefault(emptyList()) }
            if (userId.isBlank()) userId = users.firstOrNull()?.userId.orEmpty()
        }

        fun masuk() {
            // Only a blank user id is rejected here; an empty password is passed on to
            // validateUser.
            if (userId.isBlank()) {
                galat = "Pilih user"
                return
            }
            scope.launch {
                val user = withContext(Dispatchers.IO) {
                    // The user id is trimmed but the password is passed as typed. A thrown
                    // exception becomes null, so a repository error shows the same message as
                    // wrong credentials.
                    runCatching { switcher.userRepository.validateUser(userId.trim(), password) }.getOrNull()
                }
                if (user == null) {
                    galat = "User atau password salah"
                    return@launch
                }
                // All session fields are set before refreshLocalData and navigation, so MainScreen
                // starts with the new user and level.
                sessionManager.userId = user.userId
                // A null or blank userName falls back to userId, e.g. a user kasir1 with no name
                // shows as kasir1.
                sessionManager.userName = user.userName?.ifBlank { null } ?: user.userId
                sessionManager.level = user.level
                sessionManager.rememberMeUser = ingat
                // With remember-me off, both remembered values are cleared, so the next login
                // starts with an empty password.
                sessionManager.rememberedUserName = if (ingat) user.userId else null
                sessionManager.rememberedPassword = if (ingat) password else null
                sessionManager.refreshLocalData()
                // replaceAll clears the back stack, so going back cannot return to this login.
                navigator.replaceAll(MainScreen())
            }
        }

        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CommonSurfaceCard(modifier = Modifier.widthIn(max = 420.dp).padding(16.dp)) {
                Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text("Login User", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text(
                        sessionManager.storeName.ifBlank { sessionManager.muEmail.orEmpty() },
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    CustomExposedDropdown(
                        value = userId,
                        label = "User",
                        options = users.map { u -> u.userName?.takeIf { it.isNotBlank() && it != u.userId }?.let { "${u.userId} — $it" } ?: u.userId },
                        optionValues = users.map { it.userId },
                        onValueChange = { userId = it; galat = null },
                        onTextChange = { userId = it; galat = null },
                        modifier = Modifier.fillMaxWidth()
                    )
                    CustomInput(
                        value = password,
                        onValueChange = { password = it; galat = null },
                        label = "Password",
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth()
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = ingat, onCheckedChange = { ingat = it })
                        Text("Ingat Saya", style = MaterialTheme.typography.bodyMedium)
                    }
                    galat?.let { CommonErrorBanner(message = it) }
                    CustomButton(text = "MASUK", onClick = { masuk() }, modifier = Modifier.fillMaxWidth())
                    // Replaces the whole stack with the master login, passing autoLogin = false.
                    TextButton(onClick = { navigator.replaceAll(LoginMasterScreen(autoLogin = false)) }) {
                        Text("Ganti akun master")
                    }
                }
            }
        }
    }
}
