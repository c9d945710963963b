package snr.keikopos.feature.transaksi.pecah_stock

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.transaksi.penjualan.ui.FindBarangModal
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.DialogType
import snr.keikopos.models.PecahStockHeadModel
import snr.keikopos.util.BackHandler
import snr.keikopos.util.bandingNomorTransaksi
import snr.keikopos.util.pembandingAngkaRiwayat
import snr.keikopos.util.pembandingTanggalRiwayat
import snr.keikopos.util.pembandingTeksRiwayat

private val OPSI_URUT_PECAH = listOf("tanggal" to "Tanggal", "noTrx" to "No. Transaksi", "lokasi" to "Lokasi", "nilai" to "Nilai", "user" to "User")

/**
 * PecahFormPanel reports which column has focus through the fokusKolom callback, and F5 reads that
 * value.
 */
private const val FOKUS_KOLOM_SUMBER = "sumber"
private const val FOKUS_KOLOM_HASIL = "hasil"

/**
 * The keys here must match the keys in OPSI_URUT_PECAH. A key without a comparator has nothing to
 * sort by.
 */
private fun pembandingPecah(
    terminalId: String,
): Map<String, Comparator<PecahStockHeadModel>> = mapOf(
    "tanggal" to pembandingTanggalRiwayat { it.tanggal },
    "noTrx" to Comparator { a, b -> bandingNomorTransaksi(a.noTrx, b.noTrx, terminalId) },
    "lokasi" to pembandingTeksRiwayat { it.idLokasi.toString().lowercase() },
    "nilai" to pembandingAngkaRiwayat { it.total },
    "user" to pembandingTeksRiwayat { it.namaUser.ifBlank { it.idUser.toString() }.lowercase() },
)

