/*
 * Supplies the small pieces of a purchase cart row: wrappers that bind callbacks and a row index
 * into ready lambdas or composables, one unit line, and Enter-key handlers for the new-unit
 * fields. The menu and action wrappers pass every argument straight on to MenuLainnya or
 * ActionButton. They turn a null batch handler into an empty lambda, and the menu wrapper also
 * turns a null business type into an empty string. The key handlers form a chain: Enter in barcode
 * moves focus to name, then to price, then to qty, and Enter in qty calls onAddUnit with the row
 * index. Each handler checks blank text against the string it captured when it was built, not
 * against a live field.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.feature.shared.UnitLabelHelper
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.isEnterFisik

// Penangan kecil baris keranjang pembelian (PembelianCartListItemContent): klik baris, menu dan
// tombol aksi, baris unit, dan tombol Enter pada isian unit baru.

internal fun PembelianCartRowClick(onRowClick: (Int) -> Unit, origIdx: Int): () -> Unit = { onRowClick(origIdx) }

/** Menu "lainnya" baris keranjang sebagai composable siap pakai. */
internal fun PembelianCartMenuLainnya(
    onPrintBarcode: (Int) -> Unit, origIdx: Int, onEdit: (Int) -> Unit, onRemove: (Int) -> Unit, isUnmatched: Boolean,
    onAddNew: (Int) -> Unit, onUpdateHarga: (Int) -> Unit, onEditLengkap: (Int) -> Unit, onAturVarian: () -> Unit,
    onToggleUnitExpand: (Int) -> Unit, cartUnits: Map<Int, List<BarangUnitEntity>>, batchEnabled: Boolean,
    onBatch: ((Int) -> Unit)?, tipeUsaha: String?,
): @Composable () -> Unit = {
    PembelianMenuLainnyaLambda(
        onPrintBarcode, origIdx, onEdit, onRemove, isUnmatched, onAddNew, onUpdateHarga, onEditLengkap, onAturVarian,
        onToggleUnitExpand, cartUnits, batchEnabled, onBatch ?: {}, tipeUsaha.orEmpty(),
    )
}

/** Tombol aksi sebaris untuk baris keranjang sebagai composable siap pakai. */
internal fun PembelianCartActionButton(
    onPrintBarcode: (Int) -> Unit, origIdx: Int, onEdit: (Int) -> Unit, onRemove: (Int) -> Unit, isUnmatched: Boolean,
    onAddNew: (Int) -> Unit, onUpdateHarga: (Int) -> Unit, batchEnabled: Boolean, cardRow: Boolean,
    onBatch: ((Int) -> Unit)?, onToggleUnitExpand: (Int) -> Unit, cartUnits: Map<Int, List<BarangUnitEntity>>,
    expandedCartIndex: Int, tipeUsaha: String?,
): @Composable () -> Unit = {
    ActionButton(
        onPrintBarcode, origIdx, onEdit, onRemove, isUnmatched, onAddNew, onUpdateHarga, batchEnabled, cardRow,
        onBatch ?: {}, onToggleUnitExpand, cartUnits, expandedCartIndex, tipeUsaha,
    )
}

/** Isi menu "lainnya" (di dalam DropdownMenu) untuk baris keranjang [originalIndex]. */
@Composable
internal fun ColumnScope.PembelianMenuLainnyaContent(
    onPrintBarcode: (Int) -> Unit, originalIndex: Int, onEdit: (Int) -> Unit, onRemove: (Int) -> Unit, isUnmatched: Boolean,
    onAddNew: (Int) -> Unit, onUpdateHarga: (Int) -> Unit, onEditLengkap: (Int) -> Unit, onAturVarian: () -> Unit,
    onToggleUnitExpand: (Int) -> Unit, cartUnits: Map<Int, List<BarangUnitEntity>>, bolehBatch: Boolean,
    onBatch: (Int) -> Unit, menuBuka: MutableState<Boolean>, curTipe: String,
) = MenuLainnyaContent(
    onPrintBarcode, originalIndex, onEdit, onRemove, isUnmatched, onAddNew, onUpdateHarga, onEditLengkap, onAturVarian,
    onToggleUnitExpand, cartUnits, bolehBatch, onBatch, menuBuka, curTipe,
)

/** Label menu buka/tutup daftar unit: "Unit (3)". */
@Composable
internal fun unitExpandText(curTipe: String, jumlah: Int) = Text("${UnitLabelHelper.getUnitLabel(curTipe)} ($jumlah)")

