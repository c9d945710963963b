/*
 * Builds a fixed set of sales heads and their detail lines in memory, feeds them to the
 * per-customer sales report generator, renders the result as HTML and writes it to a file. The two
 * private builders fill every entity field the sample does not vary with constants, so the data
 * only states what differs per transaction. Details are keyed by transaction number to match the
 * heads. Company header fields are filled in after generation through a copy. The printed summary
 * reports paper, orientation, columns and groups so the layout can be checked without opening the
 * file.
 */
package snr.keikopos.perbandingan

import java.io.File

import snr.keikopos.db.entities.JualDetailEntity
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.feature.laporan.html_builder.buildListReportHtml
import snr.keikopos.feature.laporan.penjualan.generatePenjualanPerCustomer

/**
 * Uses the transaction number as both uid and noTransaksi and fixes the salesman to "AD-01". The
 * optional amounts default to zero, so each call passes only the adjustments its sale has.
 */
private fun head(
    noTrx: String,
    nama: String,
    customer: String,
    tanggal: String,
    total: Double,
    disc: Double = 0.0,
    discAkhir: Double = 0.0,
    charge: Double = 0.0,
    bayar: Double,
    sisa: Double,
) = JualHeadEntity(
    uid = noTrx,
    noTransaksi = noTrx,
    tanggal = tanggal,
    null,
    salesman = "AD-01",
    customer = customer,
    namaCustomer = nama,
    total = total,
    discount = disc,
    discountAkhir = discAkhir,
    charge = charge,
    bayar = bayar,
    sisa = sisa,
)

/**
 * Gives each line the uid "<noTrx>-<urut>", for example "FJ-2607001-1". It reuses satuan as
 * kategoriHargaDesc and sets konversi to 1.0 and hpp to 0.0.
 */
private fun detail(
    noTrx: String,
    urut: Int,
    tanggal: String,
    entitas: String,
    keterangan: String,
    harga: Double,
    disc: Double,
    qty: Double,
    satuan: String,
    total: Double,
    discTotal: Double,
    gudang: String,
) = JualDetailEntity(
    uid = "$noTrx-$urut",
    noTransaksi = noTrx,
    urut = urut,
    tanggal = tanggal,
    transalsaleunit = "1",
    entitasUid = entitas,
    keterangan = keterangan,
    hpp = 0.0,
    harga = harga,
    discount = disc,
    qty = qty,
    satuan = satuan,
    qtyKonversi = 0.0,
    total = total,
    discountTotal = discTotal,
    kategoriHarga = 0,
    kategoriHargaDesc = satuan,
    konversi = 1.0,
    gudangUid = gudang,
)

/**
 * Contoh keluaran Laporan Penjualan per Customer yang dihasilkan dari data dummy
 * dan ditulis sebagai HTML. Satu pelanggan = satu grup laporan.
 *
 * Lokasi keluaran default: `build/contoh-penjualan-per-customer.html`
 */
