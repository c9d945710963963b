package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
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
import snr.keikopos.LocalSessionManager
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.JualOrderHeadEntity
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.DialogType
import snr.keikopos.global.LaunchedEffectIsyarat
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.formatCurrency
import snr.keikopos.services.ReportViewer
import snr.keikopos.theme.garisLembut
import snr.keikopos.util.urutkanRiwayat

@Composable
fun SalesOrderListView(
    mode: SalesOrderListMode,
    onPickOrder: (JualOrderHeadEntity) -> Unit,
    modifier: Modifier = Modifier,
    onFakturOrder: ((JualOrderHeadEntity) -> Unit)? = null,
    onNewOrder: (() -> Unit)? = null,
    currentOrderNo: String = "",
    onlyOpenInitially: Boolean = false,
    emptyMessage: String? = null,
    onResultCountChange: ((Int) -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(CommonUiDimens.spacingMd),
) {
    // PICK_OPEN turns the list into a selector of OPEN orders only. The status filter and
    // empty-state text depend on this flag.
    val pickOnly = mode == SalesOrderListMode.PICK_OPEN
    val isWide = CommonUiDimens.isWideScreen()
    val sessionManager = LocalSessionManager.current
    val repository = remember { RepositoryHelper.getJualOrderRepository() }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    var orders by remember { mutableStateOf<List<snr.keikopos.db.entities.JualOrderHeadEntity>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var search by remember { mutableStateOf("") }
    // The default status "OPEN" is also checked as a literal in the query, so renaming it changes
    // what onlyOpen receives.
    var statusFilter by remember { mutableStateOf("OPEN") }
    // Filter rentang tanggal, default hari ini; tanggal kosong berarti tanpa batas.
    val hariIni = remember { soHariIni() }
    var fromDate by remember { mutableStateOf(hariIni) }
    var toDate by remember { mutableStateOf(hariIni) }
    // Bumping this counter is the single refresh path. The refresh signal, the delete callback and
    // the card content all end in a reload through it.
    var reloadKey by remember { mutableStateOf(0) }
    val printHtml = remember { mutableStateOf<String?>(null) }
    val deleteTarget = remember { mutableStateOf<JualOrderHeadEntity?>(null) }

    val urut = remember { mutableStateOf("tanggal") }
    val urutNaik = remember { mutableStateOf(true) }
    // Urutan tampilan mengikuti pilihan urut; pembanding SO memakai terminal aktif.
    val listTampil = urutkanRiwayat(
        orders, urut.value, urutNaik.value,
        pembandingSo(SessionManager.getInstance().getTerminalId()),
    )

    // Sinyal refresh: `reloadKey++` memicu pemuatan ulang daftar.
    LaunchedEffectIsyarat { reloadKey++ }

    // Muat ulang daftar setiap kali pencarian, filter, atau reloadKey berubah.
    LaunchedEffect(search, statusFilter, fromDate, toDate, reloadKey) {
        // The loading flag hides the list while a reload runs. It is reset after both the success
        // and the failure path, so the screen never stays on "Memuat…".
        isLoading = true
        try {
            // Blank dates are widened to fixed far bounds so the query always gets a concrete
            // range. The end date goes through batasAkhirTanggalSo, so the upper bound is not
            // passed as the raw day string.
            orders = repository.getFiltered(
                searchQuery = search.trim(),
                tanggalFrom = fromDate.ifBlank { "2000-01-01" },
                tanggalTo = batasAkhirTanggalSo(toDate.ifBlank { "2999-12-31" }),
                status = if (pickOnly) "OPEN" else statusFilter.takeIf { it != "Semua" },
                onlyOpen = pickOnly || statusFilter == "OPEN",
            )
        } catch (e: Exception) {
            println("[SalesOrder] Gagal memuat daftar SO: ${e.message}")
            snackbarHostState.showSnackbar("Gagal memuat daftar Sales Order: ${e.message}")
            orders = emptyList()
        }
        isLoading = false
        // The count is reported after every reload, including an empty or failed one. It reflects
        // orders, not the sorted listTampil.
        onResultCountChange?.invoke(orders.size)
    }

    // A caller-supplied emptyMessage always wins. Otherwise a search text takes precedence over
    // pick mode when choosing the hint.
    val isEmptyMessage = emptyMessage ?: when {
        search.isNotBlank() -> "Tidak ada Sales Order yang cocok dengan pencarian \"${search}\"."
        pickOnly -> "Belum ada Sales Order berstatus OPEN pada filter ini. Buat SO lebih dulu lewat layar Sales Order (menu Transaksi), atau tekan SEMUA TANGGAL."
        else -> "Tidak ada Sales Order pada filter ini. Buat SO baru lewat layar Sales Order (menu Transaksi), atau tekan SEMUA TANGGAL."
    }

    // Box: kartu filter + blok status/daftar + SnackbarHost di bawah
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize().padding(contentPadding),
            verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
        ) {
        // Kartu filter: pencarian, urutan, status, rentang tanggal, dan aksi
        CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
            salesOrderCardContent(
                pickOnly = pickOnly,
                isWide = isWide,
                search = search,
                urut = urut,
                urutNaik = urutNaik,
                statusFilter = statusFilter,
                fromDate = fromDate,
                toDate = toDate,
                onNewOrder = onNewOrder,
                hariIni = hariIni,
                reloadKey = reloadKey,
            )
        }

        // Info dokumen aktif
        if (currentOrderNo.isNotBlank()) {
            // Rows whose number equals currentOrderNo hide the delete action, and this line tells
            // the user why.
            Text(
                "Dokumen aktif: $currentOrderNo — aksi Hapus disembunyikan untuk baris ini.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // Only one of loading, empty or list is shown. Each takes weight(1f), so the summary row
        // stays pinned below it.
        if (isLoading) {
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    "Memuat…",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else if (orders.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                SalesOrderEmptyState(message = isEmptyMessage)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXXs),
            ) {
                salesOrderListItems(
                    listTampil = listTampil,
                    currentOrderNo = currentOrderNo,
                    pickOnly = pickOnly,
                    onPickOrder = onPickOrder,
                    onFakturOrder = onFakturOrder,
                    scope = scope,
                    repository = repository,
                    sessionManager = sessionManager,
                    snackbarHostState = snackbarHostState,
                    deleteTarget = deleteTarget,
                )
            }
        }

        // Ringkasan jumlah dan total di bawah daftar.
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.garisLembut())
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = if (pickOnly) "${orders.size} Sales Order OPEN" else "${orders.size} Sales Order",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.weight(1f))
            // The total sums every loaded order, not only the visible rows, and uses the same list
            // as the count on the left.
            val totalKeseluruhan = orders.sumOf { it.total }
            Text(
                "Total ${formatCurrency(totalKeseluruhan)}",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
            )
        }
        }
        // The host is a direct child of the outer Box so it can align to the bottom, over the
        // column rather than inside it.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(CommonUiDimens.spacingMd),
        )
    }

    // Pratinjau cetak SO
    val html = printHtml.value
    // The preview is shown outside the Box while printHtml is non-null. Closing it clears the
    // value.
    if (html != null) {
        ReportViewer(html) { printHtml.value = null }
    }

    // Konfirmasi hapus SO
    val target = deleteTarget.value
    // The dialog stays open while deleteTarget holds an order. Dismissing clears it, and
    // confirmDeleteSo receives the same state together with a reload callback.
    if (target != null) {
        CustomDialog(
            title = "Hapus Sales Order?",
            message = "Sales Order ${target.noOrder} (${formatCurrency(target.total)}) akan dihapus. " +
                "Stok, HPP, dan jurnal tidak terpengaruh karena pesanan belum difakturkan.",
            confirmText = "Ya, Hapus",
            onConfirm = { confirmDeleteSo(scope, deleteTarget, repository, target, snackbarHostState, onDone = { reloadKey++ }) },
            dismissText = "Batal",
            onDismiss = { deleteTarget.value = null },
            type = DialogType.WARNING,
        )
    }
}
