/*
 * Builds one cashier's recap from transaction documents for a date range. It keeps that user's
 * documents inside the range and splits them by document type. For each type it builds components
 * whose rows hold the non-negligible per-document values. It then derives net cash and non-cash
 * totals and the gap to the cashier's deposit, and packs them into an RSalesDailyUser inside a
 * RekapKasirHarian. Dates are compared as plain strings, so they order by day only when they share
 * a year-first, zero-padded form.
 */
package snr.keikopos.feature.laporan.rekap_kasir

import snr.keikopos.global.ArahUang
import snr.keikopos.models.RSalesDailyUser

/* Urutan baris komponen rekap kasir beserta labelnya. */
val URUTAN_KOMPONEN: List<Pair<String, String>> = listOf(
    "penjualan" to "Penjualan",
    "jual_tunai" to "  - Tunai",
    "jual_nontunai" to "  - Non Tunai",
    "jual_kredit" to "  - Kredit",
    "jual_point" to "  - Tukar Point",
    "piutang_tunai" to "Terima Piutang",
    "hutang_tunai" to "Bayar Hutang",
    "beli_tunai" to "Pembelian",
    "biaya_tunai" to "Biaya Operasional",
    "retur_jual_tunai" to "Retur Jual",
    "retur_beli_tunai" to "Retur Beli",
    "kas_keluar" to "(-) Kas Keluar",
    "kas_masuk" to "(+) Kas Masuk",
)

/* Keterangan cara bayar: "BG <nomor>" bila ada nomor BG, selain itu gabungan
 * Tunai / Non Tunai (dengan nama bank bila ada) / Point. */
fun labelCaraBayar(
    tunai: Double,
    nonTunai: Double,
    point: Double = 0.0,
    noBG: String? = null,
    bank: String? = null,
): String {
    // A non-blank BG number overrides every amount; for example, noBG "123" with tunai 50000 gives
    // "BG 123".
    if (!noBG.isNullOrBlank()) return "BG $noBG"
    // Only amounts above zero add a part, so tunai 10000, nonTunai 5000 and point 0 with a blank
    // bank give "Tunai + Non Tunai", while all-zero amounts give a string with no parts.
    val bagian = mutableListOf<String>()
    if (tunai > 0.0) bagian.add("Tunai")
    if (nonTunai > 0.0) bagian.add(if (bank.isNullOrBlank()) "Non Tunai" else "Non Tunai ($bank)")
    if (point > 0.0) bagian.add("Point")
    return bagian.joinToString(" + ")
}

/* Arah aliran uang per komponen. */
fun arahKomponen(kunci: String): ArahUang = when (kunci) {
    "piutang_tunai", "kas_masuk", "retur_beli_tunai" -> ArahUang.MASUK
    "beli_tunai", "hutang_tunai", "biaya_tunai", "retur_jual_tunai", "kas_keluar" ->
        ArahUang.KELUAR
    else -> ArahUang.NETRAL
}

/* Dokumen masuk rentang bila tanggal transaksinya (10 karakter pertama)
 * berada di antara [dari, sampai]. */
private fun dalamRentang(tanggal: String?, dari: String, sampai: String): Boolean {
    // A null date excludes the document. Both the date and the bounds are cut to their first 10
    // characters, so a time suffix is ignored and both ends of the range include the whole day.
    val hari = tanggal?.take(10) ?: return false
    return hari >= dari.take(10) && hari <= sampai.take(10)
}

/**
 * Both ids are trimmed and compared without case; a null document id never matches, because the
 * null receiver is only equal to a null argument.
 */
private fun userIdSama(a: String?, b: String): Boolean =
    a?.trim().equals(b.trim(), ignoreCase = true)

/* User yang punya transaksi pada rentang tanggal, menurut tanggal transaksi. */
fun kasirDalamRentang(
    dokumen: List<DokumenRekap>,
    dari: String,
    sampai: String,
): List<String> =
    dokumen
        .asSequence()
        .filter { dalamRentang(it.tanggal, dari, sampai) }
        .mapNotNull { it.userId?.trim()?.takeIf { s -> s.isNotEmpty() } }
        .distinctBy { it.lowercase() }
        .sortedBy { it.lowercase() }
        .toList()

