/*
 * Holds one sales return line with two companion invoke overloads that map input form names onto
 * it. Neither overload computes total or totalHpp; both values arrive already calculated.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Baris retur penjualan. [qty] dan [harga] per satuan dasar; [total] = nilai baris,
 * [totalHpp] = HPP baris.
 */
@Serializable
data class ReturJualModel(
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
    val total: Double? = null,
    val totalHpp: Double? = null,
    val lokasi: String? = null,
    val varianId: String? = null,
    val unitId: String? = null,
    val noBatch: String? = null,
    val tglExpired: String? = null,
    val bkp: Int? = null,
) {
    /**
     * subHarga only reads total, so the two always show the same value.
     */
    val subHarga: Double? get() = total

    /**
     * The form-input overload requires kodefaktur, stores it as noTrx, and copies satuan2 through.
     * The multi-pick overload requires idLine, stores it as urutan, and never sets satuan2, so
     * satuan2 stays null. There, satuanDasar ?: satuan picks the stored unit: satuan "PCS" with
     * satuanDasar null stores "PCS", and satuanDasar "PCS" with satuan "BOX" stores "PCS". kli
     * becomes konversi and hargaJual becomes harga.
     */
    companion object {
        /** Bentuk baris dari form input barang ([kodefaktur] = nomor retur). */
        operator fun invoke(
            id: String = "", kodefaktur: String?, timestamp: String? = null, no: Int? = null,
            kodeBarang: String? = null, namaBarang: String? = null, qty: Double? = null, satuan: String? = null,
            satuan2: String? = null, harga: Double? = null, total: Double? = null, lokasi: String? = null,
            varianId: String? = null, unitId: String? = null, totalHpp: Double? = null, bkp: Int? = null,
            konversi: Double? = null,
        ) = ReturJualModel(
            id = id, noTrx = kodefaktur, tanggal = timestamp, urutan = no, kodeBarang = kodeBarang,
            namaBarang = namaBarang, qty = qty, satuan = satuan, satuan2 = satuan2, konversi = konversi, harga = harga,
            total = total, totalHpp = totalHpp, lokasi = lokasi, varianId = varianId, unitId = unitId, bkp = bkp,
        )

        /** Bentuk baris dari pilih banyak barang: [kli] = konversi, [satuanDasar] = satuan. */
        operator fun invoke(
            id: String = "", noTrx: String? = null, tglTrx: String? = null, idLine: Int, kodeBarang: String? = null,
            namaBarang: String? = null, satuan: String? = null, unitId: String? = null, varianId: String? = null,
            hargaJual: Double? = null, qty: Double? = null, kli: Double? = null, total: Double? = null,
            idLokasi: String? = null, totalHpp: Double? = null, bkp: Int? = null, satuanDasar: String? = null,
        ) = ReturJualModel(
            id = id, noTrx = noTrx, tanggal = tglTrx, urutan = idLine, kodeBarang = kodeBarang, namaBarang = namaBarang,
            qty = qty, satuan = satuanDasar ?: satuan, konversi = kli, harga = hargaJual, total = total,
            totalHpp = totalHpp, lokasi = idLokasi, varianId = varianId, unitId = unitId, bkp = bkp,
        )
    }
}
