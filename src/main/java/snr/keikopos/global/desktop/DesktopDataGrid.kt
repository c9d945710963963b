/*
 * Provides a desktop data grid with sorting, paging, resizable and reorderable columns, and rows
 * that open a detail pane. DataGridState holds everything that must survive recomposition: column
 * order, weights, visibility, sort key and direction, page, page size, expanded rows and the
 * selected row. Each composition, DesktopDataGrid reads that state, sorts the full list and, when
 * paging locally, slices out the current page. It then draws the header, rows, summary row and
 * meta bar, and writes user actions back into the state. Column layout can be saved as text with
 * encodeTataLetak and restored with applyTataLetak. Throughout the file, alias parameters resolve
 * through ?: so the first non-null one wins.
 */
package snr.keikopos.global.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.ViewColumn
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.DesktopDensity
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.global.formatNumber

/** Jenis isi kolom grid; menentukan tampilan bawaan sel. */
enum class DataGridTipe { TEKS, ANGKA, TANGGAL, BADGE }

/** Perataan isi kolom grid. */
enum class DataGridAlign { AWAL, TENGAH, AKHIR }

/** Nilai satu sel: teks tampil dan, untuk kolom angka, nilai angka untuk urut dan jumlah. */
class DataGridNilai(val teks: String, val angka: Double? = null)

/**
 * Kolom grid: [key] pengenal, [label] judul, [lebar] lebar relatif (nama lain weight, bobot,
 * fillWeight), [align] perataan (rata), [tipe], dan [tampil] terlihat di awal (terlihat,
 * awalTampil). [bisaUrut] dan [bisaSembunyi] mengizinkan urut dan sembunyi lewat judul kolom.
 */
class DataGridColumn(
    val key: String,
    val label: String,
    lebar: Float? = null,
    align: DataGridAlign? = null,
    val tipe: DataGridTipe = DataGridTipe.TEKS,
    tampil: Boolean? = null,
    val bisaUrut: Boolean = true,
    val bisaSembunyi: Boolean = true,
    weight: Float? = null,
    bobot: Float? = null,
    fillWeight: Float? = null,
    rata: DataGridAlign? = null,
    terlihat: Boolean? = null,
    awalTampil: Boolean? = null,
) {
    /**
     * The first non-null alias wins in this order, so with bobot = 3 and lebar = 2 the weight is
     * 3; with none given it is 1.
     */
    val weight: Float = weight ?: bobot ?: lebar ?: fillWeight ?: 1f
    /**
     * With neither align nor rata given, content sits at the start.
     */
    val align: DataGridAlign = align ?: rata ?: DataGridAlign.AWAL
    /**
     * A column starts visible unless the first non-null of these three flags is false.
     */
    val tampil: Boolean = tampil ?: terlihat ?: awalTampil ?: true
}

/** Pilihan jumlah baris per halaman. */
val PILIHAN_PER_HALAMAN = listOf(25, 50, 100, 250)

/** Jumlah halaman untuk [total] baris, paling sedikit 1. */
fun totalHalaman(total: Int, perHalaman: Int): Int =
    if (perHalaman <= 0) 1 else maxOf(1, (total + perHalaman - 1) / perHalaman)

/**
 * Keadaan grid: kolom beserta urutan, lebar dan keterlihatannya (tata letak yang disimpan
 * lewat [encodeTataLetak]/[applyTataLetak]), urutan baris, halaman, baris terbuka dan baris
 * terpilih. [idBaris] memberi kunci unik tiap baris; [nilaiSel] nilai sel per kunci kolom.
 * Nama lain argumen konstruktor: columns; rowKey, keyOf; nilai, nilaiOf, nilaiPada.
 */