/**
 * Recaps one user's documents in the range, where modal is the opening cash and setoran the amount
 * handed in; the result is always built with isFinal false.
 */
fun hitungRekapKasir(
    userId: String,
    dari: String,
    sampai: String,
    modal: Double,
    setoran: Double,
    dokumen: List<DokumenRekap>,
): RekapKasirHarian {
    // Every later sum reads only from this list, so a document outside the user or range affects
    // no value.
    val milik =
        dokumen.filter { userIdSama(it.userId, userId) && dalamRentang(it.tanggal, dari, sampai) }
    // Documents whose type is not requested below are dropped from the recap entirely.
    fun by(jenis: JenisDokumen) = milik.filter { it.jenis == jenis }
    val jual = by(JenisDokumen.JUAL)
    val beli = by(JenisDokumen.BELI)
    val piutang = by(JenisDokumen.PIUTANG)
    val hutang = by(JenisDokumen.HUTANG)
    val biaya = by(JenisDokumen.BIAYA)
    val returJual = by(JenisDokumen.RETUR_JUAL)
    val returBeli = by(JenisDokumen.RETUR_BELI)
    val kasMasuk = by(JenisDokumen.KAS_MASUK)
    val kasKeluar = by(JenisDokumen.KAS_KELUAR)

    // Keys and labels repeat URUTAN_KOMPONEN in the same order; jual_kredit takes each sale's
    // unpaid sisa rather than a cash amount.
    val komponen =
        listOf(
            komponenRekap("penjualan", "Penjualan", jual) { it.total },
            komponenRekap("jual_tunai", "  - Tunai", jual) { it.tunai },
            komponenRekap("jual_nontunai", "  - Non Tunai", jual) { it.nonTunai },
            komponenRekap("jual_kredit", "  - Kredit", jual) { it.sisa },
            komponenRekap("jual_point", "  - Tukar Point", jual) { it.point },
            komponenRekap("piutang_tunai", "Terima Piutang", piutang) { it.tunai },
            komponenRekap("hutang_tunai", "Bayar Hutang", hutang) { it.tunai },
            komponenRekap("beli_tunai", "Pembelian", beli) { it.tunai },
            komponenRekap("biaya_tunai", "Biaya Operasional", biaya) { it.tunai },
            komponenRekap("retur_jual_tunai", "Retur Jual", returJual) { it.tunai },
            komponenRekap("retur_beli_tunai", "Retur Beli", returBeli) { it.tunai },
            komponenRekap("kas_keluar", "(-) Kas Keluar", kasKeluar) { it.tunai },
            komponenRekap("kas_masuk", "(+) Kas Masuk", kasMasuk) { it.tunai },
        )
    // first throws NoSuchElementException for a key absent from komponen, so every key passed here
    // must be one of the thirteen above.
    fun c(kunci: String): Double = komponen.first { it.kunci == kunci }.nilai

    /* Nilai arus kas tunai diambil dari komponen. */
    val jualTunai = c("jual_tunai")
    val jualNonTunai = c("jual_nontunai")
    val piutangTunai = c("piutang_tunai")
    val hutangTunai = c("hutang_tunai")
    val beliTunai = c("beli_tunai")
    val biayaTunai = c("biaya_tunai")
    val returJualTunai = c("retur_jual_tunai")
    val returBeliTunai = c("retur_beli_tunai")
    val kasKeluarNominal = c("kas_keluar")
    val kasMasukNominal = c("kas_masuk")
    // Non-cash amounts are summed straight from the documents, so unlike the cash components they
    // keep values smaller than 0.005.
    val piutangNonTunai = piutang.sumOf { it.nonTunai }
    val beliNonTunai = beli.sumOf { it.nonTunai }
    val hutangNonTunai = hutang.sumOf { it.nonTunai }
    val biayaNonTunai = biaya.sumOf { it.nonTunai }
    val returJualNonTunai = returJual.sumOf { it.nonTunai }
    val returBeliNonTunai = returBeli.sumOf { it.nonTunai }

    /* Kas bersih = modal + arus masuk − arus keluar (nilai tunai).
     * Non tunai: jual + terima piutang + retur jual − beli − hutang − biaya − retur beli. */
    val totalTunai =
        modal +
            jualTunai +
            piutangTunai +
            returBeliTunai +
            kasMasukNominal -
            beliTunai -
            hutangTunai -
            biayaTunai -
            returJualTunai -
            kasKeluarNominal
    // The signs mirror the cash total: retur jual adds here and retur beli subtracts, while modal
    // and kas masuk or keluar are left out. For example, jualNonTunai 200 and beliNonTunai 50 with
    // the rest zero give 150.
    val totalNonTunai =
        jualNonTunai +
            piutangNonTunai -
            beliNonTunai -
            hutangNonTunai -
            biayaNonTunai +
            returJualNonTunai -
            returBeliNonTunai
    // A negative gap means a shortfall. For example, modal 100000 plus jualTunai 500000 minus
    // beliTunai 50000 gives totalTunai 550000, and setoran 540000 then gives -10000.
    val selisih = setoran - totalTunai
    val s = idRekap(userId, dari, sampai)

    // tanggal is set to dari even for multi-day ranges. The retur fields take purchase returns and
    // the returj fields take sales returns. The gross totals sum full document totals, while the
    // cash fields come from the filtered components.
    return RekapKasirHarian(
        userId = userId,
        dari = dari,
        sampai = sampai,
        rekap =
            RSalesDailyUser(
                docKey = s,
                tanggal = dari,
                userId = userId,
                modal = modal,
                total = c("penjualan"),
                tunai = jualTunai,
                nonTunai = jualNonTunai,
                kredit = c("jual_kredit"),
                piutang = piutang.sumOf { it.total },
                piutangTunai = piutangTunai,
                piutangNonTunai = piutangNonTunai,
                retur = returBeli.sumOf { it.total },
                returTunai = returBeliTunai,
                returNonTunai = returBeliNonTunai,
                beli = beli.sumOf { it.total },
                beliTunai = beliTunai,
                beliNonTunai = beliNonTunai,
                hutang = hutang.sumOf { it.total },
                hutangTunai = hutangTunai,
                hutangNonTunai = hutangNonTunai,
                biaya = biaya.sumOf { it.total },
                biayaTunai = biayaTunai,
                biayaNonTunai = biayaNonTunai,
                returj = returJual.sumOf { it.total },
                returjTunai = returJualTunai,
                returjNonTunai = returJualNonTunai,
                cashOut = kasKeluarNominal,
                cashIn = kasMasukNominal,
                totalDenganModal = totalTunai,
                totalo = totalNonTunai,
                setorKasir = setoran,
                kasLebihKurang = selisih,
                isFinal = false,
            ),
        komponen = komponen,
    )
}

