/*
 * Sale-price arithmetic for PPOB. A per-product margin saved in the store settings table takes
 * precedence over the group upsell (prepaid) or the postpaid upsell. A null tipe looks up the
 * empty key, and a type with no entry falls to upsellLain. Margin keys use the trimmed, lowercased
 * code, so "PLN20 " and "pln20" share one setting.
 */
package snr.keikopos.shared.ppob

import snr.keikopos.data.SessionManager
import snr.keikopos.db.dao.SettingTokoDao
import snr.keikopos.db.entities.SettingTokoEntity

/** Kunci pengaturan toko untuk margin satu produk PPOB. */
private fun kunciMargin(kode: String) = "ppob_margin_" + kode.trim().lowercase()

/** Margin tersimpan untuk satu produk [kode] (menu PPOB di master data); null bila tidak diatur. */
fun bacaMarginSatuPpob(dao: SettingTokoDao, kode: String): Double? =
    dao.selectByKunci(kunciMargin(kode))?.nilai?.toDoubleOrNull()

/** Simpan margin produk [kode]; null menghapusnya sehingga upsell kelompoknya berlaku lagi. */
fun simpanMarginSatuPpob(dao: SettingTokoDao, kode: String, margin: Double?) =
    dao.upsert(SettingTokoEntity(kunciMargin(kode), margin?.toString(), System.currentTimeMillis()))

/**
 * Harga jual produk prabayar: modal penyedia + margin produk itu bila diatur, selain itu upsell
 * kelompoknya ([upsells] per tipe: pulsa, data, pln, ...), selain itu [upsellLain].
 */
fun hitungHargaPrabayarPpob(modal: Double, tipe: String?, marginProduk: Double?, upsells: Map<String, Double>, upsellLain: Double): Double =
    modal + (marginProduk ?: upsells[tipe.orEmpty().trim().lowercase()] ?: upsellLain)

/**
 * Harga jual tagihan pascabayar: harga penyedia + margin produk itu bila diatur, selain itu
 * upsell pascabayar dari pengaturan.
 */
fun hitungHargaPascabayarPpob(
    harga: Double,
    marginProduk: Double?,
    upsell: Double = SessionManager.getInstance().postpaidUpsell.toDoubleOrNull() ?: 0.0,
): Double = harga + (marginProduk ?: upsell)

/** Rincian tagihan untuk struk; [tagihan] + [admin] + [denda] = [total]. */
data class RincianTagihanPpob(val tagihan: Double, val admin: Double, val denda: Double, val total: Double)

/**
 * Rincian tagihan dari jawaban inquiry: pokok tagihan = [nominal] (bila penyedia tidak
 * memberinya: [harga] dikurangi admin dan denda penyedia), total = [hargaJual], dan selisihnya
 * dengan pokok + denda menjadi admin yang dibayar pelanggan (admin penyedia + margin toko).
 */
fun hitungRincianTagihanPpob(nominal: Double?, admin: Double?, denda: Double?, harga: Double, hargaJual: Double): RincianTagihanPpob {
    // A missing denda counts as 0, both in the fallback for the principal and in the result.
    val dendaTagihan = denda ?: 0.0
    val pokok = nominal ?: (harga - (admin ?: 0.0) - dendaTagihan)
    // The admin shown is whatever is left of hargaJual after pokok and denda. For example, nominal
    // null, harga 52500, admin 2500 and denda 0 give pokok 50000. With hargaJual 53500, the
    // customer's admin is 3500 and the total is 53500.
    return RincianTagihanPpob(pokok, hargaJual - pokok - dendaTagihan, dendaTagihan, hargaJual)
}
