/*
 * Arithmetic for purchase invoices. It turns form input into per-base-unit line columns, suggests
 * new selling prices when HPP changes, and summarises an invoice. A stored line's subTotal may be
 * gross or, on old invoices, net of discount. konvensi infers which convention applies from the
 * discounted lines, and subTotalBrutoBeli and the summaries use that result to rebuild gross
 * totals.
 */
package snr.keikopos.feature.transaksi.pembelian

import kotlin.math.abs
import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel

/**
 * Kolom satu baris faktur beli: [hpp] dan [qty] per satuan dasar, [discount] = diskon per qty
 * dasar, [subTotal] = nilai bruto baris (sebelum diskon), [subDiscount] = diskon baris.
 */
data class KolomBeli(val hpp: Double, val qty: Double, val discount: Double, val subTotal: Double, val subDiscount: Double)

/**
 * Kolom baris dari isian form: harga [hppInputExclPpn] dan [qty] dalam satuan beli berisi
 * [konversi] satuan dasar, diskon bertingkat [disc1Persen] lalu [disc2Persen] dari sisa.
 */
fun kolomBeliDariPersen(hppInputExclPpn: Double, qty: Double, konversi: Double, disc1Persen: Double, disc2Persen: Double): KolomBeli {
    /**
     * A konversi of 0 or below is taken as 1. Example: 12,000 per box of 12, qty 2, discounts of
     * 10% then 5%. Bruto is 24,000, the first discount is 2,400, and the second is 5% of 21,600,
     * which is 1,080, for a total discount of 3,480. qtyDasar is 24, hpp is 1,000 and the discount
     * is 145 per base unit.
     */
    val k = konversi.takeIf { it > 0.0 } ?: 1.0
    val bruto = hppInputExclPpn * qty
    val d1 = bruto * disc1Persen / 100.0
    val diskon = d1 + (bruto - d1) * disc2Persen / 100.0
    val qtyDasar = qty * k
    return KolomBeli(hppInputExclPpn / k, qtyDasar, if (qtyDasar > 0.0) diskon / qtyDasar else 0.0, bruto, diskon)
}

/** Kolom baris dari harga [nominal] per satuan beli (isi [konversi]), [qty] satuan beli dan diskon rupiah baris. */
fun kolomBeliDariNominal(nominal: Double, qty: Double, konversi: Double, supplierDiscRp: Double): KolomBeli {
    val k = konversi.takeIf { it > 0.0 } ?: 1.0
    val qtyDasar = qty * k
    // The discount is spread per base unit: 2,400 off 2 boxes of 12 gives 100 per unit. A qty of 0
    // yields 0 instead of a division by zero.
    return KolomBeli(nominal / k, qtyDasar, if (qtyDasar > 0.0) supplierDiscRp / qtyDasar else 0.0, nominal * qty, supplierDiscRp)
}

/** Diskon rupiah [nominal] per satuan sebagai persen dari harga [hpp]; 0 bila harga 0. */
fun persenDiskonDariNominal(hpp: Double, nominal: Double): Double = if (hpp > 0.0) nominal / hpp * 100.0 else 0.0

/** Nomor urut baris keranjang berikutnya: satu di atas nomor terbesar yang ada. */
fun idxKeranjangBerikut(cart: List<BeliDetailModel>): Int = (cart.maxOfOrNull { it.idx ?: 0 } ?: 0) + 1

/** Angka untuk isian keypad: tanpa ".0" bila bulat. */
fun pilihItemKeypadAngka(nilai: Double): String =
    if (nilai % 1.0 == 0.0) nilai.toLong().toString() else "%.2f".format(java.util.Locale.ROOT, nilai).trimEnd('0').trimEnd('.')

/** Baris keranjang [item] setelah diubah lewat form: barang, kolom, varian, satuan dan lokasi baru. */
fun barisSetelahUbahItem(
    item: BeliDetailModel, barang: BarangModel, kolom: KolomBeli, varianLabel: String, varianId: String?,
    satuanInput: String?, konversi: Double, kodeLokasi: String, noTrx: String?,
): BeliDetailModel = item.copy(
    noTrx = noTrx, kodeBarang = barang.kode,
    namaBarang = if (varianLabel.isNotBlank()) "${barang.nama} ($varianLabel)" else barang.nama,
    hpp = kolom.hpp, discount = kolom.discount, qty = kolom.qty, subTotal = kolom.subTotal,
    subDiscount = kolom.subDiscount, satuan = barang.satuan, satuan2 = satuanInput, konversi = konversi,
    lokasi = kodeLokasi, varianId = varianId, bkp = barang.bkp,
)

/** Saran harga jual bila HPP berubah: margin lama (harga ÷ HPP lama) dipertahankan. */
object SaranHargaJual {
    /** Harga jual utama untuk HPP baru; harga lama tetap bila HPP lama tidak diketahui. */
    fun hargaJual(hargaLama: Double, hppLama: Double, hppBaru: Double): Double =
        if (hppLama > 0.0 && hargaLama > 0.0) hargaLama * hppBaru / hppLama else hargaLama

    /** Harga turunan (multi harga, harga per tipe pelanggan) untuk HPP baru; 0 bila tak ada harga lama. */
    fun hargaTurunan(hargaLama: Double, hppLama: Double, hppBaru: Double): Double =
        if (hargaLama <= 0.0) 0.0 else hargaJual(hargaLama, hppLama, hppBaru)
}

