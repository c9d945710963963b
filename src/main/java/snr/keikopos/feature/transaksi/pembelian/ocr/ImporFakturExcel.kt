package snr.keikopos.feature.transaksi.pembelian.ocr

import java.io.File
import java.util.zip.ZipFile
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

/**
 * Baca baris faktur dari berkas Excel (.xlsx, lembar pertama) atau CSV/teks (pemisah , ; atau tab).
 * Baris pertama adalah judul kolom; kolom dikenali dari judulnya: kode/barcode, nama, qty/jumlah,
 * satuan, harga, diskon, isi/konversi. Baris tanpa nama atau qty dilewati.
 */
fun parseExcelFile(filePath: String): List<OcrItemResult> {
    val f = File(filePath)
    val baris = if (f.extension.equals("xlsx", true)) bacaXlsx(f) else bacaCsv(f.readText())
    if (baris.isEmpty()) return emptyList()
    val judul = baris.first().map { it.trim().lowercase() }
    fun kolom(vararg nama: String) = judul.indexOfFirst { j -> nama.any { j.startsWith(it) } }
    val iKode = kolom("kode", "barcode", "sku")
    val iNama = kolom("nama", "barang", "deskripsi")
    val iQty = kolom("qty", "jumlah", "kuantitas")
    val iSatuan = kolom("satuan", "unit")
    val iHarga = kolom("harga", "price")
    val iDiskon = kolom("diskon", "disc", "potongan")
    val iIsi = kolom("isi", "konversi")
    fun ambil(r: List<String>, i: Int) = if (i >= 0) r.getOrNull(i)?.trim()?.ifBlank { null } else null
    fun angka(r: List<String>, i: Int) = ambil(r, i)?.let { angkaFaktur(it) }
    return baris.drop(1).mapNotNull { r ->
        val nama = ambil(r, iNama) ?: return@mapNotNull null
        val qty = angka(r, iQty)?.takeIf { it > 0.0 } ?: return@mapNotNull null
        OcrItemResult(
            nama = nama, barcode = ambil(r, iKode), qty = qty, satuan = ambil(r, iSatuan),
            hargaSatuan = angka(r, iHarga) ?: 0.0, discount = angka(r, iDiskon) ?: 0.0,
            konversi = angka(r, iIsi)?.takeIf { it > 0.0 } ?: 1.0,
        )
    }
}

/** Angka gaya Indonesia ("12.500,50") atau biasa ("12500.5"). */
internal fun angkaFaktur(teks: String): Double? {
    val t = teks.replace("Rp", "", true).replace(" ", "")
    val bersih = if (t.contains(',')) t.replace(".", "").replace(',', '.')
        else if (Regex("""^\d{1,3}(\.\d{3})+$""").matches(t)) t.replace(".", "") else t
    return bersih.toDoubleOrNull()
}

internal fun bacaCsv(teks: String): List<List<String>> = teks.lines().filter { it.isNotBlank() }.map { l ->
    val pemisah = when { '\t' in l -> '\t'; ';' in l -> ';'; else -> ',' }
    l.split(pemisah).map { it.trim().removeSurrounding("\"") }
}

/** Sel-sel lembar pertama berkas xlsx sebagai baris teks. */
internal fun bacaXlsx(f: File): List<List<String>> = ZipFile(f).use { zip ->
    val db = DocumentBuilderFactory.newInstance().newDocumentBuilder()
    fun dok(nama: String) = zip.getEntry(nama)?.let { e -> zip.getInputStream(e).use { db.parse(it) } }
    val teksBersama = dok("xl/sharedStrings.xml")?.getElementsByTagName("si")?.let { l ->
        (0 until l.length).map { l.item(it).textContent }
    }.orEmpty()
    val lembar = dok("xl/worksheets/sheet1.xml") ?: return@use emptyList()
    val rows = lembar.getElementsByTagName("row")
    (0 until rows.length).map { ri ->
        val sel = (rows.item(ri) as Element).getElementsByTagName("c")
        val isi = sortedMapOf<Int, String>()
        for (ci in 0 until sel.length) {
            val c = sel.item(ci) as Element
            val huruf = c.getAttribute("r").takeWhile { it.isLetter() }
            val idx = huruf.fold(0) { acc, ch -> acc * 26 + (ch - 'A' + 1) } - 1
            val v = c.getElementsByTagName("v").item(0)?.textContent
            isi[idx] = when (c.getAttribute("t")) {
                "s" -> v?.toIntOrNull()?.let { teksBersama.getOrNull(it) }.orEmpty()
                "inlineStr" -> c.textContent
                // Sel angka selalu bertitik desimal, tanpa pemisah ribuan: titiknya dijadikan koma
                // agar [angkaFaktur] tidak membaca "1.125" sebagai 1125.
                "", "n" -> v.orEmpty().replace('.', ',')
                else -> v.orEmpty()
            }
        }
        (0..(isi.keys.maxOrNull() ?: -1)).map { isi[it].orEmpty() }
    }
}
