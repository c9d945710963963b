package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity

/** Jurnal akuntansi. */
class JurnalRepository {
    /** Simpan jurnal dengan barisnya dalam satu transaksi (baris lama jurnal yang sama diganti). */
    fun saveHeadAndDetails(head: JurnalHeadEntity, details: List<JurnalDetailEntity>) =
        DatabaseHelper.database.jurnalHeadDao().simpan(head, details)
}
