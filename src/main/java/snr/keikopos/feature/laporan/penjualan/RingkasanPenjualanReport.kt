/*
 * Joins sale lines to their invoice headers by `noTrx`. Lines whose invoice is not in `heads` are
 * dropped, so `heads` acts as the filter. The joined lines are either aggregated into groups under
 * a caller-supplied key or flattened into item rows. Each result becomes a table with a totals
 * footer.
 */
package snr.keikopos.feature.laporan.penjualan

import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.feature.laporan.generator.ListReportData

/**
 * Satu kelompok ringkasan penjualan: jumlah nota, qty, [nilai] (subtotal − diskon baris),
 * [diskon] baris dan [hpp]; [profit] = nilai − hpp.
 */
data class SalesGroupRow(val label: String, val nota: Int, val qty: Double, val nilai: Double, val diskon: Double, val hpp: Double) {
    /**
     * Computed on every read rather than stored, so it always matches `nilai` and `hpp`, even
     * after `copy`.
     */
    val profit: Double get() = nilai - hpp
}

/** Satu baris item faktur untuk laporan per item. */
data class SalesDetailItem(
    val tanggal: String,
    val noTrx: String,
    val kodeBarang: String,
    val namaBarang: String,
    val satuan: String,
    val lokasi: String,
    val qty: Double,
    val harga: Double,
    val diskon: Double,
    val subTotal: Double,
    val subHpp: Double,
    val customer: String,
    val userId: String,
)

/** Kelompokkan baris jual nota [heads] menurut [kunci] (nilai kunci kosong jadi "-"). */
fun kelompokPenjualan(
    heads: List<JualHeadEntity>,
    details: List<JualDetailEntity>,
    kunci: (JualHeadEntity, JualDetailEntity) -> String,
): List<SalesGroupRow> {
    /**
     * If two headers share a `noTrx`, the last one wins.
     */
    val headPerNota = heads.associateBy { it.noTrx }
    /**
     * Blank keys become "-". The invoice count is the number of distinct `noTrx` in each group, so
     * an invoice split across two groups is counted in both.
     */
    return details.mapNotNull { d -> headPerNota[d.noTrx]?.let { h -> kunci(h, d).ifBlank { "-" } to d } }
        .groupBy({ it.first }, { it.second })
        .map { (label, b) ->
            SalesGroupRow(label, b.map { it.noTrx }.distinct().size, b.sumOf { it.qty },
                b.sumOf { it.subTotal }, b.sumOf { it.subDiscount }, b.sumOf { it.subHpp })
        }
}

/** Baris item faktur nota [heads] (urutan input). */
fun itemPenjualan(heads: List<JualHeadEntity>, details: List<JualDetailEntity>): List<SalesDetailItem> {
    // Same join as above: a duplicate `noTrx` keeps the last header.
    val headPerNota = heads.associateBy { it.noTrx }
    return details.mapNotNull { d ->
        val h = headPerNota[d.noTrx] ?: return@mapNotNull null
        // The date prefers the header's, the unit prefers `satuan2`, and the customer becomes
        // "UMUM" only when it is null; a blank name stays blank.
        SalesDetailItem(
            (h.tanggal ?: d.tanggal).orEmpty(), d.noTrx, d.kodeBarang.orEmpty(), d.namaBarang.orEmpty(),
            (d.satuan2 ?: d.satuan).orEmpty(), d.lokasi.orEmpty(), d.qty, d.harga, d.subDiscount, d.subTotal, d.subHpp,
            h.namaCustomer ?: "UMUM", h.userId.orEmpty(),
        )
    }
}

/** Tabel ringkasan kelompok penjualan dengan kolom [labelKelompok] dan baris total. */
fun susunRingkasanPenjualan(
    judul: String,
    periode: String,
    labelKelompok: String,
    kelompok: List<SalesGroupRow>,
    fmt: (Double) -> String,
): ListReportData {
    // Margin is r / n × 100, so a profit of 250 on a value of 1000 gives fmt(25.0) + "%". A zero
    // value shows "-" instead of dividing.
    fun margin(r: Double, n: Double) = if (n != 0.0) fmt(r / n * 100.0) + "%" else "-"
    // The footer margin is taken from the summed profit and value, not averaged over the rows.
    return ListReportData(
        title = judul,
        periode = periode,
        headers = listOf(labelKelompok, "Nota", "Qty", "Penjualan", "Diskon", "HPP", "Laba Kotor", "Margin"),
        rows = kelompok.map { listOf(it.label, it.nota.toString(), fmt(it.qty), fmt(it.nilai), fmt(it.diskon), fmt(it.hpp), fmt(it.profit), margin(it.profit, it.nilai)) },
        footerRow = listOf(
            "TOTAL", kelompok.sumOf { it.nota }.toString(), fmt(kelompok.sumOf { it.qty }), fmt(kelompok.sumOf { it.nilai }),
            fmt(kelompok.sumOf { it.diskon }), fmt(kelompok.sumOf { it.hpp }), fmt(kelompok.sumOf { it.profit }),
            margin(kelompok.sumOf { it.profit }, kelompok.sumOf { it.nilai }),
        ),
    )
}

/** Tabel item faktur. */
fun susunPenjualanPerItem(judul: String, periode: String, item: List<SalesDetailItem>, fmt: (Double) -> String): ListReportData =
    ListReportData(
        title = judul, periode = periode, landscape = true,
        headers = listOf("Tanggal", "No. Nota", "Kode", "Nama", "Satuan", "Lok", "Qty", "Harga", "Disc", "Subtotal", "Sub HPP", "Customer", "User"),
        rows = item.map {
            // These thirteen values must keep the order of the headers above.
            listOf(it.tanggal, it.noTrx, it.kodeBarang, it.namaBarang, it.satuan, it.lokasi, fmt(it.qty), fmt(it.harga),
                fmt(it.diskon), fmt(it.subTotal), fmt(it.subHpp), it.customer, it.userId)
        },
        footerRow = listOf("TOTAL", "", "", "", "", "", fmt(item.sumOf { it.qty }), "", fmt(item.sumOf { it.diskon }),
            fmt(item.sumOf { it.subTotal }), fmt(item.sumOf { it.subHpp }), "", ""),
    )