@Composable
fun PecahStockScreen(onBack: () -> Unit) {
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current

    // Keyed only on repositorySwitcher: a new switcher builds a fresh ViewModel, but a change of
    // sessionManager alone keeps the old one.
    val viewModel = remember(repositorySwitcher) {
        PecahStockViewModel(repositorySwitcher, sessionManager)
    }

    val state = viewModel.state
    val isWideScreen by AppState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }

    val focusSumber = remember { FocusRequester() }
    val focusSumberQty = remember { FocusRequester() }
    val focusHasil = remember { FocusRequester() }
    val focusHasilQty = remember { FocusRequester() }
    val focusSimpan = remember { FocusRequester() }
    val screenFocus = remember { FocusRequester() }

    var showCariSumber by remember { mutableStateOf(value = false) }
    var showCariHasil by remember { mutableStateOf(value = false) }
    var fokusKolom by remember { mutableStateOf(value = FOKUS_KOLOM_SUMBER) }

    // Fokus pertama saat screen load
    LaunchedEffect(Unit) {
        // The delay plus one frame give the form time to lay out, so focusSumber is attached
        // before it is asked for focus. runCatching absorbs the exception Compose throws when a
        // FocusRequester is not yet attached.
        delay(timeMillis = 300)
        withFrameNanos { }
        runCatching { focusSumber.requestFocus() }
    }

    // Saat sumber dipilih → fokus ke qty sumber
    LaunchedEffect(state.sumberBarang?.kode) {
        if (state.sumberBarang != null) {
            runCatching { focusSumberQty.requestFocus() }
        }
    }

    // Saat barang hasil ditambah → fokus ke qty hasil
    LaunchedEffect(state.hasilList.size) {
        if (state.sumberBarang != null && state.hasilList.isNotEmpty()) {
            runCatching { focusHasilQty.requestFocus() }
        }
    }

    // Sinyal nomor dari ViewModel → fokus ke qty hasil
    LaunchedEffect(state.mintaFokusQtyHasil) {
        // Zero means no request. Each new value of this signal reruns the effect, even if the list
        // size is unchanged.
        if (state.mintaFokusQtyHasil > 0) {
            runCatching { focusHasilQty.requestFocus() }
        }
    }

    DisposableEffect(Unit) {
        // Leaving the screen for any reason cancels an edit in progress.
        onDispose { viewModel.batalkanEdit() }
    }

    BackHandler { onBack() }

    // showSnackbar suspends until the snackbar closes, and only then is the message consumed.
    // Resetting it to null lets the same text trigger the effect again.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let { msg ->
            snackbarHostState.showSnackbar(message = msg)
            viewModel.consumeToast()
        }
    }

    Box(
        modifier = Modifier.fillMaxSize()
            .focusRequester(screenFocus)
            .onPreviewKeyEvent { keyEvent ->
                if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (keyEvent.key) {

                    // F5 opens the search for the column that last reported focus, and the sumber
                    // search by default. The preview handler sees the key before the focused
                    // child, and returning true stops it there.
                    Key.F5 -> { if (fokusKolom == FOKUS_KOLOM_HASIL) { showCariHasil = true } else { showCariSumber = true }; true }
                    else -> false
                }
            }
            .focusable(), contentAlignment = Alignment.TopStart
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            CommonTopAppBar(
                title = "Pecah Stok",
                subtitle = "Konversi satu barang menjadi beberapa barang hasil",
                onBack = onBack,
                actions = { topBarActions(state, viewModel) }
            )

            if (state.showHistory) {
                PecahHistoryList(
                    historyList = state.historyList,
                    historyDetails = state.historyDetails,
                    searchQuery = state.historySearchQuery,
                    onSearchQueryChange = viewModel::onHistorySearchQueryChange,
                    onExpand = viewModel::onHistoryExpand,
                    onDelete = viewModel::confirmDeleteHistory,
                    onUndelete = viewModel::undeleteHistory,
                    tampilkanYangDihapus = state.tampilkanYangDihapus,
                    onTampilkanYangDihapusChange = viewModel::onTampilkanYangDihapusChange,
                    modifier = Modifier.weight(weight = 1f)
                )
            } else {
                Column(
                    modifier = Modifier.fillMaxSize().padding(if (isWideScreen) CommonUiDimens.spacingMd else 0.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
                ) {
                    if (isWideScreen) {
                        Row(
                            modifier = Modifier.fillMaxWidth().weight(weight = 1f), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd), verticalAlignment = Alignment.Top
                        ) {
                            // The two panels split the row width 45/55.
                            PecahFormPanel(
                                state, viewModel, focusSumber, focusSumberQty, focusHasil, focusHasilQty, focusSimpan, { fokusKolom = it }, modifier = Modifier.weight(weight = 0.45f).fillMaxHeight(), onBack = onBack, onBukaCariSumber = { showCariSumber = true }, onBukaCariHasil = { showCariHasil = true }
                            )
                            PecahHasilPanel(
                                state,
                                totalNilaiSumber = viewModel.totalNilaiSumber,
                                totalNilaiHasil = viewModel.totalNilaiHasil,
                                onDeleteHasil = viewModel::confirmDeleteHasil,
                                onQtyHasilRowChange = viewModel::onQtyHasilRowChange, onFocusHasil = { runCatching { focusHasil.requestFocus() } }, modifier = Modifier.weight(weight = 0.55f).fillMaxHeight()
                            )
                        }
                    } else {
                        Column(
                            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), horizontalAlignment = Alignment.Start
                        ) {
                            PecahFormPanel(
                                state, viewModel, focusSumber, focusSumberQty, focusHasil, focusHasilQty, focusSimpan, { fokusKolom = it }, modifier = Modifier.fillMaxWidth(), onBack = onBack, isWideScreen = false, onBukaCariSumber = { showCariSumber = true }, onBukaCariHasil = { showCariHasil = true }
                            )
                            // Inside a verticalScroll column the height is unbounded, so this
                            // panel needs a fixed height instead of weight or fillMaxHeight.
                            PecahHasilPanel(
                                state, viewModel.totalNilaiSumber, viewModel.totalNilaiHasil, onDeleteHasil = viewModel::confirmDeleteHasil, onQtyHasilRowChange = viewModel::onQtyHasilRowChange, onFocusHasil = { runCatching { focusHasil.requestFocus() } }, modifier = Modifier.fillMaxWidth().height(360.dp)
                            )
                        }
                    }
                }
            }
        }

        if (showCariSumber) {
            // The modal closes before the ViewModel handles the chosen item, so any focus change
            // that follows is not blocked by the open modal.
            FindBarangModal(visible = true, lokasi = state.lokasi, onDismiss = { showCariSumber = false }, onBarangSelected = { v_b -> showCariSumber = false; viewModel.onBarangSumberPilih(v_b) }, bukanPilihHargaKhusus = true)
        }

        if (showCariHasil) {
            FindBarangModal(visible = true, lokasi = state.lokasi, onDismiss = { showCariHasil = false }, onBarangSelected = { v_b -> showCariHasil = false; viewModel.onBarangHasilPilih(v_b) }, bukanPilihHargaKhusus = true)
        }

        SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = CommonUiDimens.spacingMd), snackbar = { data -> PecahStockSnackbar(state, data) })

        if (state.showConfirmDeleteHasil) {
            CustomDialog(
                title = "Hapus Barang Hasil", message = "Yakin ingin menghapus barang hasil ini?", onConfirm = { viewModel.executeDeleteHasil() }, onSecondaryAction = { }, onDismiss = { viewModel.cancelDeleteHasil() }, confirmText = "HAPUS", dismissText = "Batal", type = DialogType.QUESTION
            )
        }

        if (state.showConfirmDeleteHistory) {
            // If there is no target, the message shows an empty transaction number.
            val noTrx = state.deleteHistoryTarget?.noTrx ?: ""
            CustomDialog(
                title = "Hapus Transaksi", message = "Yakin ingin menghapus transaksi $noTrx?", onConfirm = { viewModel.executeDeleteHistory() }, onSecondaryAction = { }, onDismiss = { viewModel.cancelDeleteHistory() }, confirmText = "HAPUS", dismissText = "Batal", type = DialogType.QUESTION
            )
        }

        if (state.showSuccessModal) {
            // The dismiss callback is empty, so only the two buttons act on this dialog. PECAH
            // LAGI starts a new transaction, and TUTUP leaves the screen.
            CustomDialog(
                title = "Pecah Stok Berhasil", message = "No. Trx: ${state.noTrx}\n${state.sumberBarang?.nama ?: ""} dipecah menjadi ${state.hasilList.size} barang hasil.", onConfirm = { viewModel.newTransaction() }, onSecondaryAction = onBack, onDismiss = { }, confirmText = "PECAH LAGI", secondaryText = "TUTUP"
            )
        }
    }
}
