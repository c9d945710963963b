/*
 * Decides whether a prepaid PPOB product needs its destination checked before purchase, and runs
 * that check. jenisPraBeli sorts a product into PLN, e-money, game or no check. cekPraBeliPpob
 * then validates the number and calls one of the lookup functions passed in, turning the reply
 * into StatusPraBeli.Lanjut or Blokir. ringkasPraBeli turns a Lanjut into one line for the
 * cashier. The view-model lookups at the bottom each pass tanyaPelangganPpob a lambda that builds
 * an empty IAKResponse.
 */
package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.shared.network.IAKResponse

// Cek pra-beli PPOB prabayar: produk yang nomor tujuannya diperiksa dulu sebelum dibeli.

/** Jenis pemeriksaan nomor sebelum beli. */
enum class JenisPraBeli { TIDAK_PERLU, PLN, EWALLET, GAME }

/** Hasil pemeriksaan: [Lanjut] dengan nomor yang dipakai, atau [Blokir] dengan alasannya. */
sealed class StatusPraBeli {
    data class Lanjut(
        val nomorPakai: String,
        val nama: String = "",
        val detail: String = "",
        val jenisNomor: String = "",
    ) : StatusPraBeli()

    data class Blokir(val pesan: String) : StatusPraBeli()
}

/** Token listrik: tipe "pln", nama layanan memuat PLN, atau kode produk memuat "pln". */
fun adalahProdukPln(serviceCode: String?, service: String?, kodeProduk: String?): Boolean =
    serviceCode.equals("pln", ignoreCase = true) ||
        service.orEmpty().contains("PLN", ignoreCase = true) ||
        kodeProduk.orEmpty().contains("pln", ignoreCase = true)

/** PLN diperiksa IDPEL-nya, e-money/e-wallet akunnya, game akun game-nya; lainnya tidak perlu. */
fun jenisPraBeli(serviceCode: String?, kodeProduk: String?, service: String?): JenisPraBeli = when {
    // The PLN test comes first, so it wins over serviceCode. For example, serviceCode "game" with
    // a product code containing "pln" is treated as PLN.
    adalahProdukPln(serviceCode, service, kodeProduk) -> JenisPraBeli.PLN
    serviceCode.equals("etoll", ignoreCase = true) -> JenisPraBeli.EWALLET
    serviceCode.equals("game", ignoreCase = true) -> JenisPraBeli.GAME
    else -> JenisPraBeli.TIDAK_PERLU
}

/**
 * TIDAK_PERLU gives an empty label, so callers can check for a blank label to hide it.
 */
fun labelJenisPraBeli(jenis: JenisPraBeli): String = when (jenis) {
    JenisPraBeli.PLN -> "ID Pelanggan PLN"
    JenisPraBeli.EWALLET -> "Akun E-Money"
    JenisPraBeli.GAME -> "Akun Game"
    JenisPraBeli.TIDAK_PERLU -> ""
}

/** Null bila [nomor] sah sebagai nomor meter / IDPEL PLN (11–12 digit angka), selain itu pesannya. */
fun validasiIdpelPln(nomor: String?): String? {
    val n = nomor?.trim().orEmpty()
    // "123456789012" passes. "1234-567890" fails because of the dash, and null is reported as an
    // empty number in the message.
    return if (n.length in 11..12 && n.all { it.isDigit() }) null
    else "Nomor meter / IDPEL PLN harus 11–12 digit angka (sekarang: \"$n\")."
}

/** Nama game tanpa nominal dan tanda baca, huruf kecil: "Mobile Legends 86 Diamonds" → "mobilelegends". */
fun normNamaGame(nama: String?): String =
    nama.orEmpty().takeWhile { !it.isDigit() }.filter { it.isLetter() }.lowercase()

/**
 * Periksa nomor [hp] sebelum beli menurut [jenis]. PLN: IDPEL harus 11–12 digit, lalu ditanyakan
 * lewat [cekPrabayar]; e-money lewat [cekEwallet]; game lewat [cekGame] dengan [gameCode]-nya.
 * Jawaban rc "00" memberi data pelanggan; "TIDAK_DIVERIFIKASI" (penyedia tidak bisa menanyakan)
 * tetap lanjut dengan nomor yang diketik; jawaban lain memblokir pembelian.
 */
internal suspend fun cekPraBeliPpob(
    hp: String,
    jenis: JenisPraBeli,
    gameCode: String?,
    cekPrabayar: suspend (String) -> IAKResponse,
    cekEwallet: suspend (String) -> IAKResponse,
    cekGame: suspend (String) -> IAKResponse,
): StatusPraBeli {
    val nomor = hp.trim()
    val jawab = when (jenis) {
        // Products that need no check continue at once with the trimmed number and no lookup.
        JenisPraBeli.TIDAK_PERLU -> return StatusPraBeli.Lanjut(nomor)
        JenisPraBeli.PLN -> {
            // An invalid IDPEL blocks the purchase before any lookup is made.
            validasiIdpelPln(nomor)?.let { return StatusPraBeli.Blokir(it) }
            cekPrabayar(nomor)
        }
        JenisPraBeli.EWALLET -> cekEwallet(nomor)
        // Games are looked up by gameCode, not by the typed number. A null gameCode becomes an
        // empty string.
        JenisPraBeli.GAME -> cekGame(gameCode.orEmpty())
    }
    return when {
        // The number in use becomes the reply's sn when sn is not blank, and the typed number
        // otherwise.
        jawab.rc == "00" -> StatusPraBeli.Lanjut(
            nomorPakai = jawab.sn?.takeIf { it.isNotBlank() } ?: nomor,
            nama = jawab.tr_name.orEmpty(),
            detail = jawab.message.orEmpty(),
        )
        // rc is tested first, so a reply with rc "00" is never treated as unverified, whatever its
        // status.
        jawab.status == "TIDAK_DIVERIFIKASI" -> StatusPraBeli.Lanjut(nomor, detail = jawab.message.orEmpty())
        else -> StatusPraBeli.Blokir(pesanGalatRespons(jawab.rc, jawab.status, jawab.message))
    }
}

/** Ringkasan hasil cek untuk kasir: nama (atau nomor) dan detailnya. */
fun ringkasPraBeli(hasil: StatusPraBeli.Lanjut): String =
    listOf(hasil.nama.ifBlank { hasil.nomorPakai }, hasil.detail).filter { it.isNotBlank() }.joinToString(" • ")

// Penyedia tidak punya tanya-pelanggan (lihat tanyaPelangganPpob), jadi tidak ada yang ditanyakan.
internal suspend fun PenjualanViewModel.cekPrabayar(nomor: String): IAKResponse = tanyaPelangganPpob { IAKResponse() }

internal suspend fun PenjualanViewModel.cekEwallet(nomor: String): IAKResponse = tanyaPelangganPpob { IAKResponse() }

internal suspend fun PenjualanViewModel.cekGame(gameCode: String): IAKResponse = tanyaPelangganPpob { IAKResponse() }