/** Aturan kapan kasir ditanya soal mengubah harga jual. */
object KonfirmasiUbahHarga {
    /** True bila HPP per satuan dasar berubah lebih dari setengah sen. */
    fun hppBerubah(hppLama: Double, hppBaru: Double): Boolean = abs(hppLama - hppBaru) > 0.005
}

/** Arti subTotal baris tersimpan: bruto (sebelum diskon) atau netto pada nota lama. */
enum class KonvensiSubTotalBeli { BRUTO, NETTO_LEGACY }

/**
 * Lines without a discount cannot tell the two conventions apart, so they are ignored. The invoice
 * is NETTO_LEGACY only if every discounted line has a subTotal within 0.5 of gross minus discount
 * and at least 0.5 below gross. Example: gross 10,000, subTotal 9,000 and discount 1,000
 * qualifies, but a single discounted line with subTotal 10,000 makes the whole invoice BRUTO.
 */
private fun konvensi(baris: List<Triple<Double, Double, Double>>): KonvensiSubTotalBeli {
    // (hpp × qty, subTotal, subDiscount): nota lama menyimpan subTotal setelah diskon.
    val berdiskon = baris.filter { it.third > 0.0 }
    if (berdiskon.isEmpty()) return KonvensiSubTotalBeli.BRUTO
    return if (berdiskon.all { abs(it.first - it.third - it.second) < 0.5 && abs(it.first - it.second) >= 0.5 })
        KonvensiSubTotalBeli.NETTO_LEGACY else KonvensiSubTotalBeli.BRUTO
}

/**
 * A null hpp, qty, subTotal or subDiscount counts as 0 before the convention is judged.
 */
fun konvensiSubTotalBeli(details: List<BeliDetailModel>): KonvensiSubTotalBeli =
    konvensi(details.map { Triple((it.hpp ?: 0.0) * (it.qty ?: 0.0), it.subTotal ?: 0.0, it.subDiscount ?: 0.0) })

/**
 * Same rule for stored entities, whose columns are read without null handling.
 */
fun konvensiSubTotalBeliEntity(details: List<BeliDetailEntity>): KonvensiSubTotalBeli =
    konvensi(details.map { Triple(it.hpp * it.qty, it.subTotal, it.subDiscount) })

/** SubTotal bruto baris menurut [konvensi] notanya. */
fun subTotalBrutoBeli(subTotal: Double?, subDiscount: Double?, konvensi: KonvensiSubTotalBeli): Double =
    (subTotal ?: 0.0) + if (konvensi == KonvensiSubTotalBeli.NETTO_LEGACY) (subDiscount ?: 0.0) else 0.0

/**
 * For NETTO_LEGACY the discount is added back: subTotal 9,000 with discount 1,000 gives 10,000.
 * For BRUTO, subTotal is returned unchanged.
 */
fun subTotalBrutoBeli(detail: BeliDetailModel, konvensi: KonvensiSubTotalBeli): Double =
    subTotalBrutoBeli(detail.subTotal, detail.subDiscount, konvensi)

/** Total netto nota dari kolom kepalanya: total − diskon item − potongan akhir. */
fun totalNettoNotaBeli(total: Double?, discount: Double?, discAkhir: Double?): Double =
    (total ?: 0.0) - (discount ?: 0.0) - (discAkhir ?: 0.0)

/** Ringkasan nilai nota beli: bruto, potongan item, potongan akhir dan netto. */
data class RingkasanNotaBeli(val totalBruto: Double, val potonganItem: Double, val potonganAkhir: Double) {
    // Computed on each read, so it always matches the three parts: 100,000 − 5,000 − 2,000 =
    // 93,000.
    val totalNetto: Double get() = totalBruto - potonganItem - potonganAkhir
}

/** Ringkasan nota dari barisnya bila ada, selain itu dari kolom kepala (subtotal, diskon). */
fun ringkasanNotaBeli(head: BeliHeadModel, details: List<BeliDetailModel> = emptyList()): RingkasanNotaBeli {
    // Without lines the head is used as is: subtotal, else total, else 0, with missing discounts
    // counted as 0.
    if (details.isEmpty()) return RingkasanNotaBeli(head.subtotal ?: head.total ?: 0.0, head.discount ?: 0.0, head.discAkhir ?: 0.0)
    val k = konvensiSubTotalBeli(details)
    // With lines, the gross total and item discount are summed from the lines; only the final
    // discount comes from the head.
    return RingkasanNotaBeli(details.sumOf { subTotalBrutoBeli(it, k) }, details.sumOf { it.subDiscount ?: 0.0 }, head.discAkhir ?: 0.0)
}

fun ringkasanNotaBeliEntity(head: BeliHeadEntity, details: List<BeliDetailEntity>): RingkasanNotaBeli {
    // The entity variant's empty case uses head.total directly.
    if (details.isEmpty()) return RingkasanNotaBeli(head.total, head.discount, head.discAkhir)
    val k = konvensiSubTotalBeliEntity(details)
    return RingkasanNotaBeli(details.sumOf { subTotalBrutoBeli(it.subTotal, it.subDiscount, k) }, details.sumOf { it.subDiscount }, head.discAkhir)
}
