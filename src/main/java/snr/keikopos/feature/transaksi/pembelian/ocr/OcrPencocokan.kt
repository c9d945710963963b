/*
 * Pure helpers for matching a purchase invoice read by OCR against master data. `skorFuzzyNama`
 * feeds `carikandidatSupplier`. `normalisasiTanggalFaktur` turns printed dates into ISO text.
 * `tipePpnDariOcr` and `verifikasiTotalOcr` both accept a difference of at most the larger of Rp1
 * or 0.1% of the printed total. The remaining functions split matched rows for the cart and derive
 * unit cost and a suggested selling price. No state is shared, so the functions can be called in
 * any order.
 */
package snr.keikopos.feature.transaksi.pembelian.ocr

import java.time.LocalDate
import kotlin.math.abs
import snr.keikopos.models.SupplierModel

/**
 * Kemiripan dua nama barang/supplier, 0..100: rata-rata kemiripan kata (berapa kata [a] yang ada
 * di [b]) dan kemiripan pasangan huruf (Dice). Huruf besar/kecil dan tanda baca diabaikan.
 */
fun skorFuzzyNama(a: String, b: String): Int {
    // Splitting on anything outside a–z and 0–9 after lowercasing means other letters, such as
    // accented ones, act as separators, so "Café" yields the word "caf".
    fun kata(s: String) = s.lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotBlank() }
    val ka = kata(a)
    val kb = kata(b)
    // An empty side scores 0, which also keeps the division by `ka.size` below from dividing by
    // zero.
    if (ka.isEmpty() || kb.isEmpty()) return 0
    // This is the share of words of `a` found in `b`, either exactly or, when the word from `a`
    // has 3 or more letters, as a prefix in either direction. For example, "aqua 600ml" against
    // "aqua botol" gives 1 of 2 words, so 0.5.
    val skorKata = ka.count { x -> kb.any { it == x || (x.length >= 3 && (it.startsWith(x) || x.startsWith(it))) } }.toDouble() / ka.size
    // Words are joined with single spaces and any window containing a space is dropped, so a pair
    // never spans two words and one-letter words add no pairs.
    fun pasangan(l: List<String>) = l.joinToString(" ").windowed(2).filter { ' ' !in it }
    val pa = pasangan(ka)
    // `pb` is mutable so each pair of `b` is consumed by at most one equal pair of `a`, which
    // counts repeated pairs as a multiset.
    val pb = pasangan(kb).toMutableList()
    val sama = pa.count { pb.remove(it) }
    // The denominator recomputes the pair count of `b` because `pb` was shrunk by `remove`. For
    // example, "susu" against "susu" gives pairs su, us, su on each side, so `sama` is 3 and Dice
    // is 2·3/6 = 1.
    val dice = if (pa.isEmpty() && pb.isEmpty()) 0.0 else 2.0 * sama / (pa.size + pasangan(kb).size)
    // The result averages the word score and Dice, then truncates to an integer; a word score of
    // 0.5 and Dice of 0.6 give 55.
    return ((skorKata + dice) / 2.0 * 100).toInt().coerceIn(0, 100)
}

/** Supplier master yang namanya paling mirip [nama] (atau [brand]), dengan skornya; null bila tak ada supplier. */
fun carikandidatSupplier(nama: String, brand: String?, suppliers: List<SupplierModel>): Pair<SupplierModel, Double>? =
    suppliers.map { s ->
        val skor = maxOf(skorFuzzyNama(nama, s.nama), brand?.let { skorFuzzyNama(it, s.nama) } ?: 0)
        // The brand is scored separately and the higher score is kept. `maxByOrNull` gives null
        // for an empty list and keeps the first supplier on ties.
        s to skor.toDouble()
    }.maxByOrNull { it.second }

/** Harga per satuan terkecil: [hargaSatuan] dibagi [konversi] (konversi tak positif dianggap 1). */
fun hppPerSatuanTerkecil(hargaSatuan: Double, konversi: Double): Double =
    if (konversi > 0.0 && konversi.isFinite()) hargaSatuan / konversi else hargaSatuan

/**
 * These are three-letter month prefixes matched with `startsWith`; index + 1 is the month number.
 */
private val BULAN = listOf("jan", "feb", "mar", "apr", "mei", "jun", "jul", "agu", "sep", "okt", "nov", "des")

/**
 * Tanggal faktur menjadi "yyyy-MM-dd". Menerima yyyy-MM-dd, dd/MM/yyyy, dd-MM-yyyy, dd.MM.yy dan
 * "5 Januari 2025" (nama bulan Indonesia/Inggris); null bila tak terbaca.
 */
