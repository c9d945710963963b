/*
 * Builds and prints a consignment document for one production order (SPK). loadNotaTitipData runs
 * on the IO dispatcher and collects the order, its partner (rekanan), the materials used and each
 * item's name, unit and roll barcode into NotaTitipData. NotaTitipPrinter.print then picks a
 * printer and a column width, susun lays out the text with StrukBuilder, and the bytes go out
 * through kirimKePerangkat. DokumenTitip decides whether unit prices and the total value are
 * printed.
 */
package snr.keikopos.hardware

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper

/** Dokumen titip bahan ke rekanan: Nota Titip memuat nilai serah, Surat Jalan tanpa harga. */
enum class DokumenTitip(val judul: String, val denganHarga: Boolean) {
    NOTA_TITIP("Nota Titip", true),
    SURAT_JALAN("Surat Jalan", false),
}

/** Satu bahan/roll yang dititipkan; [barcode] = roll (unit), kosong untuk bahan stok biasa. */
data class NotaTitipRow(
    val kode: String,
    val nama: String,
    val barcode: String?,
    val qty: Double,
    val satuan: String,
    val hargaSerah: Double,
)

/** Isi nota titip satu SPK. */
data class NotaTitipData(
    val noSpk: String,
    val tanggal: String,
    val produk: String,
    val rekanan: String,
    val rekananAlamat: String?,
    val rekananTelepon: String?,
    val rows: List<NotaTitipRow>,
    val footer: String,
)

/** Muat SPK [noSpk] beserta bahan/roll yang dititipkan; null bila SPK tidak ada. */
suspend fun loadNotaTitipData(noSpk: String): NotaTitipData? = withContext(Dispatchers.IO) {
    val db = DatabaseHelper.database
    val spk = db.productionOrderDao().selectByNoSpk(noSpk) ?: return@withContext null
    /**
     * The partner is found by scanning the full list for a matching id. With no rekananId or no
     * match it stays null, so the document shows "-" and skips the address and phone lines.
     */
    val rekanan = spk.rekananId?.let { id -> db.rekananDao().selectAllList().firstOrNull { it.id == id } }
    val rows = db.productionMaterialUseDao().selectByNoSpk(noSpk).map { m ->
        val barang = db.barangDao().selectByKode(m.kodeBahan)
        NotaTitipRow(
            kode = m.kodeBahan,
            nama = barang?.nama ?: m.kodeBahan,
            barcode = m.unitId?.let { db.barangUnitDao().selectById(it)?.barcode },
            qty = if (m.qtyDikirim > 0) m.qtyDikirim else m.qty,
            satuan = barang?.satuan.orEmpty(),
            hargaSerah = m.hargaSerah,
        )
    }
    val produk = db.barangDao().selectByKode(spk.kodeProduk)?.nama ?: spk.kodeProduk
    /**
     * footer is always empty here, so susun prints no footer line for data loaded this way.
     */
    NotaTitipData(spk.noSpk, spk.tanggal.orEmpty(), produk, rekanan?.nama ?: "-", rekanan?.alamat, rekanan?.telepon, rows, "")
}

/**
 * Cetak nota titip ke [printerName] (pilihan di layar cetak), atau printer nota titip / printer
 * struk di pengaturan. Lebar: kolom faktur bila printernya printer faktur, selain itu lebar struk.
 */
class NotaTitipPrinter(
    private val printerName: String? = null,
    private val session: SessionManager = SessionManager.getInstance(),
) {
    /** false bila tidak ada printer sama sekali. */
    fun print(data: NotaTitipData, dokumen: DokumenTitip): Boolean {
        // Printers are tried in this order: the name passed in, the consignment printer setting,
        // then the receipt printer. Blank entries are skipped, and false means all three were
        // blank.
        val printer = listOf(printerName.orEmpty(), session.notaTitipPrinter, session.printerName).firstOrNull { it.isNotBlank() } ?: return false
        // The invoice column count applies only when the chosen name equals fakturPrinterName
        // exactly, and an unparseable fakturCpl gives 80. Any other printer gets receipt width,
        // e.g. printerWidth "80" gives 48, while an unparseable width counts as 58 and gives 32.
        val cpl = if (printer == session.fakturPrinterName) session.fakturCpl.trim().toIntOrNull() ?: 80
        else kolomStruk(session.printerWidth.toIntOrNull() ?: 58)
        kirimKePerangkat(printer, EscPos.bytes(susun(data, dokumen, cpl)))
        return true
    }

    /**
     * The layout is store header, document title, SPK and partner info (info skips blank values),
     * numbered rows, the row count, the optional total value, then two signature columns and a
     * cut.
     */
    internal fun susun(d: NotaTitipData, dokumen: DokumenTitip, cpl: Int): String {
        val s = StrukBuilder(cpl).perintah(EscPos.INIT)
        if (session.storeName.isNotBlank()) s.perintah(EscPos.TEBAL).tengah(session.storeName).perintah(EscPos.TIPIS)
        if (session.storeAddress.isNotBlank()) s.tengah(session.storeAddress)
        s.perintah(EscPos.TEBAL).tengah(dokumen.judul.uppercase()).perintah(EscPos.TIPIS).garis('=')
        s.info("No. SPK", d.noSpk).info("Tanggal", d.tanggal).info("Produk", d.produk)
        s.info("Rekanan", d.rekanan).info("Alamat", d.rekananAlamat).info("Telepon", d.rekananTelepon).garis()
        d.rows.forEachIndexed { i, r ->
            bungkus("${i + 1}. ${r.nama}", cpl).forEach { s.baris(it) }
            if (!r.barcode.isNullOrBlank()) s.baris("   Roll: ${r.barcode}")
            // trimEnd drops the trailing space when the item has no unit, e.g. qty 2.0 with an
            // empty satuan prints "   2".
            val qty = "   ${angkaQty(r.qty)} ${r.satuan}".trimEnd()
            // With prices, the left side shows "qty x unit price" and the right side shows qty
            // times price, e.g. 2 m at 15000 prints "   2 m x 15.000" and "30.000". Without prices
            // only the quantity line prints.
            if (dokumen.denganHarga) s.kiriKanan("$qty x ${rupiah(r.hargaSerah)}", rupiah(r.qty * r.hargaSerah)) else s.baris(qty)
        }
        s.garis()
        // This counts rows, not quantity: three rolls of the same material count as three.
        s.kiriKanan("Jumlah bahan/roll", d.rows.size.toString())
        if (dokumen.denganHarga) s.perintah(EscPos.TEBAL).kiriKanan("NILAI TITIP", rupiah(d.rows.sumOf { it.qty * it.hargaSerah })).perintah(EscPos.TIPIS)
        s.garis()
        if (d.footer.isNotBlank()) s.tengah(d.footer)
        s.baris().kiriKanan("Pengirim", "Penerima").baris().baris().kiriKanan("(________)", "(________)")
        // Three blank lines feed the signature lines past the cutter before the GS V cut.
        return s.baris().baris().baris().perintah(EscPos.POTONG).teks()
    }
}
