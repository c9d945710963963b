/*
 * Gives the simple master screens one shared layout. It shows a top bar, a form with save, cancel
 * and delete buttons, and a searchable list. The caller owns all data state and passes in the slot
 * contents and callbacks. The layout itself keeps only one piece of state: whether the delete
 * confirmation is open. The form and list are built as local composable lambdas and placed side by
 * side or stacked depending on the window width. A snackbar overlays the bottom and uses the
 * caller's toast level.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.AppViewportState
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.DialogType
import snr.keikopos.global.ToastLevel
import snr.keikopos.util.BackHandler

/**
 * Tata letak layar master sederhana (customer, supplier, perusahaan, biaya, hak akses, barang):
 * bilah atas, form [namaData] dengan tombol simpan/batal/hapus di kiri dan daftar yang bisa dicari
 * di kanan (di bawah form pada layar sempit). Hapus meminta konfirmasi dulu. Escape = kembali.
 * [showTopBar] false menyembunyikan bilah atas (layar di dalam lembar); [actions] mengisi kanannya.
 */
@Composable
internal fun MasterCrudLayout(
    title: String,
    subtitle: String,
    namaData: String,
    onBack: () -> Unit,
    snackbarHostState: SnackbarHostState,
    toastLevel: ToastLevel,
    isEdit: Boolean,
    onSave: () -> Unit,
    onReset: () -> Unit,
    onDelete: () -> Unit,
    searchText: String,
    onSearch: (String) -> Unit,
    form: @Composable ColumnScope.() -> Unit,
    listHeader: @Composable () -> Unit = {},
    showTopBar: Boolean = true,
    actions: @Composable RowScope.() -> Unit = {},
    list: LazyListScope.() -> Unit,
) {
    // System back runs the same onBack as the Escape key and the top-bar back button.
    BackHandler { onBack() }
    // Read as state, so the layout switches arrangement when the width class changes.
    val isWide by AppViewportState.isWideScreenState()
    // Remembered here, so the caller's onDelete runs only after the dialog is confirmed.
    var showDeleteConfirm by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().onKeyEvent {
            // Returning true consumes Escape so it does not reach other handlers; all other keys
            // pass through.
            if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) { onBack(); true } else false
        },
    ) {
        if (showTopBar) CommonTopAppBar(title = title, subtitle = subtitle, onBack = onBack, actions = actions)
        CommonSurfaceCard(Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxSize()) {
                // Defined once and called from both layout branches with a different modifier, so
                // the form content never differs between them.
                val formulir = @Composable { mod: Modifier ->
                    Column(mod, verticalArrangement = Arrangement.spacedBy(CommonUiDimens.fieldVerticalSpacing)) {
                        Text(
                            if (isEdit) "Edit $namaData" else "Tambah $namaData Baru",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        // The caller's fields go between the title and the buttons.
                        form()
                        Spacer(Modifier.height(8.dp))
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The button label and icon follow isEdit, but both modes call the
                            // same onSave.
                            CustomButton(
                                text = if (isEdit) "UPDATE" else "SIMPAN",
                                icon = if (isEdit) Icons.Default.Edit else Icons.Outlined.CheckCircle,
                                onClick = onSave,
                                modifier = Modifier.weight(1f),
                            )
                            CustomButton(
                                text = "BATAL", icon = Icons.Default.Cancel, onClick = onReset,
                                modifier = Modifier.weight(1f), variant = CustomButtonVariant.Neutral,
                            )
                        }
                        // Delete is offered only in edit mode, and a click only opens the
                        // confirmation.
                        if (isEdit) CustomButton(
                            text = "HAPUS", icon = Icons.Default.Delete, onClick = { showDeleteConfirm = true },
                            modifier = Modifier.fillMaxWidth(), variant = CustomButtonVariant.Danger,
                        )
                    }
                }
                val daftar = @Composable { mod: Modifier ->
                    Column(mod) {
                        CustomInput(
                            value = searchText, onValueChange = onSearch, label = "Cari Daftar $namaData",
                            isSearchBar = true, modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(8.dp))
                        listHeader()
                        HorizontalDivider()
                        // The caller's LazyListScope builder is passed directly as the list
                        // content.
                        LazyColumn(Modifier.fillMaxWidth(), content = list)
                    }
                }
                // On a wide window the form takes 40% and scrolls by itself, and the list takes
                // the remaining 60% at full height.
                if (isWide) {
                    Row(Modifier.fillMaxSize().padding(16.dp)) {
                        formulir(Modifier.weight(0.4f).fillMaxHeight().verticalScroll(rememberScrollState()))
                        Spacer(Modifier.width(32.dp))
                        daftar(Modifier.weight(0.6f).fillMaxHeight())
                    }
                } else {
                    // On a narrow window the form takes its natural height, and weight(1f) gives
                    // the list whatever height is left.
                    Column(Modifier.fillMaxSize().padding(8.dp)) {
                        formulir(Modifier.fillMaxWidth())
                        Spacer(Modifier.height(16.dp))
                        daftar(Modifier.fillMaxWidth().weight(1f))
                    }
                }
                // Placed inside the Box after the content, so it draws over both columns.
                SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) {
                    CustomToastSnackbar(it, toastLevel)
                }
            }
        }
    }
    // Drawn outside the Column. On confirm the dialog closes first and then onDelete runs; on
    // dismiss it only closes.
    if (showDeleteConfirm) {
        CustomDialog(
            title = "Hapus $namaData?",
            message = "Yakin ingin menghapus data ini?",
            confirmText = "HAPUS",
            onConfirm = { showDeleteConfirm = false; onDelete() },
            dismissText = "BATAL",
            onDismiss = { showDeleteConfirm = false },
            type = DialogType.QUESTION,
        )
    }
}

/** Satu baris daftar master: sel-sel teks berbobot; klik memuat barisnya ke form. */
@Composable
internal fun MasterListRow(cells: List<Pair<String, Float>>, bold: Boolean = false, onClick: (() -> Unit)? = null) {
    // The row becomes clickable only when onClick is given, which leaves header rows inert. The
    // padding comes after clickable, so the click area includes it.
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each weight is relative to the row, so ("A", 1f) and ("B", 2f) split the width one third
        // to two thirds.
        cells.forEach { (teks, bobot) ->
            Text(teks, Modifier.weight(bobot), fontWeight = if (bold) FontWeight.Bold else null, style = MaterialTheme.typography.bodySmall)
        }
    }
}