fun main(args: Array<String>) {
    // The first program argument overrides the output path. The default path is relative to the
    // working directory.
    val keluaran = File(args.getOrNull(0) ?: "build/contoh-penjualan-per-customer.html")

    // Each head is balanced: FJ-2607002 has 4,400,000 − 400,000 + 50,000 = 4,050,000 paid, and
    // FJ-2608004 has 3,300,000 − 2,000,000 = 1,300,000 remaining.
    val heads = listOf(
        // C001 TOKO MAKMUR — dua transaksi
        head("FJ-2607001", "TOKO MAKMUR", "C001", "2026-07-03 00:00:00", 1_250_000.0, bayar = 0.0, sisa = 1_250_000.0),
        head(
            "FJ-2607002", "TOKO MAKMUR", "C001", "2026-07-18 00:00:00", 4_400_000.0,
            discAkhir = 400_000.0, charge = 50_000.0, bayar = 4_050_000.0, sisa = 0.0,
        ),
        // C002 HOTEL SEGARA — dua transaksi
        head(
            "FJ-2608003", "HOTEL SEGARA", "C002", "2026-08-05 00:00:00", 7_500_000.0,
            disc = 750_000.0, bayar = 6_750_000.0, sisa = 0.0,
        ),
        head("FJ-2608004", "HOTEL SEGARA", "C002", "2026-08-21 00:00:00", 3_300_000.0, bayar = 2_000_000.0, sisa = 1_300_000.0),
        // Tanpa customer — satu transaksi
        head("FJ-2608010", "", "", "2026-08-28 00:00:00", 180_000.0, bayar = 180_000.0, sisa = 0.0),
    )

    // Line totals add up to the head totals. For FJ-2607001, 10×55,000 + 5×140,000 = 1,250,000.
    // For FJ-2608003, the discounts 20×25,000 + 5×50,000 = 750,000 match the head's disc.
    val details = mapOf(
        "FJ-2607001" to listOf(
            detail("FJ-2607001", 1, "2026-07-03 09:15:00", "BRG-001", "Kertas A4 80gr (rim)", 55_000.0, 0.0, 10.0, "Rim", 550_000.0, 0.0, "GD"),
            detail("FJ-2607001", 2, "2026-07-03 09:15:00", "BRG-014", "Tinta Printer Hitam", 140_000.0, 0.0, 5.0, "Pcs", 700_000.0, 0.0, "GD"),
        ),
        "FJ-2607002" to listOf(
            detail("FJ-2607002", 1, "2026-07-18 10:02:00", "BRG-220", "Mesin Fotokopi MX-201", 4_400_000.0, 0.0, 1.0, "Unit", 4_400_000.0, 0.0, "TK"),
        ),
        "FJ-2608003" to listOf(
            detail("FJ-2608003", 1, "2026-08-05 14:30:00", "BRG-101", "Handuk Mandi Premium", 250_000.0, 25_000.0, 20.0, "Pcs", 5_000_000.0, 500_000.0, "GD"),
            detail("FJ-2608003", 2, "2026-08-05 14:30:00", "BRG-102", "Seprai King 200x200", 500_000.0, 50_000.0, 5.0, "Pcs", 2_500_000.0, 250_000.0, "GD"),
        ),
        "FJ-2608004" to listOf(
            detail("FJ-2608004", 1, "2026-08-21 11:45:00", "KAIN-07", "Kain Batik Tulis", 120_000.0, 0.0, 25.5, "Yard", 3_060_000.0, 0.0, "TK"),
            detail("FJ-2608004", 2, "2026-08-21 11:45:00", "KAIN-09", "Kain Katun Polos", 80_000.0, 0.0, 3.0, "Yard", 240_000.0, 0.0, "TK"),
        ),
        "FJ-2608010" to listOf(
            detail("FJ-2608010", 1, "2026-08-28 16:20:00", "BRG-330", "Pulpen Gel Hitam", 9_000.0, 0.0, 20.0, "Pcs", 180_000.0, 0.0, "TK"),
        ),
    )

    // The date range covers every head date. The empty company fields are replaced before
    // rendering.
    val data = generatePenjualanPerCustomer(
        tanggalDari = "2026-07-01",
        tanggalSampai = "2026-08-31",
        perusahaan = "",
        teleponPerusahaan = "",
        alamatPerusahaan = "",
        headPilihan = heads,
        detailParents = details,
        labelHarga = { keikoLabelKategoriHarga(it) },
    )

    val html = buildListReportHtml(
        data.copy(
            perusahaan = "TOKO CONTOH SEJAHTERA",
            alamat = "Jl. Melati No. 12, Denpasar, Bali",
            telepon = "0361-234567",
        )
    )
    // parentFile is null for a bare file name, so the safe call skips creating a directory in that
    // case.
    keluaran.parentFile?.mkdirs()
    keluaran.writeText(html)

    println("kertas     : ${data.paper}")
    println("landscape  : ${data.landscape}")
    // If no groups were produced, this line prints "null" instead of failing.
    println("kolom      : ${data.groups.firstOrNull()?.detailHeaders?.size} -> ${data.groups.firstOrNull()?.detailHeaders?.joinToString(", ")}")
    println("lebar      : ${data.groups.firstOrNull()?.detailColumnWidths?.joinToString(", ")}")
    println("grup       : ${data.groups.size} pelanggan")
    data.groups.forEach {
        // The first headData entry is printed as the group label, and the remaining entries are
        // joined after it.
        println("  - ${it.headData[0]}: ${it.detailRows.size} baris, head=${it.headData.drop(1).joinToString(" | ")}")
    }
    println("footer     : ${data.footers.joinToString(" | ")}")
    println("ditulis    : ${keluaran.absolutePath} (${html.length} byte)")
}
