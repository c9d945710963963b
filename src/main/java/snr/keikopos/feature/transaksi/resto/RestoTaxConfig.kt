/*
 * Computes a restaurant bill from a subtotal and stores the three percentages it uses. hitung
 * turns a subtotal into a TaxResult. simpan writes the percentages as one semicolon-joined string
 * under a single settings key. muat parses that string back, and muatTersinkron runs muat on the
 * IO dispatcher.
 */
package snr.keikopos.feature.transaksi.resto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.data.AppSettingService

/** Rincian tagihan resto: [grandTotal] = [subtotal] + [pajakDaerah] + [service] + [ppn]. */
data class TaxResult(
    val subtotal: Double,
    val pajakDaerah: Double,
    val service: Double,
    val ppn: Double,
    val grandTotal: Double,
)

/** Persentase pajak daerah, service dan PPN resto, disimpan di pengaturan aplikasi. */
data class RestoTaxConfig(
    val pajakDaerahPersen: Double = 10.0,
    val servicePersen: Double = 5.0,
    val ppn: Double = 0.0,
) {
    val ppnPersen: Double get() = ppn

    /** Ketiga biaya dihitung dari [subtotal] (dibulatkan ke sen), lalu dijumlahkan. */
    fun hitung(subtotal: Double): TaxResult {
        // Each charge is rounded before summing. For example, a subtotal of 25000 at 10% and 5%
        // gives 2500.0 and 1250.0, so the grand total is 28750.0.
        val pd = sen(subtotal * pajakDaerahPersen / 100.0)
        val svc = sen(subtotal * servicePersen / 100.0)
        val pajakPpn = sen(subtotal * ppnPersen / 100.0)
        return TaxResult(subtotal, pd, svc, pajakPpn, subtotal + pd + svc + pajakPpn)
    }

    fun simpan() = AppSettingService().setItem(KUNCI, "$pajakDaerahPersen;$servicePersen;$ppn")

    companion object {
        private const val KUNCI = "resto_tax_config"

        // Math.rint rounds halves to the even neighbour, so an exact 12.5 cents becomes 0.12.
        private fun sen(x: Double) = Math.rint(x * 100.0) / 100.0

        /** Konfigurasi tersimpan; bawaan 10% / 5% / 0% bila belum pernah disimpan. */
        fun muat(): RestoTaxConfig {
            // A missing key returns all defaults. Otherwise each field that is absent or not a
            // number falls back to its own default, so "12;abc" gives 12%, 5% and 0%.
            val p = AppSettingService().getItem(KUNCI)?.split(';')?.map { it.toDoubleOrNull() } ?: return RestoTaxConfig()
            val d = RestoTaxConfig()
            return RestoTaxConfig(p.getOrNull(0) ?: d.pajakDaerahPersen, p.getOrNull(1) ?: d.servicePersen, p.getOrNull(2) ?: d.ppn)
        }

        /** Dibaca ulang dari penyimpanan (di luar thread UI). */
        suspend fun muatTersinkron(): RestoTaxConfig = withContext(Dispatchers.IO) { muat() }
    }
}
