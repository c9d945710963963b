/*
 * Shows the local queue of transactions that have not reached the server yet, and lets a permitted
 * user push the queue or resend missing transactions. TransaksiPendingScreen gathers the state:
 * the repository's unsynced flow, BackgroundSyncManager's syncing and last-result flows, and the
 * session permission. It hands these to TransaksiPendingKonten as plain values and callbacks.
 * TransaksiPendingKonten keeps only the search text and the category choice, filters the list
 * through saringPending and summarises it with ringkasKategori, teksRingkasPending and
 * saranPending. Each button click goes through lapor, which sets the shared toast level and then
 * queues a snackbar that the host draws with that level.
 */
package snr.keikopos.feature.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatNumber
import snr.keikopos.models.STAND_ALONETransaction
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.successSoft

/**
 * ===============================================================
 * 📦 TRANSAKSI PENDING SCREEN
 * ---------------------------------------------------------------
 * Daftar transaksi yang BELUM terkirim ke server, dengan tombol
 * kirim yang dikontrol hak akses.
 */
@Composable
fun TransaksiPendingScreen(onBack: () -> Unit) {
    // Remembered with no keys, so the repository lookup runs once while the screen stays in
    // composition; the result may be null, which the flow below handles.
    val syncRepository = remember { RepositoryHelper.syncRepositoryAda() }
    // collectAsState turns the manager's flows into Compose state, so the spinner and button
    // enablement recompose whenever syncing starts or stops.
    val isSyncing by BackgroundSyncManager.isSyncing().collectAsState()
    val lastResult by BackgroundSyncManager.lastSyncResult.collectAsState()
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Shared between lapor and the SnackbarHost content lambda: it holds the level of the most
    // recent message, and the snackbar reads it when it renders.
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }

    // Keyed on syncRepository so the same flow instance survives recomposition; without remember,
    // collectAsState would see a new flow each time and resubscribe. A null repository falls back
    // to emptyFlow, so the list stays at its initial empty value and the card shows the clean
    // state.
    val unsyncedFlow = remember(syncRepository) {
        syncRepository?.allUnsyncedTransactionsFlow
            ?: emptyFlow()
    }
    // Until the first emission the list is empty, so the screen briefly shows the clean state and
    // the no-data message.
    val unsynced by unsyncedFlow.collectAsState(initial = emptyList())
    val currentHakAkses = SessionManager.getInstance().currentHakAkses
    // Both a missing session permission object and a false hasPermission result give false, which
    // disables both send buttons.
    val bolehKirim = currentHakAkses?.hasPermission("SyncData") ?: false

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            CommonTopAppBar(
                title = "Transaksi Belum Terkirim",
                subtitle = "Antrean yang belum sampai ke server",
                onBackClick = onBack,
            )
            // syncTerakhirBerhasil is true when lastResult is null or success is true; only an
            // explicit false switches the message to the error colour. For example, null gives
            // null != false, which is true.
            TransaksiPendingKonten(
                items = unsynced,
                isSyncing = isSyncing,
                pesanSyncTerakhir = lastResult?.message,
                syncTerakhirBerhasil = lastResult?.success != false,
                bolehKirim = bolehKirim,
                onKirimSekarang = {
                    lapor(scope, { toastLevel = it }, snackbarHostState, "Mengirim antrean ke server…", ToastLevel.Info)
                    BackgroundSyncManager.forcePushTransactions()
                },
                onKirimUlang = {
                    lapor(scope, { toastLevel = it }, snackbarHostState, "Memeriksa transaksi yang belum sampai server…", ToastLevel.Info)
                    BackgroundSyncManager.forceResendMissingTransactions()
                },
                modifier = Modifier.weight(1f),
            )
        }

        // Declared after the Column inside the Box, so it draws on top of the content, pinned to
        // the bottom centre.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(CommonUiDimens.spacingMd)
        ) { data -> CustomToastSnackbar(data, toastLevel) }
    }
}

/**
 * Isi layar — menerima data & aksi dari pemanggil tanpa
 * menyentuh repository/singleton sync.
 */
