package snr.keikopos.feature.transaksi.penjualan

import java.util.Locale
import snr.keikopos.models.MoPulPricelistModel
import snr.keikopos.shared.ppob.SaringanJualPpob

/** Hasil menyelesaikan kode produk dari ketikan kasir + nomor + tipe. */
sealed class HasilKodePpob {
    /** Input bukan nominal (atau kode persis di katalog) — pakai parser kode biasa. */
    object BukanNominal : HasilKodePpob()

    /** Tepat satu produk cocok — langsung dipakai tanpa dialog. */
    data class Selesai(val produk: KodePpobHasil) : HasilKodePpob() {
        val hasil: KodePpobHasil get() = produk
    }

    /** Lebih dari satu produk cocok — pilih lewat daftar harga (cegah salah pilih). */
    data class Ambigu(val nominal: Int, val kandidat: List<KodePpobHasil>) : HasilKodePpob()

    /** Nominal tak ada di daftar harga untuk tipe (dan brand nomor) ini. */
    data class TidakAda(
        val nominal: Int,
        val brand: String? = null,
        val tipe: String = ""
    ) : HasilKodePpob()
}

/** Satu produk akhir: kode + nama + harga + detail singkat untuk pesan. */
data class KodePpobHasil(
    val kode: String,
    val nama: String,
    val harga: Double,
    val nominal: Int,
    val brand: String
)

/** Kode awalan seluler per operator (empat digit awal nomor). */
private val PREFIKS_OPERATOR: List<Pair<String, List<String>>> = listOf(
    "TELKOMSEL" to listOf("0811", "0812", "0813", "0821", "0822", "0823", "0851", "0852", "0853"),
    "INDOSAT" to listOf("0814", "0815", "0816", "0855", "0856", "0857", "0858"),
    "XL" to listOf("0817", "0818", "0819", "0859", "0877", "0878"),
    "AXIS" to listOf("0831", "0832", "0833", "0838"),
    "THREE" to listOf("0895", "0896", "0897", "0898", "0899"),
    "SMARTFREN" to listOf("0881", "0882", "0883", "0884", "0885", "0886", "0887", "0888", "0889")
)

/** Pola nominal rupiah di dalam nama produk katalog, termasuk format ribuan "50.000". */
private val POLA_NOMINAL = Regex("""(\d{1,3}(?:\.\d{3})+|\d{4,})""")

private const val TIPE_PLN = "pln"

/** Normalisasi nomor HP kasir ke format 0xxx. */
fun normalkanNomorHp(nomor: String?): String {
    var n = nomor?.trim().orEmpty().filter { it.isDigit() }
    n = when {
        // A "62" country prefix becomes "0", so "628123" turns into "08123"; a bare "8123" also
        // becomes "08123".
        n.startsWith("62") -> "0" + n.drop(2)
        n.startsWith("8") -> "0$n"
        else -> n
    }
    return n
}

/**
 * Brand operator dari empat digit awal nomor. Null kalau prefiks tidak dikenal
 * atau nomor terlalu pendek.
 */
fun brandDariNomorHp(nomor: String?): String? {
    val hp = normalkanNomorHp(nomor)
    // Fewer than four digits cannot hold an operator prefix.
    if (hp.length < 4) return null
    val prefiks = hp.take(4)
    return PREFIKS_OPERATOR.firstOrNull { prefiks in it.second }?.first
}

/**
 * Tafsir ketikan kasir sebagai nominal rupiah. Mengembalikan daftar kandidat
 * (boleh ambigu: "50" bisa Rp50 rb atau Rp50, "50k" = Rp50 rb). Kosong = bukan nominal.
 */
