/*
 * Returns the variant rows for one item code, read through the shared stock data source on
 * DatabaseHelper.
 */
package snr.keikopos.feature.produksi

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangVarianEntity

private suspend fun loadVarianBarang(targetKode: String): List<BarangVarianEntity> =
    DatabaseHelper.sumberDataStok.varianBarang(targetKode)
