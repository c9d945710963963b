package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import snr.keikopos.feature.tools.SettingScreen
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomInput
import snr.keikopos.global.DialogType

/**
 * Holds no state of its own. Every value arrives with its setter, and every database action is a
 * suspend lambda launched in scope, so the caller owns state and persistence.
 */
@Composable
private fun LokasiScreenContent(
    snackbarHostState: SnackbarHostState,
    navigator: Navigator?,
    isWideScreen: Boolean,
    focusKode: FocusRequester,
    scope: CoroutineScope,
    enterKodeLokasi: suspend () -> Unit,
    focusNama: FocusRequester,
    saveLokasi: suspend () -> Unit,
    hitungStokLokasi: suspend () -> Int,
    deleteLokasi: suspend () -> Unit,
    isEdit: Boolean,
    setIsEdit: (Boolean) -> Unit,
    lokasiItem: LokasiItem,
    setLokasiItem: (LokasiItem) -> Unit,
    showListDialog: Boolean,
    setShowListDialog: (Boolean) -> Unit,
    idLokasiForm: String,
    setIdLokasiForm: (String) -> Unit,
    jumlahStokLokasi: Int,
    setJumlahStokLokasi: (Int) -> Unit,
    showDeleteConfirm: Boolean,
    setShowDeleteConfirm: (Boolean) -> Unit,
    urutKey: String,
    setUrutKey: (String) -> Unit,
    urutNaik: Boolean,
    setUrutNaik: (Boolean) -> Unit,
    searchText: String,
    setSearchText: (String) -> Unit,
    filteredLokasi: List<LokasiItem>,
    terapkanLokasiKeForm: (LokasiItem) -> Unit,
    toastLevel: String,
    showUpgradeDialog: Boolean,
    setShowUpgradeDialog: (Boolean) -> Unit,
    upgradeMessage: String?,
    setUpgradeMessage: (String?) -> Unit,
) {
    Box(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxSize()
                .padding(16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            val scrollState = rememberScrollState()
            // On wide screens this form takes 0.4 of the row and the list section takes 0.6,
            // giving a 40/60 split. On narrow screens the form fills the whole row and the list is
            // reached through the DAFTAR LOKASI button instead.
            Column(
                modifier = Modifier
                    .weight(if (isWideScreen) 0.4f else 1f)
                    .fillMaxHeight()
                    .verticalScroll(scrollState)
                    .imePadding(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                val title = if (isEdit) "Edit Lokasi" else "Tambah Lokasi Baru"
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(bottom = 16.dp)
                )

                // Input Kode
                CustomInput(
                    value = lokasiItem.kode,
                    onValueChange = { kode ->
                        setLokasiItem(lokasiItem.copy(kode = kode))
                    },
                    label = "Kode",
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusKode)
                        .onKeyEvent { event ->
                            if (event.type == KeyEventType.KeyDown && event.key == Key.F2) {
                                // F2 on a key-down inside Kode opens the location list. Returning
                                // true consumes the event so F2 never reaches the text field.
                                setShowListDialog(true)
                                true
                            } else {
                                // Every other key, and the key-up of F2, is passed on so normal
                                // typing still works.
                                false
                            }
                        },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(
                        onNext = {
                            scope.launch {
                                // Focus moves to Nama only after enterKodeLokasi has finished and
                                // a further 100 ms pause has passed. Removing either step changes
                                // when the Nama field receives focus relative to that work.
                                enterKodeLokasi()
                                delay(100)
                                focusNama.requestFocus()
                            }
                        }
                    ),
                    placeholder = "Kode unik lokasi"
                )
                Spacer(Modifier.height(CommonUiDimens.FieldVerticalSpacing))
                // Input Nama
                CustomInput(
                    value = lokasiItem.nama ?: "",
                    onValueChange = { nama ->
                        setLokasiItem(lokasiItem.copy(nama = nama))
                    },
                    label = "Nama Lokasi",
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(focusNama),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            scope.launch {
                                // Pressing Done on Nama saves exactly as the SIMPAN/UPDATE button
                                // does.
                                saveLokasi()
                            }
                        }
                    ),
                    placeholder = "Nama lokasi atau cabang"
                )

                Spacer(modifier = Modifier.height(24.dp))
                // Tombol Simpan & Batal
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The label and icon switch with isEdit, but the same saveLokasi handles both
                    // insert and update.
                    val saveText = if (isEdit) "UPDATE" else "SIMPAN"
                    val saveIcon = if (isEdit) Icons.Default.Edit else Icons.Outlined.CheckCircle

                    CustomButton(
                        text = saveText,
                        onClick = {
                            scope.launch {
                                saveLokasi()
                            }
                        },
                        modifier = Modifier.weight(1f),
                        icon = saveIcon,
                        tooltipText = "Simpan data lokasi ke database"
                    )

                    // Resets synchronously: edit mode off, id cleared, empty kode and nama, then
                    // focus returns to Kode for the next entry.
                    CustomButton(
                        text = "BATAL",
                        onClick = {
                            setIsEdit(false)
                            setIdLokasiForm("")
                            setLokasiItem(LokasiItem(kode = "", nama = ""))
                            focusKode.requestFocus()
                        },
                        modifier = Modifier.weight(1f),
                        icon = Icons.Default.Cancel,
                        contentColor = MaterialTheme.colorScheme.error,
                        tooltipText = "Batalkan dan reset form",
                        variant = CustomButtonVariant.Neutral
                    )
                }

                // Tombol Hapus
                if (isEdit) {
                    // Deletion is offered only while an existing location is being edited.
                    Spacer(modifier = Modifier.height(CommonUiDimens.FieldVerticalSpacing))
                    CustomButton(
                        text = "HAPUS",
                        onClick = {
                            scope.launch {
                                // The stock-row count is fetched before the confirmation is shown,
                                // so the dialog body always reflects a fresh count. The dialog
                                // appears only after hitungStokLokasi returns.
                                setJumlahStokLokasi(hitungStokLokasi())
                                setShowDeleteConfirm(true)
                            }
                        },
                        icon = Icons.Default.Delete,
                        contentColor = MaterialTheme.colorScheme.error,
                        modifier = Modifier.fillMaxWidth(),
                        tooltipText = "Hapus data lokasi dari database",
                        variant = CustomButtonVariant.Danger
                    )
                }

                // ---- Modal konfirmasi hapus ----
                if (showDeleteConfirm) {
                    // Any count above zero names the rows to be cleared, e.g. 3 gives "3 baris
                    // stok di lokasi ini akan dibersihkan ...". Zero or a negative count takes the
                    // no-stock wording.
                    val dialogBody = buildString {
                        append("Yakin ingin menghapus lokasi ini?")
                        append("\n\n")
                        if (jumlahStokLokasi > 0) {
                            append("$jumlahStokLokasi baris stok di lokasi ini akan dibersihkan ")
                            append("(hilang dari Laporan Stok & Lembar Perhitungan Stok) ")
                            append("dan ikut tersinkron ke semua perangkat.")
                        } else {
                            append("Lokasi ini tidak punya baris stok.")
                        }
                    }
                    // Confirming closes the dialog at once. deleteLokasi keeps running in scope
                    // and is not awaited here.
                    CustomDialog(
                        title = "Hapus Lokasi?",
                        body = dialogBody,
                        onPrimaryClick = {
                            scope.launch { deleteLokasi() }
                            setShowDeleteConfirm(false)
                        },
                        onSecondaryClick = { setShowDeleteConfirm(false) },
                        primaryButtonText = "HAPUS",
                        secondaryButtonText = "BATAL",
                        buttonCount = 2,
                        type = DialogType.QUESTION
                    )
                }

                // Tombol Lihat Daftar Lokasi jika sempit
                if (!isWideScreen) {
                    Spacer(modifier = Modifier.height(16.dp))
                    CustomButton(
                        text = "DAFTAR LOKASI",
                        onClick = { setShowListDialog(true) },
                        icon = Icons.AutoMirrored.Filled.List,
                        contentColor = MaterialTheme.colorScheme.secondary,
                        modifier = Modifier.fillMaxWidth(),
                        tooltipText = "Tampilkan daftar semua lokasi"
                    )
                }
            }

            // List pada layar lebar
            if (isWideScreen) {
                Spacer(modifier = Modifier.width(32.dp))
                // On wide screens the list sits beside the form. Clicking a row loads that
                // location into the form through terapkanLokasiKeForm.
                LokasiListSection(
                    isWideScreen = isWideScreen,
                    urutKey = urutKey,
                    setUrutKey = setUrutKey,
                    urutNaik = urutNaik,
                    setUrutNaik = setUrutNaik,
                    searchText = searchText,
                    setSearchText = setSearchText,
                    filteredLokasi = filteredLokasi,
                    onRowClick = terapkanLokasiKeForm,
                    showListDialog = showListDialog,
                    setShowListDialog = setShowListDialog,
                    modifier = Modifier
                        .weight(0.6f)
                        .fillMaxHeight()
                )
            }
        }

        // Declared after the Row inside the Box, so snackbars draw over the form and list,
        // anchored at the bottom.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)
        ) { data ->
            val snackbarBg = when (toastLevel) {
                "success" -> Color(0xFF043D04)
                "error" -> Color(0xFF8B0000)
                "warning" -> Color(0xFFFF8F00)
                "info" -> Color(0xFF00008B)
                else -> snackbarBackgroundColor(data)
            }

            // toastLevel is compared as exact lowercase strings. Warning uses near-black text on
            // amber, and the other named levels use white. Any unrecognised level takes both
            // colours from the snackbar data instead.
            val snackbarFg = when (toastLevel) {
                "warning" -> Color(0xFF111111)
                "success", "error", "info" -> Color.White
                else -> snackbarTextColor(data)
            }
            CustomSnackbar(
                data = data,
                backgroundColor = snackbarBg,
                contentColor = snackbarFg
            )
        }

        // Upgrade dialog when the package limit is reached
        if (showUpgradeDialog) {
            // Every exit path clears both the flag and the message, so a later opening never shows
            // a stale message. A null message falls back to the generic limit text.
            CustomDialog(
                title = "Batas Paket Tercapai",
                body = upgradeMessage ?: "Batas paket tercapai untuk paket Anda.",
                onPrimaryClick = {
                    try {
                        // A null navigator skips navigation. A thrown exception is swallowed, and
                        // in both cases the dialog still closes.
                        navigator?.push(SettingScreen())
                    } catch (e: Exception) {
                        // navigation failure is ignored; the dialog still closes
                    }
                    setShowUpgradeDialog(false)
                    setUpgradeMessage(null)
                },
                onSecondaryClick = {
                    setShowUpgradeDialog(false)
                    setUpgradeMessage(null)
                },
                onCloseClick = {
                    setShowUpgradeDialog(false)
                    setUpgradeMessage(null)
                },
                primaryButtonText = "Upgrade",
                secondaryButtonText = "Tutup",
                closeButtonText = "Batal"
            )
        }
    }

}
