/*
 * A purchase invoice header. Most amounts are nullable, while pricebuy defaults to 0.0 (no HPP
 * cap) and bayar and isDeleted default to false. copy(id: String?) turns a null id into "", which
 * keeps the rule that "" means no local row. copy(beliNonTunaiAmount) changes only nonTunai. Both
 * inner calls name noTrx, a parameter only the generated copy has, so they resolve to the
 * generated copy rather than back into these overloads.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Header faktur pembelian. [id] terisi (bukan "") hanya bila faktur juga ada di database lokal.
 * [tanggal]/[jTempo] berformat "yyyy-MM-dd HH:mm:ss"/"yyyy-MM-dd"; [sisa] = hutang yang tersisa.
 * [pricebuy] > 0 menjadi batas atas HPP barang yang ditambahkan sekaligus.
 */
@Serializable
data class BeliHeadModel(
    val noTrx: String? = null,
    val id: String = "",
    val tanggal: String? = null,
    val jTempo: String? = null,
    val supplier: String? = null,
    val namaSupplier: String? = null,
    val noDo: String? = null,
    val subtotal: Double? = null,
    val total: Double? = null,
    val discount: Double? = null,
    val discAkhir: Double? = null,
    val potonganTotal: Double? = null,
    val pricebuy: Double = 0.0,
    val dpp: Double? = null,
    val ppnRate: Double? = null,
    val ppnAmount: Double? = null,
    val tipePpn: String? = null,
    val biayaPerolehan: Double? = null,
    val biayaPerolehanHutang: Double? = null,
    val tipeBiayaPerolehan: String? = null,
    val expedisiId: String? = null,
    val totalBayar: Double? = null,
    val bayar: Boolean = false,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val sisa: Double? = null,
    val sisaNota: Double? = null,
    val lunas: Boolean? = null,
    val metodeBayar: String? = null,
    val bank: String? = null,
    val noBG: String? = null,
    val tglBG: String? = null,
    val jatuhTempoBG: String? = null,
    val bankBG: String? = null,
    val userId: String? = null,
    val kasir: String? = null,
    val draft: String? = null,
    val offlineId: String? = null,
    val isDeleted: Boolean = false,
) {
    /**
     * Read-only alias of userId for callers that use the name user.
     */
    val user: String? get() = userId

    /** Salinan dengan [id] yang boleh null (tidak ada di database lokal = ""). */
    fun copy(id: String?): BeliHeadModel = copy(id = id.orEmpty(), noTrx = noTrx)

    /** Salinan dengan nama lain [nonTunai]. */
    fun copy(beliNonTunaiAmount: Double?): BeliHeadModel = copy(nonTunai = beliNonTunaiAmount, noTrx = noTrx)
}
