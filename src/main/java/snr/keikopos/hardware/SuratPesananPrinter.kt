/*
 * Prints a sales order (Surat Pesanan) as a fixed-width text table on the invoice printer. print
 * reads the column count from settings and passes it to susun. susun writes the store header,
 * order and customer info, an eight-column item table with wrapped names, then subtotal, discount,
 * VAT and total, ending with a form feed. isTargetPrinterAktif reports whether an invoice printer
 * is set; print does not consult it itself.
 */
package snr.keikopos.hardware

import snr.keikopos.data.SessionManager

/** Satu baris barang Surat Pesanan; [total] sebelum [diskon]. */
data class SuratPesananRow(
    val kodeBarang: String,
    val namaBarang: String,
    val qty: Double,
    val satuan: String,
    val harga: Double,
    val diskon: Double,
    val total: Double,
    val berat: Double,
    val lokasi: String?,
    val bkp: Boolean,
)

/** Isi Surat Pesanan (Sales Order) yang dicetak. */
data class SuratPesananData(
    val noOrder: String,
    val tanggal: String,
    val tglKirim: String?,
    val customerKode: String?,
    val customerNama: String?,
    val salesman: String?,
    val lokasi: String?,
    val catatan: String?,
    val ppnRate: Double,
    val ppnAmount: Double,
    val tipePpn: String,
    val items: List<SuratPesananRow>,
    val totalBerat: Double,
    val judul: String,
    val customerAlamat: String?,
    val customerTelepon: String?,
    val dicetakOleh: String?,
)

/**
 * Surat Pesanan di printer faktur (dokumen) dari pengaturan, selebar kolom faktur
 * (bawaan 80). Total mengikuti dokumen HTML: subtotal - diskon + PPN (hanya bila EXCLUDED).
 */
class SuratPesananPrinter(private val session: SessionManager = SessionManager.getInstance()) {
    /** true bila printer faktur sudah dipilih. */
    fun isTargetPrinterAktif(): Boolean = session.fakturPrinterName.isNotBlank()

    fun print(data: SuratPesananData) {
        // Parsed values below 40 are raised to 40, and an unparseable setting gives 80.
        val cpl = session.fakturCpl.trim().toIntOrNull()?.coerceAtLeast(40) ?: 80
        kirimKePerangkat(session.fakturPrinterName, EscPos.bytes(susun(data, cpl)))
    }

    internal fun susun(d: SuratPesananData, cpl: Int): String {
        val s = StrukBuilder(cpl).perintah(EscPos.INIT)
        if (session.storeName.isNotBlank()) s.perintah(EscPos.TEBAL).baris(session.storeName).perintah(EscPos.TIPIS)
        if (session.storeAddress.isNotBlank()) s.baris(session.storeAddress)
        if (session.storePhone.isNotBlank()) s.baris("Telp. ${session.storePhone}")
        s.perintah(EscPos.TEBAL).tengah(d.judul).perintah(EscPos.TIPIS).garis('=')
        s.info("No. SO", d.noOrder).info("Tanggal", d.tanggal).info("Tgl Kirim", d.tglKirim ?: "-")
        // A missing code or name prints as "000" or "UMUM", so this line always appears.
        s.info("Pelanggan", "${d.customerKode ?: "000"} - ${d.customerNama ?: "UMUM"}")
        s.info("Alamat", d.customerAlamat).info("Telepon", d.customerTelepon)
        s.info("Salesman", d.salesman).info("Gudang", d.lokasi).info("Catatan", d.catatan)
        // Kolom angka lebar tetap; nama barang mendapat sisa lebar dan dibungkus ke baris berikut.
        val lebar = intArrayOf(3, 10, 0, 7, 6, 11, 9, 12)
        // The fixed widths sum to 58, plus 7 separating spaces, so the name gets cpl minus 65,
        // e.g. 80 columns leave 15. Below 73 columns the minimum of 8 applies, and baris then cuts
        // the row to cpl.
        lebar[2] = (cpl - lebar.sum() - 7).coerceAtLeast(8)
        // Each cell is cut to its width, then padded on the left for right-aligned columns and on
        // the right otherwise; trailing spaces are trimmed.
        fun baris(kolom: List<String>, kanan: Set<Int>) = kolom.mapIndexed { i, t ->
            val v = t.take(lebar[i]); if (i in kanan) v.padStart(lebar[i]) else v.padEnd(lebar[i])
        }.joinToString(" ").trimEnd()
        // These are the indices of the right-aligned columns: No, Qty, Harga, Disc and Subtotal.
        val angka = setOf(0, 3, 5, 6, 7)
        s.garis().baris(baris(listOf("No", "Kode", "Nama Barang", "Qty", "Satuan", "Harga", "Disc", "Subtotal"), angka)).garis()
        d.items.forEachIndexed { i, r ->
            val nama = bungkus(r.namaBarang, lebar[2])
            s.baris(baris(listOf("${i + 1}", r.kodeBarang, nama.first(), angkaQty(r.qty), r.satuan, rupiah(r.harga), rupiah(r.diskon), rupiah(r.total)), angka))
            // Continuation lines are indented 15 spaces (3 + 10 + two separators) so they start
            // under the name column.
            nama.drop(1).forEach { s.baris(" ".repeat(lebar[0] + lebar[1] + 2) + it) }
        }
        // VAT is added only when the type is EXCLUDED, ignoring case; any other type adds nothing.
        val ppn = if (d.tipePpn.equals("EXCLUDED", ignoreCase = true)) d.ppnAmount else 0.0
        s.garis()
        s.kiriKanan("Subtotal", rupiah(d.items.sumOf { it.total }))
        s.kiriKanan("Diskon", rupiah(d.items.sumOf { it.diskon }))
        if (ppn > 0) s.kiriKanan("PPN ${angkaQty(d.ppnRate)}%", rupiah(ppn))
        // The total is the sum of line totals minus line discounts plus VAT, e.g. 100.000 - 5.000
        // + 10.450 = 105.450.
        s.perintah(EscPos.TEBAL).kiriKanan("TOTAL PESANAN", rupiah(d.items.sumOf { it.total - it.diskon } + ppn)).perintah(EscPos.TIPIS)
        if (d.totalBerat > 0) s.baris("Total Berat: ${angkaQty(d.totalBerat)}")
        s.garis().info("Dicetak oleh", d.dicetakOleh)
        // The trailing form feed ejects the page.
        return s.baris().baris().teks() + "\u000C"
    }
}
