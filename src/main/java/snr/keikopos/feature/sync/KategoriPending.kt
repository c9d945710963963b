/*
 * Sorts queued STAND_ALONETransaction records into display categories by their type string, and
 * supplies the filtering, counting and summary text for the pending-send queue. kategoriPending is
 * the single mapping that every other function goes through, so saringPending and ringkasKategori
 * always agree on a row's category. Summary counts come back in enum declaration order, and only
 * for categories that have rows.
 */
package snr.keikopos.feature.sync

import snr.keikopos.global.formatDateTimeString
import snr.keikopos.global.formatNumber
import snr.keikopos.models.STAND_ALONETransaction

/** Kelompok transaksi antrean kirim, diturunkan dari jenis transaksinya. */
enum class KategoriPending(val label: String) {
    /**
     * Declaration order is the order ringkasKategori reports counts in, so reordering these
     * entries reorders that summary.
     */
    PENJUALAN("Penjualan"),
    PEMBELIAN("Pembelian"),
    RETUR("Retur"),
    PESANAN("Sales Order"),
    LAINNYA("Lainnya"),
}

/** Kategori jenis transaksi [type] (PENJUALAN, PEMBELIAN, RETUR_BELI, SALES_ORDER, ...). */
fun kategoriPending(type: String): KategoriPending = when {
    // The prefix check runs first, so every return type such as RETUR_BELI lands in RETUR; any
    // type not matched here or below falls to LAINNYA.
    type.startsWith("RETUR") -> KategoriPending.RETUR
    type == "PENJUALAN" -> KategoriPending.PENJUALAN
    type == "PEMBELIAN" -> KategoriPending.PEMBELIAN
    // SALES_ORDER goes under PESANAN, whose label is "Sales Order".
    type == "SALES_ORDER" -> KategoriPending.PESANAN
    else -> KategoriPending.LAINNYA
}

/** Waktu transaksi bila ada. */
fun waktuPending(tx: STAND_ALONETransaction): String? = tx.tanggal?.takeIf { it.isNotBlank() }

/** Nomor transaksi, diikuti waktunya bila ada. */
fun referensiPending(tx: STAND_ALONETransaction): String =
    waktuPending(tx)?.let { "${formatDateTimeString(it)} • ${tx.noTrx}" } ?: tx.noTrx

/**
 * Baris antrean yang cocok dengan [cari] (nomor atau jenis, tanpa beda huruf besar) dan [kategori]
 * (null = semua kategori).
 */
fun saringPending(items: List<STAND_ALONETransaction>, cari: String, kategori: KategoriPending?): List<STAND_ALONETransaction> {
    // A blank search trims to empty and matches everything, leaving only the category filter.
    // Otherwise the test is a case-insensitive substring on noTrx or type, e.g. "beli" matches
    // both PEMBELIAN and RETUR_BELI.
    val kata = cari.trim()
    return items.filter { tx ->
        (kategori == null || kategoriPending(tx.type) == kategori) &&
            (kata.isEmpty() || tx.noTrx.contains(kata, true) || tx.type.contains(kata, true))
    }
}

/** Jumlah baris per kategori (hanya kategori yang ada), urut seperti [KategoriPending]. */
fun ringkasKategori(items: List<STAND_ALONETransaction>): List<Pair<KategoriPending, Int>> {
    // Each row is categorised once and counted, and categories with no rows are absent from the
    // map.
    val jumlah = items.groupingBy { kategoriPending(it.type) }.eachCount()
    // Walking the enum entries instead of the map fixes the order and drops absent categories,
    // e.g. 2 RETUR and 5 PENJUALAN give [(PENJUALAN, 5), (RETUR, 2)].
    return KategoriPending.entries.mapNotNull { k -> jumlah[k]?.let { k to it } }
}

/** Kalimat ringkas isi antrean. */
fun teksRingkasPending(items: List<STAND_ALONETransaction>): String =
    if (items.isEmpty()) "Tidak ada transaksi yang menunggu dikirim."
    else "${formatNumber(items.size)} transaksi belum sampai ke server."

/** Saran untuk antrean [items] yang belum kosong. */
fun saranPending(items: List<STAND_ALONETransaction>): String =
    "Pastikan server bisa dihubungi lalu tekan Kirim Sekarang; " +
        "bila transaksi lama tetap tertahan, gunakan Kirim Ulang yang Hilang."