fun kandidatNominal(input: String?): List<Int> {
    val teks = input?.trim()?.lowercase()?.replace(" ", "").orEmpty()
    if (teks.isEmpty()) return emptyList()
    val berSufiksRibu = teks.endsWith("ribu") || teks.endsWith("rb") || teks.endsWith("k")
    val angka = teks
        .removeSuffix("ribu")
        .removeSuffix("rb")
        .removeSuffix("k")
        // Titik/koma pemisah ribuan dibuang.
        .replace(".", "")
        .replace(",", "")
    if (angka.isEmpty() || !angka.all { it.isDigit() }) return emptyList()
    val nilai = angka.toLongOrNull() ?: return emptyList()
    if (nilai <= 0) return emptyList()
    val kandidat = mutableListOf<Int>()
    if (berSufiksRibu) {
        // The overflow check runs in Long before narrowing, so a value past Int.MAX_VALUE is
        // dropped rather than wrapped into a wrong nominal.
        if (nilai * 1000 <= Int.MAX_VALUE) kandidat.add((nilai * 1000).toInt())
    } else {
        // "50" tanpa sufiks → Rp50 rb lebih dulu; angka ≥ 4 digit sudah rupiah penuh.
        if (angka.length <= 3 && nilai * 1000 <= Int.MAX_VALUE) kandidat.add((nilai * 1000).toInt())
        if (nilai <= Int.MAX_VALUE) kandidat.add(nilai.toInt())
    }
    // "0" inputs are already rejected, but a value like "1" without suffix yields 1000 and 1;
    // distinct guards against equal entries.
    return kandidat.distinct()
}

/** Kode berbentuk nominal ("50000", "50.000", "50rb") — bukan kode huruf/angka biasa. */
fun kelihatanSepertiNominal(input: String?): Boolean = kandidatNominal(input).isNotEmpty()

/** Angka nominal pertama pada nama produk (format ribuan atau ≥ 4 digit). */
fun nominalDariNamaProduk(nama: String?): Int? {
    val n = nama?.trim().orEmpty()
    if (n.isEmpty()) return null
    val hasil = POLA_NOMINAL.find(n) ?: return null
    return hasil.value.replace(".", "").toIntOrNull()
}

/** Brand produk: teks di depan nominal (atau kata pertama) pada nama produk. */
fun brandDariNamaProduk(nama: String?): String {
    val n = nama?.trim().orEmpty()
    if (n.isEmpty()) return ""
    // Without a nominal the cut falls at the first space, or the whole name if there is none; e.g.
    // "Telkomsel 50.000" cuts before "50.000".
    val posisiNominal = POLA_NOMINAL.find(n)?.range?.first ?: (n.indexOf(' ').takeIf { it > 0 } ?: n.length)
    return n.substring(0, posisiNominal)
        .filter { it.isLetter() || it == '.' || it == ' ' }
        .trim()
        .uppercase()
        .trim('.', ' ')
        .let { b ->
            when {
                b == "TRI" -> "THREE"
                b == "INDOSAT OOREDOO" -> "INDOSAT"
                // When only digits or symbols precede the nominal, the first word is used as the
                // brand instead of an empty string.
                b.isBlank() -> n.substringBefore(' ').uppercase()
                else -> b
            }
        }
}

/**
 * The trailing space stops "XL" from matching a brand like "XLX" while still accepting "XL DATA".
 */
private fun brandCocok(brandProduk: String, brand: String): Boolean =
    brandProduk == brand || brandProduk.startsWith("$brand ")

/**
 * Selesaikan kode dari ketikan kasir, katalog daftar harga,
 * nomor tujuan, dan tipe transaksi yang dipilih kasir.
 */
fun selesaikanKodePpob(
    katalog: List<MoPulPricelistModel>,
    kodeInput: String?,
    nomorHp: String?,
    tipeDipilih: String?
): HasilKodePpob {
    val input = kodeInput?.trim().orEmpty()
    val kandidat = kandidatNominal(input)
    if (kandidat.isEmpty()) return HasilKodePpob.BukanNominal

    // Kode persis ada di katalog → bukan nominal, serahkan ke parser kode biasa.
    if (katalog.any { it.kode.equals(input, ignoreCase = true) }) return HasilKodePpob.BukanNominal

    val tipe = tipeDipilih?.trim()?.lowercase().orEmpty()

    val utama = cobaSatuKategori(katalog, kandidat, nomorHp, tipe)
    // Only an unambiguous match returns early; Ambigu and TidakAda still let the PLN fallback run.
    if (utama is HasilKodePpob.Selesai) return utama
    // Tipe bukan PLN tapi nomor khas ID PLN → coba PLN juga.
    if (tipe != TIPE_PLN && kelihatanSepertiIdpelPln(nomorHp)) {
        val pln = cobaSatuKategori(katalog, kandidat, nomorHp, TIPE_PLN)
        // TidakAda dari PLN tidak menutupi hasil pertama; hanya Selesai/Ambigu yang menang.
        if (pln is HasilKodePpob.Selesai || pln is HasilKodePpob.Ambigu) return pln
    }
    // If PLN found nothing, the original result, including its TidakAda brand and type, is kept
    // for the message.
    return utama
}

