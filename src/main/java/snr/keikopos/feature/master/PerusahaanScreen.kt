/*
 * Edits the single company profile in local Compose state and writes it to the repository only
 * when SIMPAN is pressed. The profile is read from the repository once, when the screen first
 * composes, or starts as an empty PerusahaanModel. Each field change replaces item with a copy.
 * The PPN rate is edited as separate text and converted only on save. All feedback goes through
 * pesan, which sets the shared toastLevel and shows a snackbar that the SnackbarHost draws in that
 * level.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.PerusahaanModel
import snr.keikopos.util.BackHandler

/** Tipe usaha yang dibedakan menu dan laporan program. */
private val TIPE_USAHA = listOf("RETAIL", "APOTEK", "MANUFAKTUR", "F&B", "BENGKEL", "ELEKTRONIK", "PPOB")

/** Profil perusahaan toko (nama, NPWP, alamat, telepon, PKP dan tarif PPN, tipe usaha). [onBackButton] = nama lain [onBack]. */
@Composable
fun PerusahaanScreen(onBack: () -> Unit = {}, onBackButton: (() -> Unit)? = null) {
    // onBackButton is used when given, otherwise onBack. The same callback serves both the top bar
    // and BackHandler.
    val kembali = onBackButton ?: onBack
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val repo = LocalRepositorySwitcher.current.perusahaanRepository
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    // remember reads the repository only on first composition, so changes made elsewhere are not
    // picked up while the screen stays shown.
    var item by remember { mutableStateOf(repo.getPerusahaan() ?: PerusahaanModel()) }
    // Starts from the stored rate as Double text, e.g. 11.0 shows as "11.0"; a null rate gives an
    // empty field.
    var ppnTeks by remember { mutableStateOf(item.ppnVal?.toString().orEmpty()) }
    // toastLevel is one shared value that is read when the snackbar is drawn, so a snackbar still
    // on screen takes the level of the latest call.
    val pesan: (ToastLevel, String) -> Unit = { lv, teks -> toastLevel = lv; scope.launch { snackbarHostState.showSnackbar(teks) } }
    BackHandler { kembali() }

    Column(Modifier.fillMaxSize()) {
        CommonTopAppBar(title = "Data Perusahaan", subtitle = "Profil identitas toko", onBack = kembali)
        CommonSurfaceCard(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxSize()) {
                Column(
                    Modifier.widthIn(max = 560.dp).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(CommonUiDimens.fieldVerticalSpacing),
                ) {
                    CustomInput(value = item.naPer, onValueChange = { item = item.copy(naPer = it) }, label = "Nama Perusahaan")
                    CustomInput(value = item.alamat.orEmpty(), onValueChange = { item = item.copy(alamat = it) }, label = "Alamat")
                    CustomInput(value = item.tlp.orEmpty(), onValueChange = { item = item.copy(tlp = it) }, label = "Telepon")
                    CustomInput(value = item.npwp.orEmpty(), onValueChange = { item = item.copy(npwp = it) }, label = "NPWP")
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        // The switch maps true and false to pkp 1 and 0; any other stored value
                        // shows as off.
                        CommonCompactSwitch(item.pkp == 1, { item = item.copy(pkp = if (it) 1 else 0) }, label = "PKP")
                        CustomInput(value = ppnTeks, onValueChange = { ppnTeks = it }, label = "Tarif PPN (%)", modifier = Modifier.weight(1f))
                    }
                    CustomExposedDropdown(value = item.tipeUsaha.orEmpty(), label = "Tipe Usaha", options = TIPE_USAHA, onValueChange = { item = item.copy(tipeUsaha = it) })
                    CustomButton(
                        text = "SIMPAN", icon = Icons.Outlined.CheckCircle, modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            scope.launch {
                                // A blank name stops the save with a warning before anything is
                                // written.
                                if (item.naPer.isBlank()) { pesan(ToastLevel.Warning, "Nama perusahaan tidak boleh kosong"); return@launch }
                                try {
                                    // A blank id gets a fresh UUID, which stays in item so later
                                    // saves reuse it. A comma is accepted as the decimal
                                    // separator, e.g. "11,5" becomes 11.5, and text that still
                                    // fails to parse stores a null rate. This copy is assigned
                                    // before the repository call, so it stays in item even if the
                                    // save throws.
                                    item = item.copy(id = item.id.ifBlank { UUID.randomUUID().toString() }, ppnVal = ppnTeks.replace(',', '.').toDoubleOrNull())
                                    repo.savePerusahaan(item)
                                    pesan(ToastLevel.Success, "Data perusahaan tersimpan")
                                } catch (e: Exception) {
                                    // An exception from the repository is shown with its message,
                                    // and the click does not crash.
                                    pesan(ToastLevel.Danger, "Error Save: ${e.message}")
                                }
                            }
                        },
                    )
                }
                SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) { CustomToastSnackbar(it, toastLevel) }
            }
        }
    }
}