class DataGridState<T>(
    kolom: List<DataGridColumn>? = null,
    idBaris: ((T) -> String)? = null,
    nilaiSel: ((T, String) -> DataGridNilai)? = null,
    columns: List<DataGridColumn>? = null,
    rowKey: ((T) -> String)? = null,
    keyOf: ((T) -> String)? = null,
    nilai: ((T, String) -> DataGridNilai)? = null,
    nilaiOf: ((T, String) -> DataGridNilai)? = null,
    nilaiPada: ((T, String) -> DataGridNilai)? = null,
) {
    // Columns come from kolom, else columns; with neither, the grid has no columns and every row
    // renders empty.
    val kolom: List<DataGridColumn> = kolom ?: columns ?: emptyList()
    // Row keys must be unique within the list, because they serve as LazyColumn item keys and as
    // keys for terbuka and terpilih. The fallback uses hashCode, so two equal rows get the same
    // key.
    val idBaris: (T) -> String = idBaris ?: rowKey ?: keyOf ?: { it.hashCode().toString() }
    // The fallback returns empty text with no number, so cells are blank, sorting compares empty
    // strings, and sums add 0.
    val nilaiSel: (T, String) -> DataGridNilai = nilaiSel ?: nilai ?: nilaiOf ?: nilaiPada ?: { _, _ -> DataGridNilai("") }

    // Display order of column keys, hidden ones included, starting in declaration order.
    // applyTataLetak and geser rewrite this snapshot list, which recomposes the grid.
    internal val urutan = mutableStateListOf<String>().apply { addAll(this@DataGridState.kolom.map { it.key }) }
    // Current weight per key, seeded from each column's weight and overwritten by the resize
    // handle and applyTataLetak. Readers fall back to the column's own weight when a key is
    // absent.
    internal val bobot = mutableStateMapOf<String, Float>().apply { this@DataGridState.kolom.forEach { put(it.key, it.weight) } }
    // Visibility per key; readers test != false, so a missing entry counts as visible.
    internal val terlihat = mutableStateMapOf<String, Boolean>().apply { this@DataGridState.kolom.forEach { put(it.key, it.tampil) } }
    // Key of the sort column, or null to keep the list's own order; the header only ever sets it
    // to a key, never back to null.
    internal var urutKunci by mutableStateOf<String?>(null)
    // True for ascending; a newly chosen sort column always starts ascending.
    internal var urutNaik by mutableStateOf(true)
    // Expanded state per row key, where absent means collapsed. Entries are never removed, so
    // expansion persists across pages and re-sorts.
    internal val terbuka = mutableStateMapOf<String, Boolean>()
    // Key of the selected row, used for the highlight and as the source row for Ctrl+C.
    internal var terpilih by mutableStateOf<String?>(null)

    /** Halaman aktif, mulai dari 1. */
    var halaman by mutableIntStateOf(1)
        // The page is written only by pindahKeHalaman, which clamps it to the range, and by code
        // in this module.
        internal set

    // The property's generated JVM setter would be named setBarisPerHalaman and would clash with
    // the function below, so it gets another JVM name.
    @set:JvmName("barisPerHalamanSet")
    var barisPerHalaman by mutableIntStateOf(50)
    // Sets the page size without touching the page; the grid's own page-size handler additionally
    // resets to page 1.
    fun setBarisPerHalaman(n: Int) { barisPerHalaman = n }

    /** Pindah ke halaman [h], dibatasi halaman yang ada untuk [total] baris. */
    fun pindahKeHalaman(h: Int, total: Int) { halaman = h.coerceIn(1, totalHalaman(total, barisPerHalaman)) }

    // Visible columns in display order: keys in urutan with no matching column are skipped, then
    // hidden ones are dropped. With order [b, a, c] and c hidden, the result is [b, a].
    internal fun kolomTampil(): List<DataGridColumn> =
        urutan.mapNotNull { k -> kolom.firstOrNull { it.key == k } }.filter { terlihat[it.key] != false }

    /** Tata letak kolom sebagai teks "kunci:lebar:tampil" dipisah ";" menurut urutan tampil. */
    fun encodeTataLetak(): String =
        urutan.joinToString(";") { "$it:${bobot[it] ?: 1f}:${if (terlihat[it] != false) 1 else 0}" }

    /** Memasang tata letak dari [encodeTataLetak]; kunci tak dikenal diabaikan, kolom baru di akhir. */
    fun applyTataLetak(teks: String?) {
        // Null or blank text leaves the current layout untouched.
        if (teks.isNullOrBlank()) return
        // Each ;-separated part is parsed on its own, so one bad part does not discard the rest.
        val dibaca = teks.split(";").mapNotNull { bagian ->
            val p = bagian.split(":")
            // Parts whose key is not a declared column are dropped entirely, including their
            // weight and visibility.
            val k = p.getOrNull(0)?.takeIf { key -> kolom.any { it.key == key } } ?: return@mapNotNull null
            // Only positive, parseable weights are applied; "nama:abc:1" keeps the existing
            // weight.
            p.getOrNull(1)?.toFloatOrNull()?.takeIf { it > 0f }?.let { bobot[k] = it }
            // Any value other than "0" shows the column; with no third part, visibility stays as
            // it was.
            p.getOrNull(2)?.let { terlihat[k] = it != "0" }
            // The key is returned so the part's position feeds the new order. For a repeated key,
            // the later part's weight and visibility overwrite the earlier ones, but distinct
            // keeps the earlier position.
            k
        }.distinct()
        urutan.clear()
        // Saved keys come first in saved order, then columns absent from the text in declaration
        // order. With columns nama, harga, qty and text "qty:1.0:1;x:2:1", the order becomes qty,
        // nama, harga.
        urutan.addAll(dibaca + kolom.map { it.key }.filterNot { it in dibaca })
    }

    // Swaps a column with its neighbour in urutan; arah is -1 for left and 1 for right. Hidden
    // columns count as neighbours, so moving past one changes no visible position.
    internal fun geser(k: String, arah: Int) {
        val i = urutan.indexOf(k)
        val j = i + arah
        // Unknown keys and moves past either end do nothing.
        if (i < 0 || j !in urutan.indices) return
        // Swap idiom: urutan[j] is read, then overwritten with k, and the read value lands at
        // index i.
        urutan[i] = urutan[j].also { urutan[j] = k }
    }
}

