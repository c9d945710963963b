/*
 * Keeps customer receivables consistent across the sales header, the payment table, the customer
 * balance and the journal. bayar and hapus each run all of their steps inside a single
 * db.transaksi block.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.PembayaranPiutangEntity
import snr.keikopos.models.JualHeadModel

/** Piutang pelanggan: nota kredit yang masih bersisa dan pembayarannya. */
class PiutangRepository {
    private val db get() = DatabaseHelper.database

    /**
     * Returns only the sales of that customer that the DAO reports as not fully paid, mapped to
     * screen models.
     */
    fun getUnpaidInvoices(customer: String): List<JualHeadModel> =
        db.jualDao().selectBelumLunas(customer).map { it.toModel() }

    fun getPembayaran(): List<PembayaranPiutangEntity> = db.pembayaranPiutangDao().selectAll()

    /**
     * Catat pembayaran [p] atas nota [PembayaranPiutangEntity.noNota]: sisa nota dan saldo piutang
     * pelanggan berkurang sebesar bayar, lalu jurnal Kas/Bank (D) / Piutang (K) diposting. Bayar
     * harus lebih dari 0 dan tidak melebihi sisa nota.
     */
    fun bayar(p: PembayaranPiutangEntity) {
        val now = System.currentTimeMillis()
        db.transaksi {
            // A soft-deleted sale is treated the same as a missing one.
            val nota = db.jualDao().selectHeadByNoTrx(p.noNota)?.takeIf { it.isDeleted == 0 }
            checkNotNull(nota) { "Nota ${p.noNota} tidak ditemukan" }
            check(p.bayar > 0) { "Jumlah bayar harus lebih dari 0" }
            // Half a cent of tolerance absorbs rounding: a sisa of 10000.00 accepts 10000.004 but
            // rejects 10000.01. A null sisa allows only that tolerance.
            check(p.bayar <= (nota.sisa ?: 0.0) + 0.005) { "Bayar melebihi sisa piutang nota" }
            db.pembayaranPiutangDao().upsert(p.copy(rowVersion = now, isDeleted = 0))
            db.pembayaranPiutangDao().kurangiSisaNota(p.noNota, p.bayar, now)
            // The balance change is negative, which lowers what the customer owes, while points
            // stay unchanged.
            db.customerDao().tambahPointSaldo(p.customer, 0.0, -p.bayar, now)
            // Debits KAS when no bank is given, otherwise the bank, and credits PIUTANG by the
            // same amount so the entry balances.
            JurnalRepository().posting(
                p.noTrx, p.tanggal, "PIUTANG", SUMBER, p.noTrx, "Penerimaan piutang ${p.noNota}", p.userId.orEmpty(),
                listOf(
                    BarisJurnal(if (p.bank == null) "KAS" else null, p.bank, p.bayar, 0.0, p.namaCustomer.orEmpty()),
                    BarisJurnal("PIUTANG", null, 0.0, p.bayar, p.noNota),
                ),
            )
        }
    }

    /** Batalkan pembayaran [p]: sisa nota, saldo pelanggan dan jurnalnya dikembalikan. */
    fun hapus(p: PembayaranPiutangEntity) {
        val now = System.currentTimeMillis()
        db.transaksi {
            // Only an active payment is cancelled, so a second cancel from a stale list restores nothing.
            if (db.pembayaranPiutangDao().setDeleted(p.noTrx, now) == 0) return@transaksi
            // Removes the journal by source and payment number, matching what bayar posted under
            // SUMBER.
            JurnalRepository().hapusSumber(SUMBER, p.noTrx)
            db.pembayaranPiutangDao().kurangiSisaNota(p.noNota, -p.bayar, now)
            db.customerDao().tambahPointSaldo(p.customer, 0.0, p.bayar, now)
        }
    }

    private companion object {
        const val SUMBER = "PembayaranPiutang"
    }
}
