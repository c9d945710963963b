/*
 * Renders one menu item as a card that adds the item to a cart in cartPerMeja. The cart is keyed
 * by table for dine-in and by the active slot otherwise. A click with no slot sets a waiting flag
 * and asks for a new slot; the effect keyed on activeSlotId then adds the item once that slot
 * appears. Cart reads and writes go through currentCart and updateCart with the given scope and
 * dao.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.dao.RestoCartDao
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.v_BarangModel

/**
 * Kartu menu: gambar (bila ada), nama, harga dan jumlah di keranjang. Klik menambah satu ke
 * keranjang meja (dine-in) atau slot aktif; tanpa slot aktif [onAddSlot] membuat slot baru dan
 * barang masuk ke slot itu begitu terpilih.
 */
@Composable
internal fun RestoMenuCard(
    barang: v_BarangModel,
    meja: String?,
    scope: CoroutineScope,
    restoCartDao: RestoCartDao,
    cartPerMeja: SnapshotStateMap<String, List<CartItem>>,
    tipeOrder: String,
    activeSlotId: String?,
    onAddSlot: () -> Unit,
    isPhoneLandscape: Boolean,
    gambarUtama: ByteArray?,
) {
    // Set when a click had no slot to go to; it is cleared as the pending item is added.
    var menungguSlot by remember { mutableStateOf(false) }
    val harga = barang.harga ?: 0.0
    // An item already in the cart gets qty + 1, so qty 2 becomes 3. Otherwise the item is appended
    // with qty 1 at the current price.
    fun tambah(key: String) {
        val items = currentCart(cartPerMeja, key)
        val baru = if (items.any { it.kodeBarang == barang.kode }) {
            items.map { if (it.kodeBarang == barang.kode) it.copy(qty = it.qty + 1) else it }
        } else items + CartItem(barang.kode, barang.nama, harga)
        updateCart(cartPerMeja, key, scope, restoCartDao, baru)
    }
    // Reruns whenever activeSlotId changes; only a card that is still waiting adds its item, so
    // other cards ignore the new slot.
    LaunchedEffect(activeSlotId) {
        if (menungguSlot && activeSlotId != null) { menungguSlot = false; tambah(activeSlotId) }
    }
    // Dine-in always has a key, and a missing table gives ""; other order types have no key until
    // a slot is active.
    val key = if (tipeOrder == "DINE_IN") meja.orEmpty() else activeSlotId
    // The quantity of this item in the current cart, or 0 when there is no key or the item is
    // absent.
    val diKeranjang = key?.let { k -> currentCart(cartPerMeja, k).firstOrNull { it.kodeBarang == barang.kode }?.qty } ?: 0
    val gambar = remember(gambarUtama) {
        // Decoded once per byte array; bytes that fail to decode leave the card without an image.
        gambarUtama?.let { runCatching { org.jetbrains.skia.Image.makeFromEncoded(it).toComposeImageBitmap() }.getOrNull() }
    }
    Card(onClick = { if (key == null) { menungguSlot = true; onAddSlot() } else tambah(key) }) {
        Column(Modifier.padding(if (isPhoneLandscape) 6.dp else 10.dp)) {
            if (gambar != null) {
                Image(gambar, barang.nama, Modifier.fillMaxWidth().aspectRatio(1.4f), contentScale = ContentScale.Crop)
            }
            Text(barang.nama, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text("Rp ${formatCurrency(harga)}", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
            if (diKeranjang > 0) Text("x$diKeranjang", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
        }
    }
}

/** Chip kategori menu. */
@Composable
internal fun KategoriChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
}
