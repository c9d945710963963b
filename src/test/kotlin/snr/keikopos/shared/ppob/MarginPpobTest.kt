/*
 * Works out PPOB selling prices. A product's own margin replaces its group's upsell. A group with
 * no upsell falls back to a default. A postpaid bill is split into principal, admin and penalty,
 * with the shop's margin added to the admin.
 */
package snr.keikopos.shared.ppob

import kotlin.test.Test
import kotlin.test.assertEquals

/** Harga jual PPOB: margin produk, upsell per kelompok, dan rincian tagihan pascabayar. */
class MarginPpobTest {
    @Test
    fun marginProdukMenggantikanUpsellKelompok() {
        val upsell = mapOf("pulsa" to 1_000.0, "pln" to 2_000.0)
        // The group is matched regardless of case: 10,000 + 1,000 for "pulsa" gives 11,000.
        assertEquals(11_000.0, hitungHargaPrabayarPpob(10_000.0, "PULSA", null, upsell, 500.0))
        assertEquals(22_000.0, hitungHargaPrabayarPpob(20_000.0, "pln", null, upsell, 500.0))
        // A group with no upsell entry uses the last argument: 10,000 + 500.
        assertEquals(10_500.0, hitungHargaPrabayarPpob(10_000.0, "voucher", null, upsell, 500.0))
        // A product margin of 250 replaces the group's 1,000, giving 10,250.
        assertEquals(10_250.0, hitungHargaPrabayarPpob(10_000.0, "pulsa", 250.0, upsell, 500.0))
        // Postpaid price is the bill plus the upsell, or plus the product margin when one is
        // given: 105,000 + 1,000 gives 106,000.
        assertEquals(107_500.0, hitungHargaPascabayarPpob(105_000.0, null, upsell = 2_500.0))
        assertEquals(106_000.0, hitungHargaPascabayarPpob(105_000.0, 1_000.0, upsell = 2_500.0))
    }

    @Test
    fun rincianTagihanMemasukkanMarginKeAdmin() {
        // Penyedia: pokok 100.000 + admin 2.500 + denda 5.000 = 107.500; dijual 110.000.
        assertEquals(RincianTagihanPpob(100_000.0, 5_000.0, 5_000.0, 110_000.0), hitungRincianTagihanPpob(100_000.0, 2_500.0, 5_000.0, 107_500.0, 110_000.0))
        // Tanpa pokok dari penyedia: pokok = harga - admin - denda.
        assertEquals(RincianTagihanPpob(50_000.0, 3_000.0, 0.0, 53_000.0), hitungRincianTagihanPpob(null, 2_500.0, null, 52_500.0, 53_000.0))
    }
}
