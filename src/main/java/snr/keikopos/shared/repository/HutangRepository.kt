package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.models.BeliHeadModel

/** Hutang ke pemasok: faktur pembelian yang masih bersisa. */
class HutangRepository {
    fun getUnpaidInvoices(supplier: String): List<BeliHeadModel> =
        DatabaseHelper.database.beliDao().selectBelumLunas(supplier).map { it.toModel() }
}
