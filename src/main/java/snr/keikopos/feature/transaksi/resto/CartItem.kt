/*
 * Data types for the resto cart: one row per item, and the slots that hold carts for orders
 * without a table.
 */
package snr.keikopos.feature.transaksi.resto

/**
 * Satu baris keranjang resto. Keranjang memegang satu baris per [kodeBarang], jadi [id] (yang
 * dipakai panel keranjang) sama dengan kode barang. [sentToKitchen] 1 = sudah dikirim ke dapur.
 */
data class CartItem(
    val kodeBarang: String,
    val namaBarang: String,
    val harga: Double,
    val qty: Int = 1,
    val catatan: String = "",
    val sentToKitchen: Int = 0,
) {
    /**
     * Because id equals kodeBarang, two rows with one code would clash; adding the same item again
     * raises qty instead.
     */
    val id: String get() = kodeBarang
}

/** Slot order tanpa meja (take-away/delivery); [id] juga kunci keranjangnya. */
data class OrderSlot(val id: String, val label: String, val tipe: String)

/** Nama lain [CartItem] yang dipakai sebagian pemanggil. */
typealias RestoCartItem = CartItem
