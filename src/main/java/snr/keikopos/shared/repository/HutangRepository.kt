/*
 * Handles supplier payables: it lists unpaid purchase invoices and records or cancels payments
 * against them. A payment changes three things in one db.transaksi block: the invoice remainder,
 * the supplier balance and a journal. A cancel reverses the same three in its own block. Each
 * journal is linked to its payment through source type SUMBER and the payment number.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.PembayaranHutangEntity
import snr.keikopos.models.BeliHeadModel

/** Hutang ke pemasok: faktur pembelian yang masih bersisa dan pembayarannya. */
class HutangRepository {
    private val db get() = DatabaseHelper.database

    fun getUnpaidInvoices(supplier: String): List<BeliHeadModel> =
        db.beliDao().selectBelumLunas(supplier).map { it.toModel() }

    fun getPembayaran(): List<PembayaranHutangEntity> = db.pembayaranHutangDao().selectAll()

    /**
     * Catat pembayaran [p] atas faktur [PembayaranHutangEntity.noFaktur]: sisa faktur dan saldo
     * hutang supplier berkurang sebesar bayar, lalu jurnal Hutang (D) / Kas/Bank (K) diposting.
     * Bayar harus lebih dari 0 dan tidak melebihi sisa faktur.
     */
    fun bayar(p: PembayaranHutangEntity) {
        val now = System.currentTimeMillis()
        db.transaksi {
            // A soft-deleted invoice counts as not found.
            val faktur = db.beliDao().selectHeadByNoTrx(p.noFaktur)?.takeIf { it.isDeleted == 0 }
            checkNotNull(faktur) { "Faktur ${p.noFaktur} tidak ditemukan" }
            // All three checks run before any write, so a rejected payment changes nothing.
            check(p.bayar > 0) { "Jumlah bayar harus lebih dari 0" }
            // The 0.005 tolerance lets a payment equal to the remainder pass despite
            // floating-point rounding. With sisa 100.0, bayar 100.004 is accepted and 100.01 is
            // rejected.
            check(p.bayar <= faktur.sisa + 0.005) { "Bayar melebihi sisa hutang faktur" }
            // The stored payment is marked active and versioned with this call's time, which is
            // also used for every other row touched below.
            db.pembayaranHutangDao().upsert(p.copy(rowVersion = now, isDeleted = 0))
            db.pembayaranHutangDao().kurangiSisaFaktur(p.noFaktur, p.bayar, now)
            // The negative amount lowers the supplier's payable balance by the payment.
            db.supplierDao().tambahSaldo(p.supplier, -p.bayar, now)
            // Journal number and source id are both the payment number, which is how hapusSumber
            // finds the journal on cancel. The debit goes to the HUTANG function account with the
            // invoice number as note. The credit goes to the given bank account, or to the KAS
            // function account when bank is null.
            JurnalRepository().posting(
                p.noTrx, p.tanggal, "HUTANG", SUMBER, p.noTrx, "Pembayaran hutang ${p.noFaktur}", p.userId.orEmpty(),
                listOf(
                    BarisJurnal("HUTANG", null, p.bayar, 0.0, p.noFaktur),
                    BarisJurnal(if (p.bank == null) "KAS" else null, p.bank, 0.0, p.bayar, p.namaSupplier.orEmpty()),
                ),
            )
        }
    }

    /** Batalkan pembayaran [p]: sisa faktur, saldo supplier dan jurnalnya dikembalikan. */
    fun hapus(p: PembayaranHutangEntity) {
        val now = System.currentTimeMillis()
        db.transaksi {
            // Only an active payment is cancelled, so a second cancel from a stale list restores nothing.
            if (db.pembayaranHutangDao().setDeleted(p.noTrx, now) == 0) return@transaksi
            // The journal is removed before balances are restored. JurnalRepository.hapus throws
            // when the journal is posted or its month is closed, which stops the cancel at this
            // step.
            JurnalRepository().hapusSumber(SUMBER, p.noTrx)
            // The negative amount adds the paid sum back to the invoice remainder.
            db.pembayaranHutangDao().kurangiSisaFaktur(p.noFaktur, -p.bayar, now)
            db.supplierDao().tambahSaldo(p.supplier, p.bayar, now)
        }
    }

    private companion object {
        /**
         * Source type that ties each payment to its journal in JurnalRepository.
         */
        const val SUMBER = "PembayaranHutang"
    }
}
