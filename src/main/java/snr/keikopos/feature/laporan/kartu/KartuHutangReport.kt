/*
 * Builds the payables card for one supplier, or for every supplier when none is selected. It loads
 * purchase note heads and their details, payments, locked balances and the opening-balance date,
 * each through a blocking call. For each supplier it turns notes into credit entries and payments
 * into debit entries, then hands them to susunKartuMutasi to lay out the card.
 */
package snr.keikopos.feature.laporan.kartu

import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.transaksi.pembelian.ringkasanNotaBeliEntity
import snr.keikopos.shared.saldo.SaldoAwalPihak

fun generateKartuHutang(
    selectedSupplier: String,
    dari: String,
    sampai: String,
    fmt: (Double) -> String,
): ListReportData {
    val db = DatabaseHelper.getDatabase()
    val r = RepositoryHelper.getSumberDataLaporan()
    val heads = runBlocking { r.beliSemuaHeads() }
    val detsByNota = runBlocking { beliDetsByNota(r, heads) }
    val bayars = runBlocking { r.semuaHutang() }
    val saldoTerkunci = runBlocking { saldoTerkunci(db) }
    val tanggalSaldoAwal = runBlocking { tanggalSaldoAwal(db) }

    val suppliers = runBlocking { db.supplierDao().selectAllList() }
    // Suppliers that share a name keep the last one's code.
    val kodeDariNama = suppliers.associate { it.nama.orEmpty() to it.kode }

    // Names come from both notes and payments, so a supplier with only payments still gets a card.
    val daftarSupplier = (heads.map { it.namaSupplier.orEmpty() } + bayars.map { it.namaSupplier.orEmpty() })
        .filter { it.isNotBlank() && (selectedSupplier.isEmpty() || it == selectedSupplier) }
        .distinct()

    val mutasiPerLawan = daftarSupplier.map { sup ->
        val nota = heads.filter { it.namaSupplier == sup }.map { h ->
            val netto = ringkasanNotaBeliEntity(h, detsByNota[h.noTrx] ?: emptyList()).totalNetto
            // Each note's net total goes in the credit column, with zero debit.
            MutasiKartu(h.tanggal.orEmpty(), h.noTrx, "NOTA", 0.0, netto)
        }
        val bayar = bayars.filter { it.namaSupplier == sup }.map { h ->
            MutasiKartu(
                h.tanggal.orEmpty(), h.noTrx,
                h.keterangan.takeIf { !it.isNullOrBlank() } ?: "PEMBAYARAN",
                h.bayar ?: 0.0, 0.0,
            )
        }
        val semua = nota + bayar
        // The locked opening balance is found by supplier code, so it is null when no supplier
        // code matches the name.
        MutasiLawan(sup, semua, kodeDariNama[sup]?.let { saldoTerkunci[SaldoAwalPihak.kunciPeta("S", it)] })
    }

    return susunKartuMutasi("KARTU HUTANG", mutasiPerLawan, dari, sampai, "Supplier",
        "Debit (Bayar)", "Kredit (Nota)", fmt, true, tanggalSaldoAwal)
}
