/*
 * Holds one ready-to-save purchase: head, lines, and optional item, multi-price and customer-price
 * updates, where null means no change of that kind.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.models.BarangHargaCustomerModel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel

/**
 * Nota beli yang siap disimpan: kepala, baris, dan perubahan master barang yang menyertainya
 * (null = tidak ada). [barangMultiPriceUpdates] adalah nama lain [multiPriceUpdates].
 */
data class PembelianPayload(
    val head: BeliHeadModel,
    val details: List<BeliDetailModel>,
    val barangUpdates: List<BarangModel>?,
    val multiPriceUpdates: List<BarangMultiPriceModel>?,
    val hargaCustomerUpdates: List<BarangHargaCustomerModel>?,
) {
    /**
     * This getter returns the same list reference as multiPriceUpdates, so both names always
     * agree, null included.
     */
    val barangMultiPriceUpdates: List<BarangMultiPriceModel>? get() = multiPriceUpdates
}
