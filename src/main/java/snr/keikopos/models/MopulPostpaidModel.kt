/*
 * Holds one postpaid bill from a provider inquiry and decides from its own fields whether it is
 * paid, ready to pay, or inquired today. sudahDibayar is true when message contains SUCCESS in any
 * letter case or noref is non-blank. siapDibayar needs sudahDibayar false, tglBayar null, and
 * responseCode either null or "00". For example, message null, noref "", tglBayar null and
 * responseCode "00" give siapDibayar true, while responseCode "14" gives false.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Tagihan PPOB pascabayar hasil inquiry ke provider. [createdAt] = waktu inquiry, [tglBayar]
 * terisi begitu pembayaran dikirim, [noref] = SN/bukti bayar dari provider. Waktu berformat
 * "yyyy-MM-dd HH:mm:ss".
 */
@Serializable
data class MopulPostpaidModel(
    val id: String = "",
    val refId: String? = null,
    val trId: String? = null,
    val code: String? = null,
    val hp: String? = null,
    val trName: String? = null,
    val period: String? = null,
    val nominal: Double? = null,
    val admin: Double? = null,
    val denda: Double? = null,
    val price: Double? = null,
    val sellingPrice: Double? = null,
    val lembar: String? = null,
    val responseCode: String? = null,
    val message: String? = null,
    val noref: String? = null,
    val createdAt: String? = null,
    val tglBayar: String? = null,
) {
    /**
     * inquiryHariIni reads this value and compares its first ten characters, the yyyy-MM-dd part,
     * with the given day. A null createdAt never matches, so such a bill is never payable today.
     */
    val tglInquiry: String? get() = createdAt
}

/**
 * Sudah lunas: pesannya SUCCESS atau SN dari provider sudah ada — aturan yang sama dengan
 * pembayaran, yang untuk tagihan seperti ini hanya mencetak ulang struk.
 */
val MopulPostpaidModel.sudahDibayar: Boolean
    get() = message?.contains("SUCCESS", ignoreCase = true) == true || !noref.isNullOrBlank()

/** Siap dibayar: inquiry berhasil (rc kosong atau 00), belum lunas dan belum pernah dikirim bayar. */
val MopulPostpaidModel.siapDibayar: Boolean
    get() = !sudahDibayar && tglBayar == null && (responseCode == null || responseCode == "00")

/** Inquiry tagihan dilakukan pada [hariIni] ("yyyy-MM-dd"); pembayaran hanya boleh di hari itu. */
fun inquiryHariIni(item: MopulPostpaidModel, hariIni: String): Boolean =
    item.tglInquiry?.take(10) == hariIni
