package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.models.JualHeadModel

/** Piutang pelanggan: nota kredit yang masih bersisa. */
class PiutangRepository {
    fun getUnpaidInvoices(customer: String): List<JualHeadModel> =
        DatabaseHelper.database.jualDao().selectBelumLunas(customer).map { it.toModel() }
}
