/*
 * Turns purchase and sale headers into one FakturPilihan shape for invoice pickers, and trims
 * timestamps for display.
 */
package snr.keikopos.feature.shared

import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.JualHeadModel

/** Faktur belum lunas yang bisa dipilih untuk dipotong retur; [sisa] = hutang/piutang yang tersisa. */
data class FakturPilihan(
    val id: String,
    val noTrx: String,
    val tanggal: String?,
    val total: Double,
    val sisa: Double,
    val jatuhTempo: String? = null,
)

/**
 * A blank id falls back to noTrx, and null total and sisa become 0.0.
 */
fun BeliHeadModel.toFakturPilihan() =
    FakturPilihan(id.ifBlank { noTrx.orEmpty() }, noTrx.orEmpty(), tanggal, total ?: 0.0, sisa ?: 0.0, jTempo)

/**
 * Same mapping for sales, where noTrx is used directly without orEmpty.
 */
fun JualHeadModel.toFakturPilihan() =
    FakturPilihan(id.ifBlank { noTrx }, noTrx, tanggal, total ?: 0.0, sisa ?: 0.0, jTempo)

/** Tanggal faktur tanpa jam ("yyyy-MM-dd HH:mm:ss" menjadi "yyyy-MM-dd"); "-" bila kosong. */
fun tanggalFakturRingkas(tanggal: String?): String = tanggal?.takeIf { it.isNotBlank() }?.take(10) ?: "-"
