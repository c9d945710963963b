/*
 * Moves master tables between the database and semicolon-separated files using InfoKelas metadata:
 * the entity's column list drives the CSV header on export and the matching of headers to
 * constructor parameters on import. Export reads all rows except soft-deleted ones and writes the
 * values in column order. Import parses every row into an entity through the class's constructor,
 * stamps rowVersion with the import time, and then upserts them all inside one transaksi call.
 */
package snr.keikopos.feature.tools

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.reflect.KClass
import kotlin.reflect.KParameter
import snr.keikopos.db.InfoKelas
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.db.entities.LokasiEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.db.entities.SupplierEntity
import snr.keikopos.feature.transaksi.pembelian.ocr.bacaCsv
import snr.keikopos.feature.transaksi.pembelian.ocr.bacaXlsx
import snr.keikopos.global.toDoubleLocale

/**
 * Ekspor/impor data master sebagai berkas CSV (pemisah `;`, baris pertama nama kolom = nama kolom
 * tabel) yang bisa dibuka Excel. Impor membaca CSV atau .xlsx (lembar pertama) dengan kolom yang
 * sama; kolom tak dikenal dilewati, kolom yang tidak ada memakai nilai bawaan. Baris dengan kode
 * yang sudah ada ditimpa.
 */
object EksporImporData {
    /** Judul tabel yang bisa diekspor/diimpor -> kelas entity-nya. */
    val TABEL: Map<String, KClass<*>> = linkedMapOf(
        "Barang" to BarangEntity::class,
        "Jenis" to JenisEntity::class,
        "Lokasi" to LokasiEntity::class,
        "Customer" to CustomerEntity::class,
        "Supplier" to SupplierEntity::class,
        "Stok" to StockEntity::class,
    )

    /** Tulis isi tabel [judul] ke `<folder>/<judul>-<waktu>.csv`; hasilnya berkas itu. */
    fun ekspor(db: KeikoDatabase, judul: String, folder: File): File {
        // getValue throws for a judul that is not a TABEL key, so callers must pass one of its
        // keys.
        val info = InfoKelas.dari(TABEL.getValue(judul))
        // Soft-deleted rows are left out only for entities that have an isDeleted column.
        val hapus = if ("isDeleted" in info.kolom) " WHERE isDeleted = 0" else ""
        @Suppress("UNCHECKED_CAST")
        val baris = db.daftar(info.kelas as KClass<Any>, "SELECT * FROM \"${info.tabel!!.nama}\"$hapus", emptyList())
        // Creates the folder if it doesn't exist yet.
        folder.mkdirs()
        // The name is <judul>-<yyyyMMdd-HHmmss>.csv, so two exports of the same table within the
        // same second overwrite each other.
        val f = File(folder, "$judul-${SimpleDateFormat("yyyyMMdd-HHmmss").format(Date())}.csv")
        f.bufferedWriter().use { w ->
            w.appendLine(info.kolom.joinToString(";"))
            // info.nilai yields values in the order of info.kolom, so each cell lands under its
            // header.
            baris.forEach { b -> w.appendLine(info.nilai(b).joinToString(";") { sel(it) }) }
        }
        return f
    }

    /** Impor berkas [berkas] (CSV atau .xlsx) ke tabel [judul]; hasilnya jumlah baris tersimpan. */
    fun impor(db: KeikoDatabase, judul: String, berkas: File): Int {
        val info = InfoKelas.dari(TABEL.getValue(judul))
        // Only the .xlsx extension, in any letter case, selects the Excel reader; every other file
        // is read as CSV text.
        val isi = if (berkas.extension.equals("xlsx", true)) bacaXlsx(berkas) else bacaCsv(berkas.readText())
        // Headers are trimmed, and an empty file imports nothing and returns 0.
        val judulKolom = isi.firstOrNull()?.map { it.trim() } ?: return 0
        // The row key is the table's declared key when it is a column, otherwise the first column.
        val kunci = info.tabel!!.kunci.takeIf { it in info.kolom } ?: info.kolom.first()
        // One timestamp is taken for the whole import, so every imported row gets the same
        // rowVersion.
        val sekarang = System.currentTimeMillis()
        // Short rows read missing cells as empty strings, and cells beyond the header are ignored.
        val entitas = isi.drop(1).mapNotNull { r ->
            val nilai = judulKolom.indices.associate { judulKolom[it] to r.getOrElse(it) { "" } }
            // Rows with a blank key are skipped; if the file has no key column at all, every row
            // is skipped and the import returns 0.
            if (nilai[kunci].isNullOrBlank()) return@mapNotNull null
            val args = HashMap<KParameter, Any?>()
            // Only parameters named by a header are passed, so the rest use constructor defaults;
            // callBy throws when a required parameter has no header.
            info.ctor.parameters.forEach { p -> nilai[p.name]?.let { args[p] = ubah(it, p) } }
            // Versi baris baru agar hasil impor ikut terkirim saat sinkron.
            info.ctor.parameters.firstOrNull { it.name == "rowVersion" }?.let { args[it] = sekarang }
            // Any conversion or constructor error is thrown here, before anything is written.
            info.ctor.callBy(args)
        }
        // The count returned is the number of rows parsed, whether they were inserted or overwrote
        // existing ones.
        db.transaksi { entitas.forEach { db.upsert(it) } }
        return entitas.size
    }

    /**
     * Semicolons and line breaks are replaced, so each record stays on one line with the right
     * number of columns; null becomes an empty cell.
     */
    private fun sel(v: Any?): String = v?.toString().orEmpty().replace(';', ',').replace('\n', ' ').replace('\r', ' ')

    private fun ubah(teks: String, p: KParameter): Any? {
        val t = teks.trim()
        // Blank text gives null only for nullable parameters; non-nullable ones still go through
        // conversion.
        if (t.isEmpty() && p.type.isMarkedNullable) return null
        return when (p.type.classifier) {
            // Integers go through Double and are truncated, so text parsed as 3.7 becomes 3.
            Int::class -> toDoubleLocale(t).toInt()
            Long::class -> toDoubleLocale(t).toLong()
            Double::class -> toDoubleLocale(t)
            else -> t
        }
    }
}
