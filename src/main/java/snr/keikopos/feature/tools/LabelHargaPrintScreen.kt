/*
 * Shows a price-label print queue and prints it. On entry, the queue of unprinted entries is
 * loaded from LabelQueueRepository into a snapshot list. New entries come from a barcode scan or a
 * product search; each is written through the repository and then the whole list is reloaded.
 * "Print all" runs in either ESC/POS text mode or barcode image mode, chosen by a saved
 * print-method setting. Paper width, method and layout are read from AppSettingService once, then
 * written back by callbacks that also update local state. Both previews are built from the first
 * queue entry only.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import kotlinx.coroutines.launch
import snr.keikopos.data.AppSettingService
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.LabelQueueEntity
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.hardware.BarcodeLabelGenerator
import snr.keikopos.hardware.BarcodeLabelPrinter
import snr.keikopos.hardware.GondolaLabelEditor
import snr.keikopos.hardware.PriceLabelItem
import snr.keikopos.hardware.PriceLabelLayoutSettings
import snr.keikopos.hardware.PriceLabelPrinter
import snr.keikopos.hardware.decodeToImageBitmap
import snr.keikopos.shared.repository.LabelQueueRepository
import snr.keikopos.util.BackHandler

/**
 * Voyager screen whose Content passes a null onBack, so back navigation always falls through to
 * the navigator's pop.
 */
class LabelHargaPrintScreen : Screen {
    @Composable
    override fun Content() {
        CommonGradientBackground { ContentBody(onBack = null) }
    }

