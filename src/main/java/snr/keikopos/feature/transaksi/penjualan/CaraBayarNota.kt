/*
 * Classifies how a sales note was paid from its method text and amounts, and turns that into a
 * display label. `caraBayarNota` is the core; `labelCaraBayarNota` maps its result to text.
 * `akunBankNota` and `namaBankDipilih` resolve which bank account applies and how it is shown.
 * Method names are compared against `MetodeBayarJual` constants.
 */
package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.feature.transaksi.penjualan.logic.NotaPembayaran

/** Cara bayar satu nota, dibaca dari metode bayar dan nominal pembayarannya. */
enum class CaraBayarNota { TUNAI, DEBET_QRIS, KARTU_KREDIT, BG, POINT, MIX, PIUTANG }

/**
 * BG dan kartu kredit mengikuti metodenya; selain itu dari nominal: tanpa bayar = piutang, lebih
 * dari satu jenis (tunai, non tunai, point) = campuran.
 */
fun caraBayarNota(metodeBayar: String?, bayar: Double?, nonTunai: Double?, pointPay: Double?): CaraBayarNota {
    // The method is trimmed and lowercased before comparing. BG and credit card win even when no
    // amount was paid.
    when (metodeBayar?.trim()?.lowercase()) {
        MetodeBayarJual.BG -> return CaraBayarNota.BG
        MetodeBayarJual.KARTU_KREDIT -> return CaraBayarNota.KARTU_KREDIT
    }
    // A null or non-positive `bayar` means PIUTANG, even if a non-cash amount is set.
    if ((bayar ?: 0.0) <= 0.0) return CaraBayarNota.PIUTANG
    // Cash counts only when `tunaiMasukLaci`, called with 0 as its fourth argument, gives a
    // positive amount.
    val tunai = NotaPembayaran.tunaiMasukLaci(bayar, nonTunai, pointPay, 0.0) > 0.0
    val kartu = (nonTunai ?: 0.0) > 0.0
    val point = (pointPay ?: 0.0) > 0.0
    return when {
        // More than one kind gives MIX: cash with card is MIX, card alone is DEBET_QRIS and point
        // alone is POINT.
        listOf(tunai, kartu, point).count { it } > 1 -> CaraBayarNota.MIX
        kartu -> CaraBayarNota.DEBET_QRIS
        point -> CaraBayarNota.POINT
        else -> CaraBayarNota.TUNAI
    }
}

/** Label cara bayar nota; null bila nota tak punya metode maupun pembayaran. */
fun labelCaraBayarNota(metodeBayar: String?, bayar: Double?, nonTunai: Double?, pointPay: Double?): String? {
    // Only when all four inputs are absent is the result null; `bayar` of 0.0 rather than null
    // still gives "Piutang".
    if (metodeBayar.isNullOrBlank() && bayar == null && nonTunai == null && pointPay == null) return null
    return when (caraBayarNota(metodeBayar, bayar, nonTunai, pointPay)) {
        CaraBayarNota.TUNAI -> "Tunai"
        CaraBayarNota.DEBET_QRIS -> "Debet/QRIS"
        CaraBayarNota.KARTU_KREDIT -> "Kartu Kredit"
        CaraBayarNota.BG -> "BG"
        CaraBayarNota.POINT -> "Point"
        CaraBayarNota.MIX -> "Campuran"
        CaraBayarNota.PIUTANG -> "Piutang"
    }
}

/** Akun bank/EDC nota; hanya bila ada pembayaran non tunai atau metodenya kartu/BG. */
fun akunBankNota(metodeBayar: String?, bank: String?, nonTunai: Double): String? {
    val b = bank?.trim().orEmpty()
    if (b.isEmpty()) return null
    // The bank is kept when there is a non-cash amount, the method uses the card panel, or the
    // method is BG.
    val pakaiBank = nonTunai > 0.0 || MetodeBayarJual.pakaiPanelKartu(metodeBayar) || metodeBayar?.trim()?.lowercase() == MetodeBayarJual.BG
    return b.takeIf { pakaiBank }
}

/** Teks akun bank terpilih dari daftar ("KODE - Nama"); kode yang tak ada di daftar tampil apa adanya. */
fun namaBankDipilih(selectedBank: String, availableBanks: List<String>): String {
    if (selectedBank.isBlank()) return ""
    // An entry matches exactly or by its code before " - ", so "K01" finds "K01 - Kas Bank"; with
    // no match the raw code is returned.
    return availableBanks.firstOrNull { it == selectedBank || it.substringBefore(" - ").trim() == selectedBank } ?: selectedBank
}
