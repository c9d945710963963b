/*
 * Holds one resto invoice and its lines for the history view. The lines load from jualDao on first
 * access, and rows marked deleted are dropped.
 */
package snr.keikopos.feature.transaksi.resto

import snr.keikopos.db.DatabaseHelper

/** Satu nota resto di riwayat. */
data class RestoHistoryItem(
    val noTrx: String,
    val tanggal: String,
    val total: Double,
    val metodeBayar: String,
    val isLunas: Boolean,
    val noMeja: String?,
    val tipeOrder: String,
    val namaPelayan: String,
) {
    /**
     * The status text is derived from isLunas and is not stored.
     */
    val status: String get() = if (isLunas) "Paid" else "Unpaid"
    /**
     * A null noMeja shows as "-".
     */
    val meja: String get() = noMeja ?: "-"

    /** Baris nota yang masih aktif, dibaca sekali saat pertama dipakai. */
    val items by lazy { DatabaseHelper.database.jualDao().selectDetailsByNoTrx(noTrx).filter { it.isDeleted != 1 } }
}

/** Satu baris detail nota di riwayat resto. */
data class HistoryDetailItem(
    val namaBarang: String,
    val qty: Double,
    val harga: Double,
    val subTotal: Double,
) {
    val namaItem: String get() = namaBarang
}

/** Nama lain [RestoHistoryItem] yang dipakai sheet keranjang. */
typealias HistoryInvoice = RestoHistoryItem