fun normalisasiTanggalFaktur(teks: String?): String? {
    // Null input gives null, and lowercasing lets month names match the lowercase patterns.
    val t = teks?.trim()?.lowercase() ?: return null
    // A two-digit year becomes 2000 + year. `LocalDate.of` throws on an impossible date such as
    // day 31 of month 2, and `runCatching` turns that into null.
    fun jadi(th: Int, bl: Int, hr: Int) = runCatching { LocalDate.of(if (th < 100) 2000 + th else th, bl, hr).toString() }.getOrNull()
    // The patterns are anchored only at the start, so trailing text such as a time is ignored.
    // Each pattern returns as soon as it matches, even when the date is invalid, so later patterns
    // are not tried.
    Regex("""^(\d{4})-(\d{1,2})-(\d{1,2})""").find(t)?.let { val (y, m, d) = it.destructured; return jadi(y.toInt(), m.toInt(), d.toInt()) }
    // This pattern is day first with `/`, `.` or `-` in any mix; "05.01.25" gives 2025-01-05.
    Regex("""^(\d{1,2})[/.-](\d{1,2})[/.-](\d{2,4})""").find(t)?.let { val (d, m, y) = it.destructured; return jadi(y.toInt(), m.toInt(), d.toInt()) }
    Regex("""^(\d{1,2})\s+([a-z]+)\s+(\d{2,4})""").find(t)?.let {
        val (d, b, y) = it.destructured
        // English spellings whose prefix differs from the Indonesian one (may, aug, oct, dec) are
        // mapped explicitly, so "5 August 2025" finds "agu" and gives month 8. Other English names
        // share the prefix.
        val bl = BULAN.indexOfFirst { p -> b.startsWith(p) || (p == "mei" && b.startsWith("may")) || (p == "agu" && b.startsWith("aug")) || (p == "okt" && b.startsWith("oct")) || (p == "des" && b.startsWith("dec")) }
        // An unrecognised month word falls through to null.
        if (bl >= 0) return jadi(y.toInt(), bl + 1, d.toInt())
    }
    return null
}

/** Pisahkan hasil baca: baris yang sudah cocok dengan barang lokal (masuk keranjang) dan yang belum. */
fun pisahkanOcrUntukCart(items: List<OcrItemResult>): Pair<List<OcrItemResult>, List<OcrItemResult>> =
    items.partition { it.matched && !it.barangKode.isNullOrBlank() }

/**
 * Cara PPN faktur dari angka tercetaknya: tanpa PPN bila PPN 0; PPN ditambahkan (EXCLUDED) bila
 * total = DPP + PPN; sudah termasuk (INCLUDED) bila total = DPP. Null bila tak bisa ditentukan.
 */
fun tipePpnDariOcr(dpp: Double?, ppnAmount: Double?, totalTercetak: Double?): TipePpnOcr? {
    // Without a printed PPN amount the type cannot be decided.
    val ppn = ppnAmount ?: return null
    // A zero or negative PPN means NON_PPN even when DPP or the total is missing.
    if (ppn <= 0.0) return TipePpnOcr.NON_PPN
    if (dpp == null || totalTercetak == null) return null
    // The tolerance is the larger of Rp1 or 0.1% of the total; a total of 11,100,000 allows
    // 11,100.
    val batas = maxOf(1.0, totalTercetak * 0.001)
    return when {
        // EXCLUDED is tested first. For example, DPP 10,000,000 plus PPN 1,100,000 against a total
        // of 11,100,000 gives EXCLUDED.
        abs(dpp + ppn - totalTercetak) <= batas -> TipePpnOcr.EXCLUDED
        abs(dpp - totalTercetak) <= batas -> TipePpnOcr.INCLUDED
        else -> null
    }
}

/**
 * Harga jual usulan untuk HPP baru dengan markup lama (harga lama / HPP lama); null bila HPP atau
 * harga lama tidak ada.
 */
fun usulanHargaJualMarkupLama(hppLama: Double?, hargaLama: Double?, hppBaruInput: Double): Double? {
    // A missing or non-positive old HPP or old price gives null, which also prevents dividing by
    // zero.
    if (hppLama == null || hppLama <= 0.0 || hargaLama == null || hargaLama <= 0.0) return null
    // The old markup ratio is kept: old HPP 8,000 and old price 10,000 with a new HPP of 9,000
    // give 11,250.
    return hppBaruInput * hargaLama / hppLama
}

/** Hasil cek jumlah baris terhadap total tercetak; [selisih] = tercetak − hitungan. */
data class VerifikasiTotalOcr(val totalTercetak: Double, val totalHitung: Double, val selisih: Double, val cocok: Boolean)

/**
 * Bandingkan jumlah baris (qty × harga − diskon, ditambah PPN bila PPN ditambahkan) dengan total
 * tercetak. Cocok bila selisihnya tak lebih dari Rp1 atau 0,1% total. Null tanpa total tercetak.
 */
fun verifikasiTotalOcr(items: List<OcrItemResult>, totalTercetak: Double?, ppnAmount: Double?, tipe: TipePpnOcr): VerifikasiTotalOcr? {
    /**
     * A zero or negative printed total counts as absent.
     */
    val tercetak = totalTercetak?.takeIf { it > 0.0 } ?: return null
    /**
     * Each row's discount is subtracted as an amount, not a percentage.
     */
    val baris = items.sumOf { it.qty * it.hargaSatuan - it.discount }
    /**
     * PPN is added only for EXCLUDED, and a missing amount counts as 0.
     */
    val hitung = baris + if (tipe == TipePpnOcr.EXCLUDED) (ppnAmount ?: 0.0) else 0.0
    val selisih = tercetak - hitung
    /**
     * This uses the same tolerance as `tipePpnDariOcr`. A printed 100,000 against a computed
     * 99,950 gives `selisih` 50 and a limit of 100, so `cocok` is true.
     */
    return VerifikasiTotalOcr(tercetak, hitung, selisih, abs(selisih) <= maxOf(1.0, tercetak * 0.001))
}