    /**
     * [onBack] dipakai bila tidak null; jika null, kembali lewat navigator.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun ContentBody(onBack: (() -> Unit)?) {
        val navigator = LocalNavigator.current
        // Keyed on onBack and navigator so a changed callback is picked up; when both are null the
        // lambda does nothing.
        val goBack: () -> Unit = remember(onBack, navigator) {
            { if (onBack != null) onBack() else navigator?.pop() }
        }
        val scope = rememberCoroutineScope()
        val snackbar = remember { SnackbarHostState() }
        // Read by the SnackbarHost content, so every caller sets it before showSnackbar to style
        // that message.
        val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
        // One settings instance per screen composition; every settings read and write on this
        // screen goes through it.
        val appSetting = remember { AppSettingService() }
        val repo = remember { RepositoryHelper.labelQueueRepository }

        // Mirrors the repository's unprinted entries and is replaced wholesale by muatUlang after
        // every add.
        val antrian = remember { mutableStateListOf<LabelQueueEntity>() }
        var sedangCetak by remember { mutableStateOf(false) }
        // These three values are read from settings only at first composition; later changes go
        // through pilihKertas, pilihMetode and simpanLayout, which update settings and state
        // together.
        var lebarKertas by remember { mutableStateOf(appSetting.getPriceLabelPaperMm()) }
        var metode by remember { mutableStateOf(appSetting.getPriceLabelPrintMethod()) }
        var layout by remember { mutableStateOf(appSetting.getPriceLabelLayout()) }
        var showKustomisasi by remember { mutableStateOf(false) }
        var showAtur by remember { mutableStateOf(false) }
        // A remember key for pratinjauGambar, so bumping it rebuilds the image even when the queue
        // data is unchanged.
        var versiPratinjau by remember { mutableStateOf(0) } // naik tiap kali tata letak gambar disimpan
        // Any stored method other than exactly "BARCODE" is treated as ESC/POS, so an unknown
        // value falls back to text mode.
        val isEscPos = metode != "BARCODE"
        var showCari by remember { mutableStateOf(false) }
        var showScanner by remember { mutableStateOf(false) }
        var showPratinjau by remember { mutableStateOf(true) }
        // A single sheet state shared by the search, customisation and layout sheets.
        val idSheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        val wideScreen = CommonUiDimens.isWideScreen()

        // Keyed on Unit, so the initial load runs once when the screen enters composition, not on
        // recomposition.
        LaunchedEffect(Unit) { muatUlang(repo, antrian) }

        BackHandler { goBack() }

        // Counts labels, not entries: entries with qty 3 and 2 give 5; an empty queue gives 0,
        // which switches the subtitle and hides the printer row.
        val totalLabel = antrian.sumOf { it.qty }

        // Pratinjau teks hanya untuk mode ESC/POS.
        val pratinjau = remember(
            antrian.size, antrian.firstOrNull()?.rowVersion, antrian.firstOrNull()?.qty,
            lebarKertas, layout, isEscPos,
        ) {
            // lebarKertas and layout are not passed to the printer; they serve only as remember
            // keys, so a width or layout change rebuilds the text. Edits to entries other than the
            // first do not rebuild it. Only the first string returned by pratinjau is kept.
            if (!isEscPos) null
            else antrian.firstOrNull()?.let {
                PriceLabelPrinter(appSetting).pratinjau(
                    listOf(PriceLabelItem(it.namaBarang, it.harga, it.kodeBarang, it.qty))
                ).firstOrNull()
            }
        }
        // Pratinjau gambar hanya untuk mode barcode.
        val pratinjauGambar = remember(
            antrian.firstOrNull()?.rowVersion, antrian.firstOrNull()?.kodeBarang, antrian.firstOrNull()?.harga,
            isEscPos, versiPratinjau,
        ) {
            // Unlike the text preview, the keys omit list size and paper width; only the first
            // entry's row version, code or price, a mode switch, or versiPratinjau rebuild the
            // image.
            if (isEscPos) null
            else antrian.firstOrNull()?.let {
                val spec = BarcodeLabelPrinter(appSetting).priceLabelImageSpec
                // A price of zero or less gives empty price text; a positive price gives "Rp"
                // followed by the thousand-separated amount.
                val hargaTeks = if (it.harga > 0.0) "Rp" + formatThousandSeparator(it.harga) else ""
                // Renders PNG bytes and decodes them to an ImageBitmap inside composition, each
                // time the remember keys change.
                BarcodeLabelGenerator.renderPreviewPng(it.namaBarang, it.kodeBarang, hargaTeks, appSetting.getStoreName(), spec).decodeToImageBitmap()
            }
        }

        // Rebuilt when isEscPos changes, so printing uses the current mode. Printing state and
        // toast level are written back through the two callbacks, which flip sedangCetak and set
        // the snackbar style.
        val cetakSemua: () -> Unit = remember(scope, isEscPos, appSetting) {
            {
                scope.launch {
                    cetakSemuaAntrian(isEscPos, antrian, appSetting, snackbar,
                        { sedangCetak = it }, { toastLevel.value = it })
                }
            }
        }

        // The setting is stored before the state changes, so the recomposition triggered by the
        // state sees the stored width.
        val pilihKertas: (Int) -> Unit = remember(appSetting) {
            { mm: Int -> appSetting.setPriceLabelPaperMm(mm); lebarKertas = mm }
        }
        val pilihMetode: (String) -> Unit = remember(appSetting) {
            { value: String -> appSetting.setPriceLabelPrintMethod(value); metode = value }
        }
        val simpanLayout: (PriceLabelLayoutSettings) -> Unit = remember(appSetting) {
            { value: PriceLabelLayoutSettings -> appSetting.setPriceLabelLayout(value); layout = value }
        }
        // The repository is cleared first; if kosongkan throws, the coroutine ends before the
        // on-screen list is cleared.
        val kosongkanAntrian: () -> Unit = remember(scope, repo) {
            {
                scope.launch {
                    repo.kosongkan()
                    antrian.clear()
                    toastLevel.value = ToastLevel.Info
                    snackbar.showSnackbar("Antrian dikosongkan")
                }
            }
        }

        // A Box, so the SnackbarHost can overlay the bottom of the column.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            Column(Modifier.fillMaxSize()) {
                CommonTopAppBar(
                    title = "Cetak Label Harga",
                    subtitle = if (totalLabel == 0) "Antrian kosong — tambahkan barang untuk dicetak" else "$totalLabel label menunggu dicetak",
                    onBack = goBack,
                )

                // Baris aksi utama — tata letak mengikuti lebar layar.
                if (wideScreen) {
                    AksiBarisLebar(
                        sedangCetak, antrian.isNotEmpty(),
                        onTambah = { showCari = true },
                        onScan = { showScanner = true },
                        onCetakSemua = cetakSemua,
                        onMuatUlang = { scope.launch { muatUlang(repo, antrian) } },
                    )
                } else {
                    AksiDuaBarisSempit(
                        sedangCetak, antrian.isNotEmpty(),
                        onTambah = { showCari = true },
                        onScan = { showScanner = true },
                        onCetakSemua = cetakSemua,
                        onMuatUlang = { scope.launch { muatUlang(repo, antrian) } },
                    )
                }

                // Pilihan metode cetak
                PilihMetodeCetak(metode, pilihMetode)

                if (isEscPos) {
                    // Each toggle saves a copy of the current layout with one flag changed,
                    // persisting it immediately.
                    OpsiCetakLabel(
                        showStore = layout.showStore,
                        showCode = layout.showCode,
                        onStoreChange = { simpanLayout(layout.copy(showStore = it)) },
                        onCodeChange = { simpanLayout(layout.copy(showCode = it)) },
                        onKustomisasi = { showKustomisasi = true },
                    )
                } else {
                    // In barcode mode, layout is edited in the GondolaLabelEditor sheet instead of
                    // the text toggles.
                    CustomOutlinedButton(
                        text = "Atur Ukuran & Layout Label…",
                        onClick = { showAtur = true },
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 2.dp),
                        icon = Icons.Default.Tune,
                        compact = true,
                    )
                }

                if (totalLabel > 0) {
                    // Info printer dan pilihan kertas.
                    val printerType = if (isEscPos) PriceLabelPrinter(appSetting).printerLabelHarga() else (appSetting.getBarcodePrinterType() ?: "")
                    if (wideScreen) {
                        // Paper width is read from settings, not from lebarKertas; pilihKertas
                        // updates both, so they match.
                        InfoPrinterBarisLebar(printerType, isEscPos, appSetting.getPriceLabelPaperMm(), pilihKertas, kosongkanAntrian)
                    } else {
                        InfoPrinterBertumpukSempit(printerType, isEscPos, appSetting.getPriceLabelPaperMm(), pilihKertas, kosongkanAntrian)
                    }
                }

                HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))

                if (wideScreen) {
                    // Layar lebar: daftar antrean di kiri, pratinjau label di kanan.
                    Row(Modifier.weight(1f).fillMaxWidth()) {
                        LazyColumn(Modifier.weight(1f).fillMaxSize().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            if (antrian.isEmpty()) {
                                item { AntrianKosong() }
                            }
                            // Rows are keyed by entity id, which must be unique in the list;
                            // ItemAntrian gets the repository and list so it can change entries
                            // itself.
                            items(antrian, key = { it.id }) { entri ->
                                ItemAntrian(entri, scope, repo, antrian)
                            }
                        }
                        // Each preview is null outside its own mode, so at most one is present;
                        // the image is checked first.
                        if (pratinjau != null || pratinjauGambar != null) {
                            Column(Modifier.padding(12.dp).size(width = 260.dp, height = 220.dp)) {
                                Text("Pratinjau", style = MaterialTheme.typography.labelLarge)
                                if (pratinjauGambar != null) {
                                    Image(pratinjauGambar, contentDescription = "Pratinjau label barcode", modifier = Modifier.fillMaxWidth().weight(1f).padding(top = 6.dp), contentScale = ContentScale.Fit)
                                } else {
                                    Text(pratinjau ?: "", modifier = Modifier.padding(top = 6.dp), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                } else {
                    Column(Modifier.weight(1f).fillMaxWidth()) {
                        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            if (antrian.isEmpty()) {
                                item { AntrianKosong() }
                            }
                            items(antrian, key = { it.id }) { entri ->
                                ItemAntrian(entri, scope, repo, antrian)
                            }
                        }
                        // Pratinjau di bawah daftar antrean, bisa disembunyikan.
                        if (pratinjau != null || pratinjauGambar != null) {
                            Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
                                // The narrow layout lets the preview be hidden to give the list
                                // more room; it starts visible.
                                CustomOutlinedButton(
                                    text = if (showPratinjau) "Sembunyikan Pratinjau" else "Pratinjau",
                                    onClick = { showPratinjau = !showPratinjau },
                                    modifier = Modifier.fillMaxWidth(),
                                    icon = Icons.Default.Print,
                                    compact = true,
                                )
                                if (showPratinjau) {
                                    Text("Pratinjau", modifier = Modifier.padding(top = 6.dp), style = MaterialTheme.typography.labelLarge)
                                    if (pratinjauGambar != null) {
                                        Image(pratinjauGambar, contentDescription = "Pratinjau label barcode", modifier = Modifier.fillMaxWidth().padding(top = 4.dp).heightIn(max = TINGGI_PRATINJAU_SEMPIT_MAKS), contentScale = ContentScale.Fit)
                                    } else {
                                        Text(
                                            pratinjau ?: "",
                                            modifier = Modifier.padding(top = 4.dp).heightIn(max = TINGGI_PRATINJAU_SEMPIT_MAKS),
                                            fontSize = HURUF_PRATINJAU_SEMPIT,
                                            fontFamily = FontFamily.Monospace,
                                            lineHeight = BARIS_PRATINJAU_SEMPIT,
                                            style = MaterialTheme.typography.bodySmall,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter).padding(16.dp)) { data ->
                CustomToastSnackbar(data, toastLevel.value)
            }
        }

        // Scanner — tambah ke antrean saat kode terbaca.
        if (showScanner) {
            // A scan adds one label with null name and price, so the code becomes the name and the
            // price 0.0. The list is then reloaded before the success toast.
            ScannerDialog(onDismiss = { showScanner = false }) { nilai ->
                scope.launch {
                    tambahKeAntrian(repo, nilai, null, null)
                    muatUlang(repo, antrian)
                    toastLevel.value = ToastLevel.Success
                    snackbar.showSnackbar("'$nilai' ditambahkan ke antrian")
                }
            }
        }

        // Sheet pilih barang.
        if (showCari) {
            CommonResponsiveSheet(
                isVisible = true,
                onDismiss = { showCari = false },
                idSheet = idSheet,
                responsive = wideScreen,
                widthFraction = if (wideScreen) 0.6f else 1.0f,
            ) {
                CariBarang(
                    onDismiss = { showCari = false },
                    onPilih = { p ->
                        scope.launch {
                            // A single pick passes the product's name and price. The sheet closes
                            // right away, before the coroutine finishes.
                            tambahKeAntrian(repo, p.kode, p.nama, p.harga)
                            muatUlang(repo, antrian)
                        }
                        showCari = false
                    },
                    multiPilih = true,
                    onPilihBanyak = { hasil ->
                        scope.launch {
                            // Only the keys of the multi-select result are used. Each is added in
                            // turn, and the list is reloaded once after all of them.
                            hasil.keys.forEach { p -> tambahKeAntrian(repo, p.kode, p.nama, p.harga) }
                            muatUlang(repo, antrian)
                        }
                        showCari = false
                    },
                    labelAksi = "TAMBAH KE ANTRIAN",
                )
            }
        }

        // Panel kustomisasi label (mode ESC/POS).
        if (showKustomisasi) {
            CommonResponsiveSheet(
                isVisible = true,
                onDismiss = { showKustomisasi = false },
                idSheet = idSheet,
                responsive = wideScreen,
                widthFraction = if (wideScreen) 0.6f else 1.0f,
            ) {
                // Receives the current text preview, so the sheet shows the same first-entry
                // rendering.
                KustomisasiLabelBody(layout, simpanLayout, pratinjau)
            }
        }

        // Editor tata letak label grafis (mode barcode).
        if (showAtur) {
            CommonResponsiveSheet(
                isVisible = true,
                onDismiss = { showAtur = false },
                idSheet = idSheet,
                responsive = wideScreen,
                widthFraction = if (wideScreen) 0.6f else 1.0f,
            ) {
                val storeName = appSetting.getStoreName()
                // With an empty queue, sample name, code and "Rp0" are shown. A first entry priced
                // 0 gives empty price text instead of "Rp0".
                val namaBarang = antrian.firstOrNull()?.namaBarang ?: "Nama Barang"
                val kodeBarang = antrian.firstOrNull()?.kodeBarang ?: "1234567890"
                val hargaTeks = antrian.firstOrNull()?.let {
                    if (it.harga > 0.0) "Rp" + formatThousandSeparator(it.harga) else ""
                } ?: "Rp0"
                // The save callback bumps versiPratinjau, which refreshes the image preview on the
                // main screen.
                GondolaLabelEditor(storeName, namaBarang, kodeBarang, hargaTeks, { versiPratinjau++ }, appSetting)
            }
        }
    }

    /** Tambah barang ke antrean; jika sudah ada dengan kode sama → tambah qty. */
    private suspend fun tambahKeAntrian(repo: LabelQueueRepository, kode: String, nama: String?, harga: Double?) {
        // Adds qty 1 as type "PRICE"; a null name falls back to the code and a null price to 0.0.
        // Merging duplicates by code is left to the repository.
        repo.tambahAtauTambahQty(kode, nama ?: kode, harga ?: 0.0, 1, "PRICE")
    }
}

/**
 * Reloads the unprinted entries into the given list.
 */
private suspend fun muatUlang(
    repo: snr.keikopos.shared.repository.LabelQueueRepository,
    antrian: androidx.compose.runtime.snapshots.SnapshotStateList<LabelQueueEntity>,
) {
    // The fetch finishes before the list is cleared, so the list is not shown empty while the
    // repository call is still running.
    val isi = repo.ambilBelumCetak()
    antrian.clear()
    antrian.addAll(isi)
}