/* docKey rekap kasir: tanggal tanpa tanda hubung + userId untuk rentang satu hari,
 * dan "dari_sampai_userId" bila rentang lebih dari satu hari. */
fun idRekap(
    userId: String,
    dari: String,
    sampai: String,
): String =
    if (dari == sampai) dari.replace("-", "") + userId else "${dari}_${sampai}_$userId"

/* Jumlah nilai per komponen dari banyak rekap. */
fun totalKomponen(daftar: List<RekapKasirHarian>): Map<String, Double> {
    // A linked map keeps each key where it first appears, so recaps from hitungRekapKasir yield
    // keys in component order.
    val hasil = linkedMapOf<String, Double>()
    daftar.forEach { r ->
        r.komponen.forEach { k ->
            hasil[k.kunci] = (hasil[k.kunci] ?: 0.0) + k.nilai
        }
    }
    // An empty list gives an empty map, and a key is summed across every recap that has it.
    return hasil
}

/**
 * Drops any document whose value is within 0.005 of zero, so rounding noise adds no row. For
 * example, values 1000, 0.001 and -250 keep two rows that sum to 750, and that sum becomes the
 * component's nilai.
 */
private fun komponenRekap(
    kunci: String,
    label: String,
    isi: List<DokumenRekap>,
    nilai: (DokumenRekap) -> Double,
): KomponenRekap {
    val baris =
        isi
            .mapNotNull {
                val n = nilai(it)
                if (kotlin.math.abs(n) < 0.005) null
                else BarisKomponen(it, n)
            }.sortedWith(compareBy({ it.dokumen.tanggal ?: "" }, { it.dokumen.noTrx }))
    return KomponenRekap(kunci, label, baris.sumOf { it.nilai }, baris)
}