/**
 * Maps column alignment to the Box content alignment used by body and summary cells, always
 * vertically centred; the header uses a Row arrangement instead.
 */
private fun DataGridAlign.keAlignment() = when (this) {
    DataGridAlign.AWAL -> Alignment.CenterStart
    DataGridAlign.TENGAH -> Alignment.Center
    DataGridAlign.AKHIR -> Alignment.CenterEnd
}

/**
 * Grid data desktop. Judul kolom: klik untuk urut (bila [enableSort]), seret tepi kanan untuk
 * mengubah lebar, tombol kolom di ujung untuk menyembunyikan/menampilkan dan menggeser kolom.
 * Klik baris memilihnya dan membuka/menutup rinciannya ([paneDetail]) serta memanggil
 * [onExpand]. Ctrl+C menyalin teks baris terpilih bila [punyaKopiTeks]. Baris jumlah
 * menjumlahkan kolom [footerKeys]. Bila [totalHalaman] (jumlah baris di server) diberikan,
 * [daftar] dianggap satu halaman dan perpindahan halaman dilaporkan ke [onHalaman]; selain itu
 * grid membagi halaman sendiri. Sel digambar oleh [sel] (atau nama lainnya; [contoh] menerima
 * kunci kolom, bukan kolomnya), bila tidak ada
 * menurut [DataGridColumn.tipe]. Argumen lain adalah nama lain dari yang di atas.
 */
