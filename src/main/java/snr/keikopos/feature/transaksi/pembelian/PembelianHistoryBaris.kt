/*
 * Maps the purchase head and detail models to history names and adapts single history rows,
 * JSON-backed cards and small pieces of picker state for the shared history list.
 * HistoryTransactionRow wraps one transaction in a one-item list and builds the expansion state
 * and details map that PembelianHistoryItemContent expects. It then calls the returned item
 * function at index 0. PembelianCardRow reads every field from a JsonObject by key and shows a
 * missing key as empty text. The default callbacks ignore their input, and the MutableState
 * helpers only read or write .value for PembelianHistoryList.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel

// Riwayat pembelian: nama lain tipe nota dan barisnya, baris riwayat ringkas, dan penolong kecil
// kartu riwayat (PembelianHistoryList, PembelianHistoryListContent).

/** Nota beli beserta barisnya di riwayat: kepala nota ([pembelian]) adalah [BeliHeadModel]. */
typealias PembelianWithItems = BeliHeadModel

/** Baris nota beli di riwayat. */
typealias ItemPembelian = BeliDetailModel

/** Baris rincian nota (kartu riwayat berbentuk JSON). */
typealias DetailPembelian = BeliDetailModel

/**
 * Because PembelianWithItems is BeliHeadModel itself, pembelian returns the same object, so code
 * written against a wrapper's pembelian property works on the head directly.
 */
val PembelianWithItems.pembelian: BeliHeadModel get() = this

/** Satu nota di daftar riwayat ringkas; membuka/menutup rincian lewat [onToggle]. */
@Composable
internal fun LazyItemScope.HistoryTransactionRow(
    transaction: PembelianWithItems,
    isExpanded: Boolean,
    details: List<ItemPembelian>?,
    onToggle: () -> Unit,
    onEdit: (PembelianWithItems) -> Unit,
    onDelete: (PembelianWithItems) -> Unit,
    onUndelete: (PembelianWithItems) -> Unit,
    useDesktopWidthRules: Boolean,
) {
    // The row key is the id, or the noTrx when the id is blank (empty when noTrx is null). The
    // same key is used in terbuka and in the details map, so the content can match this row to its
    // details.
    val kunci = transaction.id.ifBlank { transaction.noTrx.orEmpty() }
    // remember is keyed on isExpanded and kunci, so a change in either rebuilds the state: it
    // holds kunci when expanded and null otherwise. For example, isExpanded true, a blank id and
    // noTrx "B-01" give "B-01".
    val terbuka = remember(isExpanded, kunci) { mutableStateOf(if (isExpanded) kunci else null) }
    // rememberUpdatedState keeps one State object whose value always follows the latest width
    // flag.
    val lebar = rememberUpdatedState(useDesktopWidthRules)
    // PembelianHistoryItemContent returns an item function indexed by position, which is invoked
    // at 0 for the single transaction; null details become an empty list.
    PembelianHistoryItemContent(
        listOf(transaction), terbuka, { onToggle() }, mapOf(kunci to details.orEmpty()), lebar, onEdit, onDelete, onUndelete,
    )(0)
}

/** Isi lembar riwayat versi HP; [columnScope] = kolom lembarnya. */
@Composable
internal fun PembelianHistoryMobileSheetContent(
    state: PembelianState, viewModel: PembelianViewModel, onDismiss: () -> Unit, scope: CoroutineScope, columnScope: ColumnScope,
) = with(columnScope) { pembelianHistoryMobileSheetContent(state, viewModel, onDismiss, scope) }