@Composable
fun TransaksiPendingKonten(
    items: List<STAND_ALONETransaction>,
    isSyncing: Boolean,
    pesanSyncTerakhir: String?,
    syncTerakhirBerhasil: Boolean,
    bolehKirim: Boolean,
    onKirimSekarang: () -> Unit,
    onKirimUlang: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val lebar = CommonUiDimens.isWideScreen()
    // rememberSaveable keeps the search text and category code across configuration changes, which
    // plain remember would lose.
    var cari by rememberSaveable { mutableStateOf("") }
    // Holds an enum name or the sentinel "SEMUA"; the dropdown offers both as item values.
    var kategoriKode by rememberSaveable { mutableStateOf("SEMUA") }
    val fokusCari = remember { FocusRequester() }

    // Reaktif terhadap data: kalau seluruh antrean sudah terkirim → items jadi
    // kosong → "bersih" muncul sendiri. Kategori diturunkan dari `type`.
    val kategoriAktif = KategoriPending.values().firstOrNull { it.name == kategoriKode }
    val tersaring = saringPending(items, cari, kategoriAktif)
    // Counted over the full items list, not tersaring, so the per-category summary does not change
    // when the user searches or filters.
    val ringkas = ringkasKategori(items)

    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = CommonUiDimens.spacingLg, vertical = CommonUiDimens.spacingSm),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
    ) {
        // Uses 70% width on wide screens; the same fraction on the rows and list below keeps all
        // the blocks aligned.
        CommonSurfaceCard(
            modifier = Modifier.fillMaxWidth(if (lebar) 0.7f else 1f),
        ) {
            Column(modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingMd)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Icon, tint and title depend on the whole queue being empty, not on the
                    // filtered list, so a search with no hits still reads "Menunggu dikirim".
                    Icon(
                        imageVector = if (items.isEmpty()) Icons.Default.Sync else Icons.Default.CloudOff,
                        contentDescription = null,
                        tint = if (items.isEmpty()) successSoft else orangeMaterial
                    )
                    Spacer(Modifier.width(CommonUiDimens.spacingSm))
                    Text(
                        if (items.isEmpty()) "Antrean bersih" else "Menunggu dikirim",
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Spacer(Modifier.weight(1f))
                    if (isSyncing) {
                        CircularProgressIndicator(modifier = Modifier.height(16.dp).width(16.dp))
                        Spacer(Modifier.width(CommonUiDimens.spacingXs))
                        Text("Mengirim…", style = MaterialTheme.typography.bodySmall)
                    }
                }
                Spacer(Modifier.height(CommonUiDimens.spacingXs))
                Text(
                    teksRingkasPending(items),
                    style = MaterialTheme.typography.bodyMedium
                )

                // Each entry destructures into a category and its count; two entries render as
                // "labelA nA   labelB nB", joined by three spaces.
                if (ringkas.isNotEmpty()) {
                    Spacer(Modifier.height(CommonUiDimens.spacingXs))
                    Text(
                        ringkas.joinToString("   ") { (k, n) -> "${k.label} ${formatNumber(n.toDouble())}" },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // A null or blank message hides the whole last-result section, divider included.
                pesanSyncTerakhir?.takeIf { it.isNotBlank() }?.let { pesan ->
                    Spacer(Modifier.height(CommonUiDimens.spacingSm))
                    HorizontalDivider()
                    Spacer(Modifier.height(CommonUiDimens.spacingXs))
                    Text(
                        "Hasil sync terakhir",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Text(
                        pesan,
                        color = if (syncTerakhirBerhasil) MaterialTheme.colorScheme.onSurface else errorSoft,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // Advice text appears only while something is queued.
                if (items.isNotEmpty()) {
                    Spacer(Modifier.height(CommonUiDimens.spacingXs))
                    Text(
                        saranPending(items),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }

                // Tells the user why the buttons are disabled when the permission check failed.
                if (!bolehKirim) {
                    Spacer(Modifier.height(CommonUiDimens.spacingXs))
                    Text(
                        "Tanpa hak akses Sync Data, tombol kirim dinonaktifkan — hubungi admin.",
                        color = orangeMaterial,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(if (lebar) 0.7f else 1f),
            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Filtering reruns on every keystroke because cari is read during composition; the
            // Done action therefore has nothing extra to do and is left empty.
            CustomInput(
                value = cari,
                onValueChange = { cari = it },
                label = "Cari nomor / jenis transaksi",
                modifier = Modifier.weight(1.4f).focusRequester(fokusCari),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {}),
            )
            // menuItems and itemValues are parallel lists: "Semua kategori" pairs with "SEMUA",
            // and each enum label pairs with its name. kategoriKode stores whatever onValueChange
            // reports, and that value is matched against enum names above.
            CustomExposedDropdown(
                selectedValue = kategoriKode,
                label = "Kategori",
                menuItems = listOf("Semua kategori") + KategoriPending.values().map { it.label },
                onValueChange = { kategoriKode = it },
                modifier = Modifier.weight(1f),
                helperText = "Saring antrean per kelompok transaksi",
                itemValues = listOf("SEMUA") + KategoriPending.values().map { it.name },
            )
        }

        // "Kirim Sekarang" needs the permission, no sync running and a non-empty queue. "Kirim
        // Ulang yang Hilang" stays enabled on an empty queue, because it checks for transactions
        // missing on the server rather than uploading local rows.
        Row(
            modifier = Modifier.fillMaxWidth(if (lebar) 0.7f else 1f),
            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
        ) {
            // Aksi utama: kirim sekarang (filled), aksi sekunder: kirim ulang yang hilang
            CustomButton(
                text = "Kirim Sekarang",
                onClick = onKirimSekarang,
                modifier = Modifier.weight(1f),
                leadingIcon = Icons.Default.Sync,
                isLoading = isSyncing,
                enabled = bolehKirim && !isSyncing && items.isNotEmpty(),
                helperText = "Unggah semua baris antrean yang masih menunggu",
            )
            CustomOutlinedButton(
                text = "Kirim Ulang yang Hilang",
                onClick = onKirimUlang,
                modifier = Modifier.weight(1f),
                enabled = bolehKirim && !isSyncing,
            )
        }

        // adaSaringan separates the two empty cases. With 5 queued rows and a search that matches
        // none, it is true and shows the no-match text; with 0 rows it is false and shows the
        // all-sent text.
        if (tersaring.isEmpty()) {
            EmptyPending(adaSaringan = items.isNotEmpty())
        } else {
            // weight(1f) gives the list the remaining height of the column, so it scrolls instead
            // of pushing content off-screen.
            LazyColumn(
                modifier = Modifier.fillMaxWidth(if (lebar) 0.7f else 1f).weight(1f),
                contentPadding = PaddingValues(bottom = CommonUiDimens.spacingLg),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
            ) {
                items(tersaring) { tx -> BarisPending(tx, lebar) }
            }
        }
    }
}

/**
 * Placeholder card shown instead of the list; the flag chooses between "nothing matches the
 * filter" and "nothing is pending".
 */
@Composable
private fun EmptyPending(adaSaringan: Boolean) {
    CommonSurfaceCard(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingMd),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Default.Sync, contentDescription = null, tint = successSoft)
            Spacer(Modifier.width(CommonUiDimens.spacingSm))
            Text(
                if (adaSaringan) "Tidak ada baris yang cocok dengan pencarian/kategori ini."
                else "Semua transaksi sudah terkirim ke server. Tidak ada yang menggantung.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * One queued transaction: its type, a date or reference line, the category label on wide screens
 * only, and a fixed "Menunggu" status, since every row here is unsent.
 */
@Composable
private fun BarisPending(tx: STAND_ALONETransaction, lebar: Boolean) {
    val kategori = kategoriPending(tx.type)
    CommonSurfaceCard(
        modifier = Modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingSm),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    tx.type,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    // Label "Tanggal" bila transaksi punya waktu, selain itu "Referensi".
                    if (waktuPending(tx) != null) "Tanggal ${referensiPending(tx)}" else "Referensi ${referensiPending(tx)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // The fixed 110dp width keeps category labels in a column across rows, however long
            // the text is.
            if (lebar) {
                Text(
                    kategori.label,
                    modifier = Modifier.width(110.dp),
                    color = neonAqua,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            Text(
                "Menunggu",
                fontWeight = FontWeight.Bold,
                color = orangeMaterial,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Sets the toast level before launching, so the snackbar renders with that level. Because the
 * level is one shared value, a snackbar already on screen also switches to the newest level.
 */
private fun lapor(
    scope: CoroutineScope,
    setToast: (ToastLevel) -> Unit,
    snackbarHostState: SnackbarHostState,
    pesan: String,
    level: ToastLevel,
) {
    setToast(level)
    // showSnackbar suspends until the message is dismissed, and later calls wait their turn. The
    // scope comes from rememberCoroutineScope, so pending messages are cancelled when the screen
    // leaves composition.
    scope.launch { snackbarHostState.showSnackbar(pesan) }
}
