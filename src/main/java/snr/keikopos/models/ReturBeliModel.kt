/*
 * Holds one purchase return line. Its companion adds two input forms, and copy(qty, subtotal)
 * writes subtotal into total while keeping id and every other column.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Baris retur pembelian. [qty], [harga] dan [hpp] per satuan dasar; [total] = nilai baris dalam
 * satuan input [satuan2] (isi [konversi] satuan dasar).
 */
@Serializable
data class ReturBeliModel(
    val id: String = "",
    val noTrx: String? = null,
    val tanggal: String? = null,
    val urutan: Int? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val qty: Double? = null,
    val satuan: String? = null,
    val satuan2: String? = null,
    val konversi: Double? = null,
    val harga: Double? = null,
    val hpp: Double? = null,
    val total: Double? = null,
    val lokasi: String? = null,
    val varianId: String? = null,
    val unitId: String? = null,
    val noBatch: String? = null,
    val tglExpired: String? = null,
    val bkp: Int? = null,
    val ket: String? = null,
) {
    /**
     * subHarga only reads total; no separate subtotal is stored, so changing total changes
     * subHarga.
     */
    val subHarga: Double? get() = total

    /** Nama lain: subtotal = total. */
    fun copy(qty: Double? = this.qty, subtotal: Double? = this.total): ReturBeliModel = copy(id = id, qty = qty, total = subtotal)

    /**
     * Both invoke overloads only rename arguments onto columns and compute nothing. The form-input
     * overload needs idItem and keeps harga and hpp apart, with cogs stored as hpp. The multi-pick
     * overload needs itemKe and prices the line at cost, writing hpp into both harga and hpp. It
     * also maps batchId to noBatch, kodeSatuan to satuan2 and rasio to konversi.
     */
    companion object {
        /** Bentuk baris dari form input barang. */
        operator fun invoke(
            idItem: String, noTransaksi: String? = null, tgl: String? = null, nomor: Int? = null,
            kodeBarang: String? = null, namaBarang: String? = null, qty: Double? = null, satuan: String? = null,
            harga: Double? = null, total: Double? = null, ket: String? = null, lokasi: String? = null,
            varianId: String? = null, cogs: Double? = null, bkp: Int? = null, satuan2: String? = null,
            konversi: Double? = null, unitId: String? = null,
        ) = ReturBeliModel(
            id = idItem, noTrx = noTransaksi, tanggal = tgl, urutan = nomor, kodeBarang = kodeBarang,
            namaBarang = namaBarang, qty = qty, satuan = satuan, satuan2 = satuan2, konversi = konversi, harga = harga,
            hpp = cogs, total = total, lokasi = lokasi, varianId = varianId, unitId = unitId, bkp = bkp, ket = ket,
        )

        /** Bentuk baris dari pilih banyak barang: dihargai [hpp], [batchId] = nomor batch. */
        operator fun invoke(
            id: String = "", noTrx: String? = null, tglTrx: String? = null, itemKe: Int, kodeBarang: String? = null,
            namaBarang: String? = null, qty: Double? = null, satuan: String? = null, hpp: Double? = null,
            subtotal: Double? = null, lokasiId: String? = null, batchId: String? = null, lotId: String? = null,
            isBkp: Int? = null, kodeSatuan: String? = null, rasio: Double? = null,
        ) = ReturBeliModel(
            id = id, noTrx = noTrx, tanggal = tglTrx, urutan = itemKe, kodeBarang = kodeBarang, namaBarang = namaBarang,
            qty = qty, satuan = satuan, satuan2 = kodeSatuan, konversi = rasio, harga = hpp, hpp = hpp, total = subtotal,
            lokasi = lokasiId, noBatch = batchId, bkp = isBkp,
        )
    }
}