/** Satu unit barang di keranjang: barcode/nama, stok dan tombol hapus. */
@Composable
internal fun PembelianCartUnitRowContent(
    unit: BarangUnitEntity, onRemoveUnit: (Int, Int) -> Unit, origIdx: Int, uIdx: Int, statusColor: Color, stokSatuan: String,
) {
    // The text column takes weight(1f), so it gets all leftover width while the status, stock and
    // close button keep their natural size.
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // listOfNotNull drops whichever of barcode or name is null, so a lone value shows without
        // the " · " separator; for example, barcode "A1" with a null name shows just "A1".
        Text(listOfNotNull(unit.barcode, unit.nama).joinToString(" · "), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        // The colour comes from the caller through statusColor, so this row does not decide what a
        // status looks like.
        Text(unit.status, color = statusColor, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 6.dp))
        // The stock is formatted with thousand separators and followed by the caller's unit label
        // stokSatuan.
        Text("${formatThousandSeparator(unit.stok)} $stokSatuan", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
        // The close button passes both the cart row index and this unit's position within the row,
        // which is the pair onRemoveUnit takes.
        CustomIconButton(Icons.Default.Close, { onRemoveUnit(origIdx, uIdx) }, contentDescription = "Hapus unit", size = 28.dp)
    }
}

/**
 * These graphics-layer lambdas only set alpha: the outer divider is drawn at 50% opacity and the
 * inner one at 35%, so inner dividers look lighter.
 */
internal val PembelianCartDividerLayer: GraphicsLayerScope.() -> Unit = { alpha = 0.5f }
internal val PembelianCartInnerDividerLayer: GraphicsLayerScope.() -> Unit = { alpha = 0.35f }

/**
 * These four change handlers return the given function unchanged, so the field calls the caller's
 * handler directly.
 */
internal fun PembelianCartBarcodeChange(on: (String) -> Unit): (String) -> Unit = on
internal fun PembelianCartNamaChange(on: (String) -> Unit): (String) -> Unit = on
internal fun PembelianCartHargaChange(on: (String) -> Unit): (String) -> Unit = on
internal fun PembelianCartQtyChange(on: (String) -> Unit): (String) -> Unit = on

/**
 * Enter counts only on KeyDown, so one physical press, which also sends a KeyUp, triggers the
 * action once.
 */
private fun enter(e: KeyEvent) = e.type == KeyEventType.KeyDown && e.isEnterFisik

/** Enter di isian barcode unit: pindah ke isian nama bila barcode terisi. */
internal fun PembelianCartBarcodeKey(unitInputBarcode: String, namaFocus: FocusRequester): (KeyEvent) -> Boolean = { e ->
    if (enter(e) && unitInputBarcode.isNotBlank()) { namaFocus.requestFocus(); true } else false
}

/**
 * Enter in the name field always moves focus to the price field and consumes the event; other keys
 * return false so normal typing continues.
 */
internal fun PembelianCartNamaKey(hargaFocus: FocusRequester): (KeyEvent) -> Boolean = { e ->
    if (enter(e)) { hargaFocus.requestFocus(); true } else false
}

/**
 * Enter in the price field moves focus to qty with no check on the price text.
 */
internal fun PembelianCartHargaKey(qtyFocus: FocusRequester): (KeyEvent) -> Boolean = { e ->
    if (enter(e)) { qtyFocus.requestFocus(); true } else false
}

/** Enter di isian qty unit: tambahkan unit ke baris [origIdx] bila qty terisi. */
internal fun PembelianCartQtyKey(unitInputQty: String, onAddUnit: ((Int) -> Unit)?, origIdx: Int): (KeyEvent) -> Boolean = { e ->
    if (enter(e) && unitInputQty.isNotBlank() && onAddUnit != null) { onAddUnit(origIdx); true } else false
}

/**
 * The click version of adding a unit does not look at the qty text, and does nothing when
 * onAddUnit is null.
 */
internal fun PembelianCartAddUnitClick(onAddUnit: ((Int) -> Unit)?, origIdx: Int): () -> Unit = { onAddUnit?.invoke(origIdx) }

/** Barang yang dipilih untuk dicetak label barcodenya: [count] label per cetak. */
data class PembelianBarcodeChoice(val barcode: String, val nama: String, val harga: Double, val count: Int)
