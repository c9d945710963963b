/*
 * Provides plain read and write functions over Compose MutableState holders, plus a view that
 * adapts one holder to another type. Every setter stores its argument in state.value, and every
 * getter returns state.value. The names only mark which screen holder a call site means; each
 * function is generic, so the name does not restrict which holder can be passed. The receiver
 * forms do the same thing on this. sebagai lets a component that expects, for example,
 * MutableState<String> share a holder that is really MutableState<String?>.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState

/*
 * Akses state layar SPK dalam bentuk fungsi (setX(state, nilai), getX(state), state.setX(nilai)):
 * bentuk yang dipakai potongan aksi SPK untuk membaca/menulis state yang dipegang layar.
 */

internal fun <T> setAddMatNoBatch(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setAddMatQty(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setBahanExpanded(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setBahanItems(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setBayarItem(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setCetakItem(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setEditOverheadItem(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setHargaSerah(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setKirimItem(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setKode(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setLastAddedOverhead(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setMaterialItems(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setOverheadExpanded(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setOverheadItems(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setReturItem(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setRiwayatItem(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setRiwayatMode(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setShowAddBahan(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setShowAddOverhead(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setShowBayarDialog(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setShowCariBahan(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setShowCetakDialog(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setShowKirimDialog(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setShowMatUnitSheet(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setShowMatVarian(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setShowReturDialog(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setShowRiwayatDialog(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setShowTerimaDialog(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setShowTutupDialog(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setTambahBlock(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setTerimaItem(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> setTutupItem(state: MutableState<T>, nilai: T) { state.value = nilai }
internal fun <T> getAddMatTambahBlock(state: MutableState<T>): T = state.value
internal fun <T> getBahanExpanded(state: MutableState<T>): T = state.value
internal fun <T> getBahanItems(state: MutableState<T>): T = state.value
internal fun <T> getMaterialItems(state: MutableState<T>): T = state.value
internal fun <T> getOverheadDisplayItems(state: MutableState<T>): T = state.value
internal fun <T> getOverheadExpanded(state: MutableState<T>): T = state.value
internal fun <T> getShowAddOverhead(state: MutableState<T>): T = state.value
internal fun <T> readKode(state: MutableState<T>): T = state.value
internal fun <T> readOverheadItems(state: MutableState<T>): T = state.value
internal fun <T> readQty(state: MutableState<T>): T = state.value
internal fun <T> readSelectedUnit(state: MutableState<T>): T = state.value
internal fun <T> readUnitList(state: MutableState<T>): T = state.value
/**
 * Receiver forms of the same writes, for call sites that hold the state as a receiver.
 */
internal fun <T> MutableState<T>.setEditingSerahKode(nilai: T) { value = nilai }
internal fun <T> MutableState<T>.setEditingSerahValue(nilai: T) { value = nilai }
/**
 * The JvmName is required. As an extension, setMaterialItems compiles to a static method taking
 * (MutableState, Object), which would clash with the top-level setMaterialItems(state, nilai) in
 * the same file.
 */
@JvmName("setMaterialItemsExt") internal fun <T> MutableState<T>.setMaterialItems(nilai: T) { value = nilai }
@JvmName("setOverheadDisplayItemsExt") internal fun <T> MutableState<T>.setOverheadDisplayItems(nilai: T) { value = nilai }
internal fun <T> MutableState<T>.setToastLevel(nilai: T) { value = nilai }
internal fun <T> MutableState<T>.getEditingSerahValue(): T = value
/**
 * Renamed for the same reason: the top-level getMaterialItems(state) has the same JVM signature.
 */
@JvmName("getMaterialItemsExt") internal fun <T> MutableState<T>.getMaterialItems(): T = value

/** State yang sama dilihat dengan tipe lain: [baca] mengubah nilai saat dibaca, [tulis] saat ditulis. */
internal fun <A, B> MutableState<A>.sebagai(baca: (A) -> B, tulis: (B) -> A): MutableState<B> {
    // Nothing is cached. Each read of the view applies baca to the current source value, and each
    // write stores tulis(v) into the source, so the view and the source never drift apart. For
    // example, with baca = { it.orEmpty() } and tulis = { it.ifEmpty { null } } over a String?
    // holder, null reads as "" and writing "" stores null.
    val asal = this
    return object : MutableState<B> {
        override var value: B
            get() = baca(asal.value)
            set(v) { asal.value = tulis(v) }
        /**
         * component1 and component2 let the view be destructured as val (v, setV) = state, like
         * other MutableState instances; setV writes through the same setter.
         */
        override fun component1(): B = value
        override fun component2(): (B) -> Unit = { value = it }
    }
}
