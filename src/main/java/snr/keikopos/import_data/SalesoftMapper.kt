/*
 * Holds the SQL for each master table of the old program and turns each result row into a local
 * entity. Rows come from SqlServerReader.query as maps keyed by column label, so each mapper's
 * keys must match its query's column names or aliases exactly. The Barang row feeds both toBarang
 * and toHargaCustomer. Lokasi codes are uppercased in both toLokasi and toStock so the stock rows
 * use the same codes.
 */
package snr.keikopos.import_data

import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BarangHargaCustomerEntity
import snr.keikopos.db.entities.BarangMultiPriceEntity
import snr.keikopos.db.entities.CustomerEntity
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.db.entities.JenisEntity
import snr.keikopos.db.entities.LokasiEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.db.entities.SupplierEntity

/**
 * Query master database program lama dan pemetaan barisnya (peta kolom -> nilai) ke entity lokal.
 * Kode ditrim; kode lokasi dibesarkan. Semua entity hasil pemetaan diberi versi baris [sekarang].
 */
object SalesoftMapper {
    /**
     * The lowercase aliases kode and nama are the keys toJenis and toLokasi read. If an alias
     * changes, those mappers get null and produce an empty kode.
     */
    const val QUERY_JENIS = "SELECT Kode AS kode, Nama AS nama FROM Jenis"
    const val QUERY_LOKASI = "SELECT Kode AS kode, Nama AS nama FROM Lokasi"
    /**
     * toBarang does not map Harga_G, Harga_GS or Harga_DO; toHargaCustomer reads them from the
     * same row, so these names must stay equal to the keys of KOLOM_TIPE_HARGA.
     */
    const val QUERY_BARANG =
        "SELECT KodeBrg, Barcode, NamaBrg, Jenis, Satuan, HPP, HBeli, HJual, Supplier, Berat, Harga_G, Harga_GS, Harga_DO FROM Barang"
    const val QUERY_MULTI_HARGA = "SELECT KodeBrg, Satuan, Qty, Harga FROM BarangMultiHarga"
    const val QUERY_CUSTOMER = "SELECT Kode, Nama, Alamat, Telp, Tipe FROM Customer"
    const val QUERY_SUPPLIER = "SELECT Kode, Nama, Alamat, Telp FROM Supplier"
    const val QUERY_STOK = "SELECT KodeBrg, Lokasi, Qty FROM Stok"

    /** Kolom harga per tipe customer di tabel Barang -> id tipe customer lokal. */
    val KOLOM_TIPE_HARGA = linkedMapOf("Harga_G" to "G", "Harga_GS" to "GS", "Harga_DO" to "DO")

    /**
     * Produces one customer type per KOLOM_TIPE_HARGA value, in map order G, GS, DO, with id and
     * nama both set to that code. These are the tipe ids that toHargaCustomer refers to.
     */
    fun tipeHarga(sekarang: Long): List<CustomerTypeEntity> =
        KOLOM_TIPE_HARGA.values.map { CustomerTypeEntity(id = it, nama = it, rowVersion = sekarang) }

    fun toJenis(r: Map<String, Any?>, sekarang: Long) = JenisEntity(teks(r["kode"]), teksNull(r["nama"]), sekarang)

    fun toLokasi(r: Map<String, Any?>, sekarang: Long) = LokasiEntity(teks(r["kode"]).uppercase(), teksNull(r["nama"]), sekarang)

    /**
     * Missing or unparsable numeric columns become 0.0 rather than null, and a null NamaBrg
     * becomes an empty nama.
     */
    fun toBarang(r: Map<String, Any?>, sekarang: Long) = BarangEntity(
        kode = teks(r["KodeBrg"]),
        barcode = teksNull(r["Barcode"]),
        nama = teks(r["NamaBrg"]),
        jenis = teksNull(r["Jenis"]),
        satuan = teksNull(r["Satuan"]),
        hpp = angka(r["HPP"]),
        h_beli = angka(r["HBeli"]),
        h_jual = angka(r["HJual"]),
        supplier = teksNull(r["Supplier"]),
        berat = angka(r["Berat"]),
        rowVersion = sekarang,
    )

    /** Harga per tipe customer barang [r]; kolom harga kosong atau nol dilewati. */
    fun toHargaCustomer(r: Map<String, Any?>, sekarang: Long): List<BarangHargaCustomerEntity> {
        val kode = teks(r["KodeBrg"])
        // The id is kode|tipe, so each barang gets at most one row per tipe. Example: for KodeBrg
        // "A1" with Harga_G 12500, Harga_GS null and Harga_DO "0", the result is only the row
        // "A1|G" with price 12500.0.
        return KOLOM_TIPE_HARGA.mapNotNull { (kolom, tipe) ->
            angka(r[kolom]).takeIf { it > 0.0 }?.let { BarangHargaCustomerEntity("$kode|$tipe", kode, tipe, it, sekarang) }
        }
    }

    fun toMultiHarga(r: Map<String, Any?>, sekarang: Long): BarangMultiPriceEntity {
        val kode = teks(r["KodeBrg"])
        val satuan = teksNull(r["Satuan"])
        // The id is kode|satuan; a blank satuan gives "A1|", and two source rows with the same
        // kode and satuan get the same id. A Qty that is zero, negative or unparsable becomes 1.0,
        // so "0" gives 1.0 while 12 stays 12.0.
        return BarangMultiPriceEntity("$kode|${satuan.orEmpty()}", kode, satuan, angka(r["Qty"]).takeIf { it > 0.0 } ?: 1.0, angka(r["Harga"]), sekarang)
    }

    fun toCustomer(r: Map<String, Any?>, sekarang: Long) = CustomerEntity(
        kode = teks(r["Kode"]), nama = teks(r["Nama"]), alamat = teksNull(r["Alamat"]), telepon = teksNull(r["Telp"]),
        tipe = teksNull(r["Tipe"]), rowVersion = sekarang,
    )

    fun toSupplier(r: Map<String, Any?>, sekarang: Long) = SupplierEntity(
        kode = teks(r["Kode"]), nama = teksNull(r["Nama"]), alamat = teksNull(r["Alamat"]), telepon = teksNull(r["Telp"]),
        rowVersion = sekarang,
    )

    /**
     * Lokasi is uppercased the same way as in toLokasi, so a stock row's lokasi matches the
     * imported lokasi kode.
     */
    fun toStock(r: Map<String, Any?>, sekarang: Long) =
        StockEntity(kode = teks(r["KodeBrg"]), lokasi = teks(r["Lokasi"]).uppercase(), qty = angka(r["Qty"]), rowVersion = sekarang)

    /**
     * Turns null into "" and trims whitespace; teksNull then treats a blank result as null.
     */
    private fun teks(v: Any?): String = v?.toString()?.trim().orEmpty()
    private fun teksNull(v: Any?): String? = teks(v).ifEmpty { null }

    /** Angka dari kolom sumber: Number apa adanya, teks diparse dengan koma sebagai pemisah ribuan; gagal = 0. */
    private fun angka(v: Any?): Double = when (v) {
        // Example: the text "1,250.50" becomes 1250.5 after the commas are removed, and "abc"
        // becomes 0.0.
        null -> 0.0
        is Number -> v.toDouble()
        else -> v.toString().trim().replace(",", "").toDoubleOrNull() ?: 0.0
    }
}