@Composable
fun <T> DesktopDataGrid(
    state: DataGridState<T>,
    daftar: List<T>? = null,
    modifier: Modifier = Modifier,
    enableSort: Boolean = true,
    footerKeys: List<String>? = null,
    judulKosong: String? = null,
    saranKosong: String? = null,
    onExpand: ((T) -> Unit)? = null,
    aksi: (@Composable (T) -> Unit)? = null,
    paneDetail: (@Composable (T) -> Unit)? = null,
    totalHalaman: Int? = null,
    onHalaman: ((Int) -> Unit)? = null,
    onBarisHal: ((Int) -> Unit)? = null,
    punyaRingkasan: Boolean? = null,
    punyaKopiTeks: Boolean = true,
    expandable: Boolean = true,
    horizontalScrollOnFlatRow: Boolean = false,
    baris: List<T>? = null,
    rows: List<T>? = null,
    kolomTotal: List<String>? = null,
    kolomJumlah: List<String>? = null,
    jumlahBaris: List<String>? = null,
    tampilJumlah: Boolean? = null,
    emptyTitle: String? = null,
    kosongJudul: String? = null,
    kosong: String? = null,
    emptySubtitle: String? = null,
    deskripsiKosong: String? = null,
    kosongSarana: String? = null,
    saran: String? = null,
    descKosong: String? = null,
    onRowClick: ((T) -> Unit)? = null,
    onKlikDua: ((T) -> Unit)? = null,
    kolomAksi: (@Composable (T) -> Unit)? = null,
    selAksi: (@Composable (T) -> Unit)? = null,
    rowTrailing: (@Composable (T) -> Unit)? = null,
    rincianAnak: (@Composable (T) -> Unit)? = null,
    rowsBelow: (@Composable (T) -> Unit)? = null,
    rincian: (@Composable (T) -> Unit)? = null,
    detail: (@Composable (T) -> Unit)? = null,
    totalServer: Int? = null,
    totalElemen: Int? = null,
    onGantiHalaman: ((Int) -> Unit)? = null,
    onPerHalaman: ((Int) -> Unit)? = null,
    onGantiUkuranHalaman: ((Int) -> Unit)? = null,
    contoh: (@Composable (T, String) -> Unit)? = null,
    slotSel: (@Composable (T, DataGridColumn) -> Unit)? = null,
    renderCell: (@Composable (T, DataGridColumn) -> Unit)? = null,
    selKustom: (@Composable (T, DataGridColumn) -> Unit)? = null,
    sel: (@Composable (T, DataGridColumn) -> Unit)? = null,
) {
    // Each alias group resolves to its first non-null value in the order written, so daftar wins
    // over baris and rows.
    val semua = daftar ?: baris ?: rows ?: emptyList()
    val kunciJumlah = footerKeys ?: kolomTotal ?: kolomJumlah ?: jumlahBaris ?: emptyList()
    // An explicit flag decides whether the summary shows; otherwise it shows whenever sum keys
    // exist. It never shows for an empty list.
    val tampilRingkasan = (punyaRingkasan ?: tampilJumlah ?: kunciJumlah.isNotEmpty()) && semua.isNotEmpty()
    val barisAksi = aksi ?: kolomAksi ?: selAksi ?: rowTrailing
    // Detail content is dropped when expandable is false, which also stops row clicks from
    // toggling terbuka.
    val barisRinci = (paneDetail ?: rincianAnak ?: rowsBelow ?: rincian ?: detail).takeIf { expandable }
    val klik = onExpand ?: onRowClick ?: onKlikDua
    // A custom renderer receives the column; contoh is adapted by passing it only the column key.
    val gambarSel: (@Composable (T, DataGridColumn) -> Unit)? = sel ?: slotSel ?: renderCell ?: selKustom
        ?: contoh?.let { c -> { r: T, k: DataGridColumn -> c(r, k.key) } }
    // A non-null total switches to server paging: the list is taken as the current page and local
    // slicing is skipped.
    val totalLuar = totalHalaman ?: totalServer ?: totalElemen
    val gantiHalaman = onHalaman ?: onGantiHalaman
    val gantiUkuran = onBarisHal ?: onPerHalaman ?: onGantiUkuranHalaman

    val kolom = state.kolomTampil()
    // Sorting runs on the whole list before paging, so in local mode the order spans every page;
    // in server mode only the received page is sorted.
    val urut = state.urutKunci?.let { k ->
        val pembanding = Comparator<T> { a, b ->
            val x = state.nilaiSel(a, k)
            val y = state.nilaiSel(b, k)
            val xa = x.angka
            val ya = y.angka
            // Numbers are compared when both cells have one; otherwise the texts are compared
            // ignoring case. With a number on one side only, texts decide, so "10" sorts before
            // "9".
            if (xa != null && ya != null) xa.compareTo(ya) else x.teks.compareTo(y.teks, ignoreCase = true)
        }
        // Descending reverses the comparator rather than the result. sortedWith is stable, so
        // equal rows keep their input order in both directions.
        semua.sortedWith(if (state.urutNaik) pembanding else pembanding.reversed())
    } ?: semua
    val total = totalLuar ?: semua.size
    // In local mode the page is clamped on every composition, so a shrinking list pulls the page
    // back: on page 4 at 50 per page with 30 rows left, it becomes page 1.
    if (totalLuar == null) state.pindahKeHalaman(state.halaman, total)
    // Local slice: page 3 at 50 per page drops 100 rows and takes the next 50, rows 101 to 150.
    val halamanIni = if (totalLuar != null) urut
        else urut.drop((state.halaman - 1).coerceAtLeast(0) * state.barisPerHalaman).take(state.barisPerHalaman)

    val tinggiBaris = if (DesktopDensity.nyaman) DesktopMetrics.rowHNyaman else DesktopMetrics.rowHRapat
    val papan = LocalClipboardManager.current
    val fokus = remember { FocusRequester() }
    val gulirH = rememberScrollState()
    // Fixed mode gives columns absolute widths and scrolls horizontally; otherwise weights share
    // the available width.
    val lebarTetap = horizontalScrollOnFlatRow
    val kerapatan = LocalDensity.current

    // Column width from the live weight: 110 dp per weight unit in fixed mode, a RowScope weight
    // otherwise. Header, body and summary all use it, which keeps their cells aligned.
    fun Modifier.lebarKolom(scope: androidx.compose.foundation.layout.RowScope, k: DataGridColumn): Modifier =
        if (lebarTetap) this.width(((state.bobot[k.key] ?: k.weight) * 110).dp)
        else with(scope) { this@lebarKolom.weight(state.bobot[k.key] ?: k.weight) }

    // The outer column is focusable and owns the Ctrl+C handler; row clicks request its focus so
    // the key event reaches it.
    Column(
        modifier
            .focusRequester(fokus)
            .focusable()
            .onKeyEvent { e ->
                if (!punyaKopiTeks || e.type != KeyEventType.KeyDown || !e.isCtrlPressed || e.key != Key.C) return@onKeyEvent false
                // The selected row is looked up in the full list, so it is still copied when its
                // page is not shown. With no selection, the event is left unconsumed.
                val r = semua.firstOrNull { state.idBaris(it) == state.terpilih } ?: return@onKeyEvent false
                // Copies the visible columns in display order, tab-separated, using nilaiSel text
                // rather than whatever a custom renderer draws.
                papan.setText(AnnotatedString(kolom.joinToString("\t") { state.nilaiSel(r, it.key).teks }))
                true
            }
    ) {
        // weight(1f, fill = false) lets this block take at most the remaining height while
        // shrinking to its content; horizontal scrolling applies only in fixed mode.
        Column(Modifier.weight(1f, fill = false).then(if (lebarTetap) Modifier.horizontalScroll(gulirH) else Modifier)) {
            // Judul kolom
            Row(
                Modifier.then(if (lebarTetap) Modifier else Modifier.fillMaxWidth()).height(DesktopMetrics.gridHdH)
                    .background(MaterialTheme.colorScheme.surfaceVariant),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                kolom.forEach { k ->
                    Box(Modifier.lebarKolom(this, k).fillMaxHeight(), contentAlignment = Alignment.CenterStart) {
                        Row(
                            Modifier.fillMaxWidth().fillMaxHeight()
                                .then(if (enableSort && k.bisaUrut) Modifier.clickable {
                                    // Clicking the current sort column flips the direction; any
                                    // other column becomes the sort key, ascending.
                                    if (state.urutKunci == k.key) state.urutNaik = !state.urutNaik
                                    else { state.urutKunci = k.key; state.urutNaik = true }
                                } else Modifier)
                                .padding(horizontal = DesktopMetrics.cellPadX),
                            horizontalArrangement = if (k.align == DataGridAlign.AKHIR) Arrangement.End
                                else if (k.align == DataGridAlign.TENGAH) Arrangement.Center else Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(k.label, fontSize = DesktopMetrics.fsLabel, fontWeight = FontWeight.Bold, maxLines = 1,
                                overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            if (state.urutKunci == k.key) Icon(
                                if (state.urutNaik) Icons.Default.ArrowUpward else Icons.Default.ArrowDownward, null,
                                Modifier.size(DesktopMetrics.iconSm - 4.dp), tint = MaterialTheme.colorScheme.primary,
                            )
                        }
                        // Pegangan ubah lebar di tepi kanan judul.
                        Box(
                            Modifier.align(Alignment.CenterEnd).width(6.dp).fillMaxHeight()
                                .draggable(rememberDraggableState { dx ->
                                    val dpGeser = with(kerapatan) { dx.toDp().value }
                                    // The drag delta in pixels is converted to dp and divided by
                                    // 110, the dp per weight unit: dragging 55 dp right on weight
                                    // 1 gives 1.5.
                                    val b = state.bobot[k.key] ?: k.weight
                                    // Clamped to 0.3–6, which in fixed mode means 33 to 660 dp.
                                    state.bobot[k.key] = (b + dpGeser / 110f).coerceIn(0.3f, 6f)
                                }, Orientation.Horizontal)
                        )
                    }
                }
                // Empty spacer matching the 96 dp action cell, so header columns line up with row
                // columns.
                if (barisAksi != null) Box(Modifier.width(96.dp))
                // The column menu occupies the space where rows and the summary keep a ctlHSm-wide
                // spacer.
                MenuKolom(state)
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // The empty state replaces only the list; the header and column menu stay usable.
            if (semua.isEmpty()) {
                DesktopEmptyState(judulKosong ?: emptyTitle ?: kosongJudul ?: kosong ?: "Tidak ada data", Modifier.fillMaxWidth().padding(vertical = 24.dp),
                    saranKosong ?: emptySubtitle ?: deskripsiKosong ?: kosongSarana ?: saran ?: descKosong)
            } else LazyColumn(Modifier.weight(1f, fill = false)) {
                // idBaris keys keep item identity across sorting and paging; LazyColumn does not
                // accept duplicate keys.
                items(halamanIni, key = { state.idBaris(it) }) { r ->
                    val id = state.idBaris(r)
                    val dipilih = state.terpilih == id
                    Row(
                        Modifier.then(if (lebarTetap) Modifier else Modifier.fillMaxWidth()).height(tinggiBaris)
                            .background(if (dipilih) MaterialTheme.colorScheme.primary.copy(alpha = 0.10f) else Color.Transparent)
                            .clickable {
                                // A click selects the row, focuses the grid for Ctrl+C, toggles
                                // the detail pane when one exists (absent counting as collapsed),
                                // then calls the click callback.
                                state.terpilih = id
                                fokus.requestFocus()
                                if (barisRinci != null) state.terbuka[id] = state.terbuka[id] != true
                                klik?.invoke(r)
                            },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        kolom.forEach { k ->
                            Box(Modifier.lebarKolom(this, k).padding(horizontal = DesktopMetrics.cellPadX), contentAlignment = k.align.keAlignment()) {
                                if (gambarSel != null) gambarSel(r, k) else SelBawaan(state.nilaiSel(r, k.key), k)
                            }
                        }
                        if (barisAksi != null) Box(Modifier.width(96.dp), contentAlignment = Alignment.CenterEnd) { barisAksi(r) }
                        // Spacer under the column-menu button keeps row cells aligned with the
                        // header.
                        Box(Modifier.width(DesktopMetrics.ctlHSm))
                    }
                    // Detail content is drawn inside the same lazy item below its row, so the two
                    // scroll together.
                    if (barisRinci != null && state.terbuka[id] == true) barisRinci(r)
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                }
            }
            if (tampilRingkasan) {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Row(
                    Modifier.then(if (lebarTetap) Modifier else Modifier.fillMaxWidth()).height(tinggiBaris)
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    kolom.forEachIndexed { i, k ->
                        Box(Modifier.lebarKolom(this, k).padding(horizontal = DesktopMetrics.cellPadX), contentAlignment = k.align.keAlignment()) {
                            when {
                                // Sums the column over the whole list, not just the shown page,
                                // counting missing numbers as 0; in server mode that list is the
                                // current page.
                                k.key in kunciJumlah -> DesktopSelAngka(formatNumber(semua.sumOf { state.nilaiSel(it, k.key).angka ?: 0.0 }), tebal = true)
                                // The first visible column carries the label with the row count,
                                // unless it is itself a summed column.
                                i == 0 -> Text("Total (${semua.size})", fontSize = DesktopMetrics.fsGrid, fontWeight = FontWeight.Bold, maxLines = 1)
                            }
                        }
                    }
                    if (barisAksi != null) Box(Modifier.width(96.dp))
                    Box(Modifier.width(DesktopMetrics.ctlHSm))
                }
            }
        }
        // The meta bar is hidden for an empty list.
        if (semua.isNotEmpty()) {
            // Row offset of the page: page 3 at 50 per page gives 100, so the label reads 101–150,
            // or 101–120 when the total is 120.
            val mulai = (state.halaman - 1) * state.barisPerHalaman
            // Page requests are clamped before being reported, so the callback receives the
            // resulting page. A new page size resets to page 1 and reports the size.
            DesktopMetaBar(
                from = if (total == 0) 0 else mulai + 1,
                to = minOf(mulai + state.barisPerHalaman, total),
                total = total,
                page = state.halaman,
                perHalaman = state.barisPerHalaman,
                onPageChange = { h -> state.pindahKeHalaman(h, total); gantiHalaman?.invoke(state.halaman) },
                onPerHalamanChange = { n -> state.barisPerHalaman = n; state.pindahKeHalaman(1, total); gantiUkuran?.invoke(n) },
            )
        }
    }
}

/** Sel bawaan menurut jenis kolom. */
@Composable
private fun SelBawaan(n: DataGridNilai, k: DataGridColumn) = when (k.tipe) {
    // Shows the text already held in DataGridNilai.teks; the numeric value is used only for
    // sorting and sums.
    DataGridTipe.ANGKA -> DesktopSelAngka(n.teks)
    // Blank badge text draws nothing.
    DataGridTipe.BADGE -> if (n.teks.isNotBlank()) BadgeBox(n.teks) else Unit
    // Dates are held as text and formatted when drawn.
    DataGridTipe.TANGGAL -> Text(formatDateTimeString(n.teks), fontSize = DesktopMetrics.fsGrid, maxLines = 1)
    DataGridTipe.TEKS -> Text(n.teks, fontSize = DesktopMetrics.fsGrid, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** Menu kolom di ujung judul: centang untuk tampil/sembunyi, panah untuk menggeser urutan. */
@Composable
private fun <T> MenuKolom(state: DataGridState<T>) {
    // Open state is local to this menu instance.
    var buka by remember { mutableStateOf(false) }
    Box {
        CustomIconButton(Icons.Default.ViewColumn, { buka = true }, contentDescription = "Atur kolom", tooltip = "Tampilkan, sembunyikan atau geser kolom", size = DesktopMetrics.ctlHSm)
        DropdownMenu(buka, { buka = false }) {
            // Lists every column in display order, hidden ones included, so they can be shown
            // again.
            state.urutan.forEach { key ->
                val k = state.kolom.firstOrNull { it.key == key } ?: return@forEach
                // Clicking the item flips visibility for hideable columns, a missing entry
                // counting as visible. The checkbox has no handler of its own, so item clicks
                // drive it, and the menu stays open afterwards.
                DropdownMenuItem(
                    text = { Text(k.label, fontSize = DesktopMetrics.fsUi) },
                    onClick = { if (k.bisaSembunyi) state.terlihat[key] = state.terlihat[key] == false },
                    leadingIcon = { Checkbox(state.terlihat[key] != false, null, enabled = k.bisaSembunyi) },
                    trailingIcon = {
                        Row {
                            // The arrows call geser, which swaps with the neighbour in urutan,
                            // hidden columns included.
                            CustomIconButton(Icons.AutoMirrored.Filled.ArrowBack, { state.geser(key, -1) }, contentDescription = "Geser ke kiri", size = 24.dp)
                            CustomIconButton(Icons.AutoMirrored.Filled.ArrowForward, { state.geser(key, 1) }, contentDescription = "Geser ke kanan", size = 24.dp)
                        }
                    },
                )
            }
        }
    }
}

/**
 * Teks angka di sel grid: rata kanan ([alignKanan]), tebal bila [tebal], angka berlebar sama
 * bila [tumbler]. Warna dari [warna] (warnaTeks, color), bawaan warna teks permukaan.
 */
@Composable
fun DesktopSelAngka(
    teks: String,
    tebal: Boolean = false,
    warna: Color? = null,
    alignKanan: Boolean = true,
    tumbler: Boolean = false,
    warnaTeks: Color? = null,
    color: Color? = null,
) {
    // Colour falls back through warna, warnaTeks and color to the surface text colour. tnum is the
    // OpenType tabular-figures feature, which makes digits line up across rows.
    Text(
        teks,
        color = warna ?: warnaTeks ?: color ?: MaterialTheme.colorScheme.onSurface,
        fontSize = DesktopMetrics.fsGrid,
        fontWeight = if (tebal) FontWeight.Bold else FontWeight.Normal,
        textAlign = if (alignKanan) TextAlign.End else TextAlign.Start,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = if (tumbler) MaterialTheme.typography.bodySmall.copy(fontFeatureSettings = "tnum") else MaterialTheme.typography.bodySmall,
    )
}
