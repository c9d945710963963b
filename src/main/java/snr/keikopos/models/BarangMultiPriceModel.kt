/*
 * One extra selling unit of a barang. The copy function and the companion invoke forms accept the
 * names used by different callers and write them into the same ten fields. In copy, each alias
 * defaults to the field before it, so the last one in each chain wins. For example, copy(hargaGab
 * = 5000.0) flows through hargaJualGab to subTotal and stores 5000, while copy(hargaGab = 5000.0,
 * subTotal = 4500.0) stores 4500. In the same way, qty yields to rasio and harga yields to
 * hargaJual. backupHargaAsli and labaRp are accepted but dropped.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Satuan jual tambahan barang [kode]: [qty] satuan dasar per satu [satuan], [harga] per satuan
 * dasar dan [hargaGab] untuk satu [satuan] utuh. [nama] dan [foto] milik form master.
 */
@Serializable
data class BarangMultiPriceModel(
    val id: String = "",
    val satuan: String? = null,
    val kode: String = "",
    val qty: Double = 1.0,
    val harga: Double? = null,
    val hargaGab: Double? = null,
    val barcode: String? = null,
    val nama: String? = null,
    val foto: String? = null,
    val isDeleted: Int = 0,
) {
    /**
     * Read-only aliases of qty, harga and hargaGab for callers that use those names; they have no
     * storage of their own.
     */
    val rasio: Double get() = qty
    val hargaJual: Double? get() = harga
    val hargaJualGab: Double? get() = hargaGab

    /**
     * Salinan dengan nama lain kolom: rasio = qty, hargaJual = harga, hargaJualGab dan subTotal
     * = hargaGab. backupHargaAsli dan labaRp (isian layar beli) tidak disimpan.
     */
    fun copy(
        id: String = this.id, satuan: String? = this.satuan, kode: String = this.kode, qty: Double = this.qty,
        rasio: Double = qty, harga: Double? = this.harga, hargaJual: Double? = harga, hargaGab: Double? = this.hargaGab,
        hargaJualGab: Double? = hargaGab, subTotal: Double? = hargaJualGab, barcode: String? = this.barcode,
        nama: String? = this.nama, foto: String? = this.foto, isDeleted: Int = this.isDeleted,
        backupHargaAsli: Double? = null, labaRp: Double? = null,
    ) = BarangMultiPriceModel(id, satuan, kode, rasio, hargaJual, subTotal, barcode, nama, foto, isDeleted)

    /**
     * Bentuk lain pemanggil yang menamai kolom berbeda; semuanya dipetakan ke kolom di atas.
     * Urutan parameternya sengaja berbeda-beda agar tiap bentuk punya tanda tangan sendiri.
     */
    companion object {
        // In this form, konversi becomes qty and hargaJual goes into hargaGab, the price of one
        // whole satuan. The rasio form instead puts hargaJual into harga. nama and foto stay null.
        operator fun invoke(
            konversi: Double, kodeBarang: String, id: String = "", satuan: String? = null,
            harga: Double? = null, hargaJual: Double? = null, barcode: String? = null,
        ) = BarangMultiPriceModel(id = id, satuan = satuan, kode = kodeBarang, qty = konversi, harga = harga, hargaGab = hargaJual, barcode = barcode)

        // isiSatuan becomes qty and hargaGrosir becomes hargaGab; nama and foto stay null.
        operator fun invoke(
            isiSatuan: Double, hargaGrosir: Double? = null, kodeBarang: String, id: String = "",
            satuan: String? = null, harga: Double? = null, barcode: String? = null,
        ) = BarangMultiPriceModel(id = id, satuan = satuan, kode = kodeBarang, qty = isiSatuan, harga = harga, hargaGab = hargaGrosir, barcode = barcode)

        /** Di sini [kode] adalah id baris, [kodeBarang] kode barangnya. */
        operator fun invoke(
            rasioKonversi: Double, kodeBarang: String, tanggal: String? = null, kode: String = "",
            satuan: String? = null, hargaMp: Double? = null, hargaModal: Double? = null,
        ) = BarangMultiPriceModel(id = kode, satuan = satuan, kode = kodeBarang, qty = rasioKonversi, harga = hargaMp, hargaGab = hargaModal)

        // barang_kode becomes kode. id stays "" and satuan stays null, since this form takes
        // neither.
        operator fun invoke(
            barcode: String? = null, nama: String? = null, barang_kode: String, qty: Double = 1.0,
            harga: Double? = null, hargaGab: Double? = null, foto: String? = null,
        ) = BarangMultiPriceModel(barcode = barcode, nama = nama, kode = barang_kode, qty = qty, harga = harga, hargaGab = hargaGab, foto = foto)

        // hargaJual goes into harga (price per base unit) and hargaJualGab into hargaGab; kode
        // here is the barang code, not the row id.
        operator fun invoke(
            rasio: Double, hargaJual: Double? = null, hargaJualGab: Double? = null, kode: String = "",
            id: String = "", satuan: String? = null, barcode: String? = null,
        ) = BarangMultiPriceModel(id = id, satuan = satuan, kode = kode, qty = rasio, harga = hargaJual, hargaGab = hargaJualGab, barcode = barcode)
    }
}