private fun cobaSatuKategori(
    katalog: List<MoPulPricelistModel>,
    kandidat: List<Int>,
    nomorHp: String?,
    tipe: String
): HasilKodePpob {
    // A blank type searches the whole catalog without category filtering.
    val baris = if (tipe.isBlank()) katalog
    else katalog.filter { it.tipe.trim().lowercase() == tipe }
    // Operator filtering applies only to "pulsa"; for other types brandNomor stays null and every
    // brand passes.
    val brandNomor = if (tipe == "pulsa") brandDariNomorHp(nomorHp) else null
    // The first nominal with any match wins; a later candidate is never tried once an earlier one
    // gives one or more products.
    for (nominal in kandidat) {
        val cocok = baris
            .filter { nominalDariNamaProduk(SaringanJualPpob.namaProduk(it)) == nominal }
            .filter { brandNomor == null || brandCocok(brandDariNamaProduk(SaringanJualPpob.namaProduk(it)), brandNomor) }
            .map { KodePpobHasil(it.kode, SaringanJualPpob.namaProduk(it), it.harga, nominal, brandDariNamaProduk(SaringanJualPpob.namaProduk(it))) }
            .distinctBy { it.kode.lowercase() }
        when {
            cocok.size == 1 -> return HasilKodePpob.Selesai(cocok.first())
            cocok.size > 1 -> return HasilKodePpob.Ambigu(nominal, cocok)
        }
    }
    // The message reports the first candidate, which is the thousands reading when one exists,
    // e.g. "50" reports Rp50.000.
    return HasilKodePpob.TidakAda(kandidat.first(), brandNomor, tipe)
}

/** ID pelanggan PLN patut disangka: digit tanpa awalan 0/62 yang lolos validasi ID PLN. */
private fun kelihatanSepertiIdpelPln(nomor: String?): Boolean {
    val n = nomor?.trim().orEmpty().filter { it.isDigit() }
    // Numbers starting with 0 or 62 are treated as phone numbers, never as PLN customer IDs.
    if (n.isEmpty() || n.startsWith("0") || n.startsWith("62")) return false
    return validasiIdpelPln(n) == null
}

/** Produk katalog untuk kode persis (tanpa membedakan huruf besar/kecil). */
fun produkKatalogUntukKode(katalog: List<MoPulPricelistModel>, kode: String?): KodePpobHasil? {
    val k = kode?.trim().orEmpty()
    if (k.isEmpty()) return null
    return katalog.firstOrNull { it.kode.equals(k, ignoreCase = true) }
        ?.let { KodePpobHasil(it.kode, SaringanJualPpob.namaProduk(it), it.harga, nominalDariNamaProduk(SaringanJualPpob.namaProduk(it)) ?: 0, brandDariNamaProduk(SaringanJualPpob.namaProduk(it))) }
}

/**
 * Groups digits from the right, e.g. 50000 becomes "Rp50.000"; meant for non-negative values.
 */
private fun rupiah(nominal: Int): String =
    "Rp" + nominal.toString().reversed().chunked(3).joinToString(".").reversed()

/**
 * Pesan untuk kasir kalau kode PPOB belum bisa dipakai. Null berarti
 * kode bukan nominal atau sudah terselesaikan.
 */
fun pesanKodePpobBelumBisaDipakai(hasil: HasilKodePpob): String? = when (hasil) {
    is HasilKodePpob.BukanNominal, is HasilKodePpob.Selesai -> null
    is HasilKodePpob.Ambigu -> {
        val daftar = hasil.kandidat.joinToString(", ") { it.kode }
        "Nominal ${rupiah(hasil.nominal)} cocok dengan ${hasil.kandidat.size} produk ($daftar). " +
            "Pilih produknya dari daftar harga (ikon Cari di kolom Kode) — jangan diketik singkat, salah pilih berarti salah produk."
    }
    is HasilKodePpob.TidakAda -> {
        val brand = hasil.brand?.let { " $it" }.orEmpty()
        val tipe = hasil.tipe.ifBlank { "kategori ini" }
        "Nominal ${rupiah(hasil.nominal)} tidak ada di daftar harga$brand untuk $tipe. " +
            "Pilih dari daftar harga (ikon Cari), atau tekan Reload kalau daftar harga baru berubah."
    }
}
