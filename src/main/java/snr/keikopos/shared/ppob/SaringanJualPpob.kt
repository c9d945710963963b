/*
 * Turns the PPOB pricelist into what the cashier sees. It builds a display name with fallbacks and
 * filters to sellable products of one type that match every typed word.
 */
package snr.keikopos.shared.ppob

import snr.keikopos.db.entities.MoPulPricelistEntity
import snr.keikopos.models.MoPulPricelistModel

/** Nama tampil dan saringan katalog daftar harga PPOB prabayar yang dijual kasir. */
object SaringanJualPpob {
    /** Nama produk dari penyedia; bila kosong: brand lalu kode. */
    fun namaProduk(p: MoPulPricelistModel): String = nama(p.nama, p.brand, p.kode)

    /**
     * The entity falls back to operator only when brand is null. A blank brand is dropped later in
     * nama, which leaves just the kode.
     */
    fun namaProduk(p: MoPulPricelistEntity): String = nama(p.nama, p.brand ?: p.operator, p.kode)

    /**
     * A blank name gives brand and kode joined by a space: brand "ABC" and kode "ABC5" give "ABC
     * ABC5".
     */
    private fun nama(nama: String?, brand: String?, kode: String): String =
        nama?.trim()?.takeIf { it.isNotEmpty() } ?: listOfNotNull(brand?.trim()?.takeIf { it.isNotEmpty() }, kode).joinToString(" ")

    /** Produk yang boleh dijual: status kosong atau "active" (produk gangguan tidak ditawarkan). */
    fun bolehDijual(p: MoPulPricelistModel): Boolean = p.status.isNullOrBlank() || p.status.equals("active", ignoreCase = true)

    /**
     * Katalog untuk dipilih kasir: produk yang boleh dijual, ber-[tipe] itu (kosong = semua tipe),
     * yang kode, nama atau brand-nya memuat tiap kata di [kata]; urut harga lalu kode.
     */
    fun saring(katalog: List<MoPulPricelistModel>, tipe: String, kata: String): List<MoPulPricelistModel> {
        // Words are split on any run of whitespace. A blank kata gives no words, and all() over an
        // empty list is true, so every sellable product of the type is kept.
        val kataKata = kata.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        return katalog
            .filter { bolehDijual(it) && (tipe.isBlank() || it.tipe.trim().equals(tipe.trim(), ignoreCase = true)) }
            .filter { p -> kataKata.all { k -> listOf(p.kode, namaProduk(p), p.brand.orEmpty()).any { it.contains(k, ignoreCase = true) } } }
            .sortedWith(compareBy({ it.harga }, { it.kode }))
    }
}