/** Kartu nota riwayat dari baris JSON (uid, no_trx, tanggal, nama_supplier, total, sisa, is_deleted). */
@Composable
internal fun PembelianCardRow(
    data: JsonObject, expanded: Boolean, onExpandToggle: () -> Unit, onEdit: () -> Unit, onDelete: () -> Unit,
    onUndelete: () -> Unit, detail: List<DetailPembelian>?, isWide: Boolean,
) {
    // teks gives the primitive's content for key k, or "" when the key is absent or the value is
    // JSON null, because contentOrNull returns null for JsonNull.
    fun teks(k: String) = data[k]?.jsonPrimitive?.contentOrNull.orEmpty()
    // Only the texts "1" and "true" mark a note as deleted; "0", "false" or a missing key count as
    // not deleted.
    val dihapus = teks("is_deleted") == "1" || teks("is_deleted") == "true"
    // clickable comes before padding, so the whole card, padding included, toggles the expansion.
    Column(Modifier.fillMaxWidth().clickable(onClick = onExpandToggle).padding(vertical = 6.dp)) {
        Row {
            Column(Modifier.weight(1f)) {
                Text(teks("no_trx"), fontWeight = FontWeight.SemiBold)
                // Date and supplier name share one small line; if either key is missing, that side
                // is left empty around the separator.
                Text("${teks("tanggal")} · ${teks("nama_supplier")}", style = MaterialTheme.typography.bodySmall)
            }
            Column {
                Text(formatThousandSeparator(teks("total").toDoubleOrNull()), fontWeight = FontWeight.Bold)
                // The remaining balance is shown only in the wide layout.
                if (isWide) Text("Sisa ${formatThousandSeparator(teks("sisa").toDoubleOrNull())}", style = MaterialTheme.typography.bodySmall)
            }
            // Edit is always offered, whether or not the note is deleted.
            CustomIconButton(Icons.Default.Edit, onEdit, contentDescription = "Ubah")
            // A deleted note offers restore in place of delete, so only one of the two actions is
            // ever shown.
            if (dihapus) CustomIconButton(Icons.Default.Restore, onUndelete, contentDescription = "Pulihkan")
            else CustomIconButton(Icons.Default.Delete, onDelete, contentDescription = "Hapus")
        }
        // Detail lines appear only when expanded, and a null list shows nothing. Each line is
        // indented and shows name, qty × HPP.
        if (expanded) detail.orEmpty().forEach { d ->
            Text("   ${d.namaBarang.orEmpty()} ${formatThousandSeparator(d.qty)} × ${formatThousandSeparator(d.hpp)}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

// Bawaan callback PembelianHistoryList: tanpa penangan, perubahan diabaikan.
internal fun defaultOnDateChange(d: String) {}
/**
 * Like the one above, these defaults drop their argument, so the list works even when the caller
 * passes no handler.
 */
internal fun defaultOnStartDateChange(d: String) {}
internal fun defaultOnEndDateChange(d: String) {}
internal fun defaultOnSearchQueryChange(q: String) {}
internal fun defaultOnExpand(head: BeliHeadModel) {}
internal fun defaultOnPageChange(p: Int) {}
internal fun defaultOnPerHalamanChange(n: Int) {}
internal fun defaultOnTampilkanYangDihapusChange(v: Boolean) {}

/**
 * These getters just return .value; when read during composition, Compose redraws the reader
 * whenever the state changes.
 */
internal fun selectedUrut(urut: MutableState<String>): String = urut.value
internal fun isUrutNaik(urutNaik: MutableState<Boolean>): Boolean = urutNaik.value
internal fun isDateRangePickerShown(tampil: MutableState<Boolean>): Boolean = tampil.value
/**
 * Both setters write the same flag, so showing and hiding the date picker go through either name
 * with the same effect.
 */
internal fun setDateRangePickerShown(tampil: MutableState<Boolean>, nilai: Boolean) { tampil.value = nilai }
internal fun setDateRangePickerVisible(tampil: MutableState<Boolean>, nilai: Boolean) { tampil.value = nilai }
/**
 * This helper only sets the period menu's open flag; the menu itself decides when to call it.
 */
internal fun setMenuPeriodeExpanded(menu: MutableState<Boolean>, nilai: Boolean) { menu.value = nilai }

/** Rentang tanggal pilihan kalender diteruskan ke pemanggil, lalu kalender ditutup. */
internal fun applyDateRange(
    onApplyDateRange: ((String, String) -> Unit)?, onStartDateChange: (String) -> Unit, onEndDateChange: (String) -> Unit,
    showDateRangePicker: MutableState<Boolean>, start: String, end: String,
) = onDateRangeApplied(onApplyDateRange, onStartDateChange, onEndDateChange, showDateRangePicker, start, end)
