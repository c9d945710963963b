/*
 * Reads unit (roll/cut) import data from an .xlsx file, a CSV/text file or text pasted from a
 * spreadsheet. All three inputs reach `susun`, which scans the rows once. Before a row starting
 * with "Barcode" it collects label/value pairs for the parent item. From that row on, every row is
 * a unit row. `generateUnitTemplate` writes a CSV in the layout `susun` expects.
 */
package snr.keikopos.feature.transaksi.pembelian.unit

import java.io.File
import snr.keikopos.feature.transaksi.pembelian.ocr.angkaFaktur
import snr.keikopos.feature.transaksi.pembelian.ocr.bacaCsv
import snr.keikopos.feature.transaksi.pembelian.ocr.bacaXlsx

/** Satu unit (roll/potong) di berkas impor: [barcode], [qty] (panjang/isi), harga sendiri bila ada. */
data class UnitImportRow(val barcode: String, val namaUnit: String = "", val qty: Double = 0.0, val harga: Double? = null)

/** Isi berkas impor unit: barang induknya, keterangan nota dan daftar unitnya. */
data class UnitImportData(
    val kodeBarang: String = "",
    val namaBarang: String = "",
    val harga: Double = 0.0,
    val diskon: Double = 0.0,
    val supplier: String = "",
    val noDo: String = "",
    val kodeProduksi: String = "",
    val units: List<UnitImportRow> = emptyList(),
)

/** Hasil baca tempelan: datanya, jumlah baris dan kolom terbanyak yang terbaca, dan catatan bila ada yang janggal. */
data class UnitPasteResult(val data: UnitImportData, val barisDibaca: Int, val kolomMaks: Int, val catatan: String?)

/**
 * Susun data dari baris-baris sel. Bagian kepala berisi pasangan "judul, nilai" (Kode Barang,
 * Nama Barang, Harga, Diskon, Supplier, No DO, Kode Produksi) di mana pun letaknya; baris yang
 * diawali "Barcode" adalah judul tabel unit (Barcode, Nama Unit, Qty, Harga) dan baris sesudahnya
 * unit.
 */
private fun susun(baris: List<List<String>>): Pair<UnitImportData, String?> {
    /**
     * `d` is rebuilt with `copy` for every recognised label, so a later occurrence of the same
     * label overwrites an earlier one.
     */
    var d = UnitImportData()
    val units = mutableListOf<UnitImportRow>()
    /**
     * `kolom` is null while reading the header part; once set it never resets, so labels placed
     * after the unit table are not read.
     */
    var kolom: List<String>? = null
    /**
     * This counts unit rows dropped for a missing or non-positive qty; rows with a blank barcode
     * are skipped without being counted.
     */
    var lewat = 0
    for (r in baris) {
        val sel = r.map { it.trim() }
        // Only the first row whose first trimmed cell starts with "barcode" (any case) becomes the
        // table header, and its cells are lowercased for prefix lookups.
        if (kolom == null && sel.firstOrNull()?.lowercase()?.startsWith("barcode") == true) { kolom = sel.map { it.lowercase() }; continue }
        val k = kolom
        if (k != null) {
            // A column is found by the first header starting with any of the given prefixes. When
            // none matches the index is -1, and `getOrNull(-1)` returns null.
            fun i(vararg n: String) = k.indexOfFirst { j -> n.any { j.startsWith(it) } }
            // The barcode is always read from the first cell, whatever the header says.
            val bc = sel.getOrNull(0).orEmpty()
            if (bc.isBlank()) continue
            // Qty may come from a column headed qty, panjang or jumlah; with none of these the qty
            // is null and the row is counted in `lewat`.
            val qty = sel.getOrNull(i("qty", "panjang", "jumlah"))?.let { angkaFaktur(it) }
            if (qty == null || qty <= 0.0) { lewat++; continue }
            // With no nama column the name is empty, and with no harga column the unit price stays
            // null.
            units += UnitImportRow(bc, sel.getOrNull(i("nama")).orEmpty(), qty, sel.getOrNull(i("harga"))?.let { angkaFaktur(it) })
            continue
        }
        // Every cell is tried as a label, and its value is the next cell to the right, so pairs
        // can sit anywhere on a row, e.g. ["Harga", "15000", "Diskon", "5"].
        sel.forEachIndexed { idx, judul ->
            val nilai = sel.getOrNull(idx + 1).orEmpty()
            // Matching is exact after trimming and lowercasing; cells that are not labels are
            // ignored.
            when (judul.lowercase()) {
                "kode barang" -> d = d.copy(kodeBarang = nilai)
                "nama barang" -> d = d.copy(namaBarang = nilai)
                "harga" -> d = d.copy(harga = angkaFaktur(nilai) ?: 0.0)
                "diskon" -> d = d.copy(diskon = angkaFaktur(nilai) ?: 0.0)
                "supplier" -> d = d.copy(supplier = nilai)
                "no do" -> d = d.copy(noDo = nilai)
                "kode produksi" -> d = d.copy(kodeProduksi = nilai)
            }
        }
    }
    /**
     * The note is returned only when some unit rows were dropped.
     */
    return d.copy(units = units) to (if (lewat > 0) "$lewat baris unit tanpa qty dilewati" else null)
}

/** Baca berkas impor unit (.xlsx lembar pertama, atau CSV/teks). */
fun parseUnitImportFile(filePath: String): UnitImportData {
    // The extension check ignores case; anything other than xlsx is read as text.
    val f = File(filePath)
    // The note from `susun` is discarded here; only the data is returned.
    return susun(if (f.extension.equals("xlsx", true)) bacaXlsx(f) else bacaCsv(f.readText())).first
}

/** Baca sel yang ditempel dari Excel (baris dipisah baris baru, kolom dipisah tab). */
fun parseUnitPaste(teks: String): UnitPasteResult {
    // Blank lines are removed before splitting on tabs, so they do not count toward `barisDibaca`.
    val baris = teks.lines().filter { it.isNotBlank() }.map { it.split('\t') }
    val (data, catatan) = susun(baris)
    // `barisDibaca` includes header rows, and `kolomMaks` is the widest row, or 0 when nothing was
    // pasted.
    return UnitPasteResult(data, baris.size, baris.maxOfOrNull { it.size } ?: 0, catatan)
}

/** Tulis templat impor unit (CSV) ke folder kerja; hasilnya jalur berkasnya. */
fun generateUnitTemplate(): String {
    // The file goes to the `user.dir` folder, or "." when that property is null, and an existing
    // template there is overwritten.
    val f = File(System.getProperty("user.dir") ?: ".", "template_impor_unit.csv")
    // Each label is followed by an empty semicolon-separated cell for its value, and the unit
    // table header starts with Barcode, matching what `susun` reads.
    f.writeText(
        "Kode Barang;\nNama Barang;\nHarga;;Diskon;;Supplier;;No DO;;Kode Produksi;\n" +
            "Barcode;Nama Unit;Qty;Harga\n"
    )
    return f.absolutePath
}
