/*
 * Checks the purchase-note number rules without a database: kolomBeliDariPersen for one line, the
 * computed totals of PembelianState, and verifikasiTotalOcr comparing an invoice total read by OCR
 * with its lines.
 */
package snr.keikopos.feature.transaksi.pembelian

import kotlin.test.Test
import kotlin.test.assertEquals
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrItemResult
import snr.keikopos.feature.transaksi.pembelian.ocr.TipePpnOcr
import snr.keikopos.feature.transaksi.pembelian.ocr.verifikasiTotalOcr
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel

/** Aturan nilai nota beli: baris (satuan besar, diskon bertingkat), total, PPN dan sisa hutang. */
class HitungBeliTest {
    @Test
    fun barisSatuanBesarDenganDiskonBertingkat() {
        // 2 dus isi 12 @120.000, diskon 10% lalu 5% dari sisanya.
        val k = kolomBeliDariPersen(120_000.0, 2.0, 12.0, 10.0, 5.0)
        // Large units become small ones: 2 × 12 = 24 pcs, hpp 120,000 ÷ 12 = 10,000, subtotal 24 ×
        // 10,000 = 240,000.
        assertEquals(24.0, k.qty)
        assertEquals(10_000.0, k.hpp)
        assertEquals(240_000.0, k.subTotal)
        // The second discount applies to what is left after the first: 10% of 240,000 is 24,000,
        // then 5% of 216,000 is 10,800.
        assertEquals(24_000.0 + 10_800.0, k.subDiscount)
    }

    @Test
    fun totalPpnDanSisaHutangNota() {
        val baris = listOf(
            BeliDetailModel(kodeBarang = "A", qty = 10.0, hpp = 1000.0, subTotal = 10_000.0, subDiscount = 1_000.0, bkp = 1),
            BeliDetailModel(kodeBarang = "B", qty = 1.0, hpp = 5000.0, subTotal = 5_000.0, subDiscount = 0.0, bkp = 0),
        )
        val s = PembelianState(cartItems = baris, ppnRate = 11.0, inputTipePpn = "EXCLUDED",
            beliHead = BeliHeadModel(discAkhir = 500.0, tunai = 10_000.0))
        // (10,000 − 1,000) + 5,000 − final discount 500 = 13,500.
        assertEquals(13_500.0, s.grandTotal)
        assertEquals(990.0, s.ppnAmount)          // PPN hanya dari baris BKP: (10.000 − 1.000) × 11%
        // EXCLUDED adds PPN on top: 13,500 + 990 = 14,490; with INCLUDED nothing is added and the
        // total stays 13,500.
        assertEquals(14_490.0, s.totalBayar)
        assertEquals(4_490.0, s.sisa)             // yang tidak dibayar menjadi hutang supplier
        assertEquals(13_500.0, s.copy(inputTipePpn = "INCLUDED").totalBayar)
    }

    @Test
    fun totalFakturTerbacaDibandingkanDenganBaris() {
        val items = listOf(OcrItemResult(nama = "A", qty = 5.0, hargaSatuan = 12_000.0), OcrItemResult(nama = "B", qty = 2.0, hargaSatuan = 12_000.0, discount = 4_000.0))
        // The lines sum to 5 × 12,000 + (2 × 12,000 − 4,000) = 80,000, matching the read total.
        // With INCLUDED, a read total of 88,800 differs from that sum by 8,800.
        assertEquals(true, verifikasiTotalOcr(items, 80_000.0, null, TipePpnOcr.NON_PPN)?.cocok)
        assertEquals(8_800.0, verifikasiTotalOcr(items, 88_800.0, 8_800.0, TipePpnOcr.INCLUDED)?.selisih)
    }
}
