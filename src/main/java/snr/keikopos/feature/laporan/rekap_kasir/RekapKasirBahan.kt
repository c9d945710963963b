/*
 * Builds a cashier recap by pulling every document in a date range from several sources (sales,
 * purchases, receivable and payable payments, cash in and out, sales and purchase returns,
 * operating expenses) and flattening them into one list of DokumenRekap. Both range bounds are
 * normalized once and shared by every query. Each source is mapped the same way: missing amounts
 * become 0.0, a blank name gets a fallback, and the payment label comes from labelCaraBayar with
 * the bank name resolved through namaBank. Returns and expenses are read from paged repositories,
 * and deleted rows are dropped.
 */
package snr.keikopos.feature.laporan.rekap_kasir

import snr.keikopos.feature.laporan.penjualan.pisahAkunBank
import snr.keikopos.feature.transaksi.penjualan.logic.NotaPembayaran
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.shared.repository.RepositorySwitcher

/**
 * Page size for the single page-1 request made to the return and expense repositories, so at most
 * this many rows are read from each of those three sources.
 */
private const val BATAS_BARIS = 20_000

/** Tanggal "dari" → rentang dimulai dari awal hari (bagian tanggal saja). */
private fun awalHari(dari: String): String = dari.take(10)

/** Tanggal "sampai" → rentang merentang sampai akhir hari (23:59:59). */
private fun akhirHari(sampai: String): String = "${sampai.take(10)} 23:59:59"

/** Nama bank dari akun; bila kosong dipakai kodenya. */
private fun namaBank(bank: String?): String {
    // The account string is split into a code and a name, and a blank name falls back to the code,
    // so the label still shows something when only the code is stored.
    val (kode, nama) = bank.pisahAkunBank()
    return nama.ifBlank { kode }
}

/** Ambil semua dokumen setoran dalam rentang `[dari, sampai]` lalu petakan ke [DokumenRekap]. */
suspend fun muatDokumenRekap(
    switcher: RepositorySwitcher,
    dari: String,
    sampai: String,
): List<DokumenRekap> {
    // Only the first ten characters of each bound are kept, so any time part of "dari" is dropped
    // and "sampai" is widened to 23:59:59 of its day, making the range cover whole days.
    val awal = awalHari(dari)
    val akhir = akhirHari(sampai)
    val sumber = switcher.sumberDataLaporan
    val hasil = ArrayList<DokumenRekap>()

    sumber.jualHeads(awal, akhir).forEach { h ->
        val s = h.namaCustomer?.takeIf { it.isNotBlank() } ?: "UMUM"
        // The cash that reaches the drawer is derived from the amount paid, non-cash, points and
        // change. The same value feeds both the label and the tunai field, so the two always
        // agree.
        val tunaiMasukLaci = NotaPembayaran.tunaiMasukLaci(h.bayar, h.nonTunai, h.pointPay, h.change)
        val label = labelCaraBayar(
            tunai = tunaiMasukLaci,
            nonTunai = h.nonTunai ?: 0.0,
            point = h.pointPay ?: 0.0,
            bank = namaBank(h.bank),
        )
        hasil += DokumenRekap(
            jenis = JenisDokumen.JUAL,
            noTrx = h.noTrx,
            tanggal = h.tanggal,
            userId = h.userId,
            nama = s,
            caraBayar = label,
            tunai = tunaiMasukLaci,
            nonTunai = h.nonTunai ?: 0.0,
            point = h.pointPay ?: 0.0,
            total = h.total,
            dgnPiutang = h.sisaFaktur ?: 0.0,
        )
    }

    sumber.beliHeads(awal, akhir).forEach { b ->
        val s = b.namaSupplier?.takeIf { it.isNotBlank() } ?: "-"
        val tunai = b.tunai ?: 0.0
        val nonTunai = b.nonTunai ?: 0.0
        val label = labelCaraBayar(tunai, nonTunai, bank = namaBank(b.bank))
        // A purchase total is shown net of both discounts, with nulls counted as zero: total
        // 100,000, discount 5,000 and discAkhir 2,000 give 93,000.
        val total = (b.total ?: 0.0) - (b.discount ?: 0.0) - (b.discAkhir ?: 0.0)
        hasil += DokumenRekap(
            jenis = JenisDokumen.BELI, noTrx = b.noTrx, tanggal = b.tanggal, userId = b.userId,
            nama = s, caraBayar = label,
            tunai = tunai, nonTunai = nonTunai, total = total,
        )
    }

    sumber.daftarPiutang(awal, akhir).forEach { p ->
        val s = p.namaCustomer?.takeIf { it.isNotBlank() } ?: p.customer.orEmpty()
        val ket = p.keterangan.orEmpty()
        val tunai = p.tunai ?: 0.0
        val nonTunai = p.nonTunai ?: 0.0
        hasil += DokumenRekap(
            jenis = JenisDokumen.PIUTANG, noTrx = p.noTrx, tanggal = p.tanggal, userId = p.userId,
            nama = s, keterangan = ket,
            caraBayar = labelCaraBayar(tunai, nonTunai, noBG = p.noBG, bank = namaBank(p.bank)),
            tunai = tunai, nonTunai = nonTunai, total = p.bayar ?: 0.0,
        )
    }

    sumber.daftarHutang(awal, akhir).forEach { h ->
        val s = h.namaSupplier?.takeIf { it.isNotBlank() } ?: h.supplier.orEmpty()
        val ket = h.keterangan.orEmpty()
        val tunai = h.tunai ?: 0.0
        val nonTunai = h.nonTunai ?: 0.0
        hasil += DokumenRekap(
            jenis = JenisDokumen.HUTANG, noTrx = h.noTrx, tanggal = h.tanggal, userId = h.userId,
            nama = s, keterangan = ket,
            caraBayar = labelCaraBayar(tunai, nonTunai, noBG = h.noBG, bank = namaBank(h.bank)),
            tunai = tunai, nonTunai = nonTunai, total = h.bayar ?: 0.0,
        )
    }

    // Cash-in and cash-out rows are always labelled "Tunai", with tunai and total both set to
    // jumlah and keterangan used as the name.
    sumber.kasMasuk(awal, akhir).forEach { k ->
        hasil += DokumenRekap(
            jenis = JenisDokumen.KAS_MASUK, noTrx = k.noTrx, tanggal = k.tanggal, userId = k.userId,
            nama = k.keterangan, caraBayar = "Tunai",
            tunai = k.jumlah, total = k.jumlah,
        )
    }

    sumber.kasKeluar(awal, akhir).forEach { k ->
        hasil += DokumenRekap(
            jenis = JenisDokumen.KAS_KELUAR, noTrx = k.noTrx, tanggal = k.tanggal, userId = k.userId,
            nama = k.keterangan, caraBayar = "Tunai",
            tunai = k.jumlah, total = k.jumlah,
        )
    }

    // Retur penjualan & pembelian. Retur dihapus (is_deleted) tidak ikut dihitung.
    switcher.returJualRepository
        .getPagedHistory("", 1, BATAS_BARIS, awal, akhir)?.items.orEmpty()
        .filter { !it.isDeleted }
        .forEach { r -> hasil += returJualKeDokumenRekap(r) }

    switcher.returBeliRepository
        .getPagedHistory("", 1, BATAS_BARIS, awal, akhir)?.items.orEmpty()
        .filter { !it.isDeleted }
        .forEach { r -> hasil += returBeliKeDokumenRekap(r) }

    // Biaya operasional. Biaya dihapus (is_deleted) tidak ikut dihitung.
    val listBiaya = switcher.biayaOperasionalRepository
        .getPagedHistory("", 1, BATAS_BARIS, awal, akhir)?.items.orEmpty()
    // An expense counts only when isDeleted equals 0, and any other value excludes it.
    listBiaya.filter { it.isDeleted == 0 }.forEach { b ->
        val noTrx = b.noTrx ?: b.id
        val s = b.namaBiaya?.takeIf { it.isNotBlank() } ?: "-"
        val ket = b.keterangan.orEmpty()
        val tunai = b.tunai ?: 0.0
        val nonTunai = b.nonTunai ?: 0.0
        hasil += DokumenRekap(
            jenis = JenisDokumen.BIAYA, noTrx = noTrx, tanggal = b.tanggal, userId = b.userId,
            nama = s, keterangan = ket,
            caraBayar = labelCaraBayar(tunai, nonTunai, bank = namaBank(b.bank)),
            tunai = tunai, nonTunai = nonTunai,
            total = b.jumlah ?: 0.0,
        )
    }

    // The list is grouped by source in the order of the calls above and is not sorted by date.
    return hasil
}

/** Petakan retur penjualan ke [DokumenRekap] dengan nominal retur sebagai total. */
private fun returJualKeDokumenRekap(r: ReturJualHeadModel): DokumenRekap {
    // The name falls back to the customer code when namaCustomer is blank.
    val s = r.namaCustomer?.takeIf { it.isNotBlank() } ?: r.customer.orEmpty()
    val tunai = r.tunai ?: 0.0
    val nonTunai = r.nonTunai ?: 0.0
    return DokumenRekap(
        jenis = JenisDokumen.RETUR_JUAL, noTrx = r.noTrx, tanggal = r.tanggal, userId = r.userId,
        nama = s,
        caraBayar = labelCaraBayar(tunai, nonTunai, noBG = r.noBG, bank = namaBank(r.bank)),
        tunai = tunai, nonTunai = nonTunai,
        total = r.nominal ?: 0.0,
    )
}

/**
 * Mirrors the sales-return mapping for purchase returns, with the supplier name falling back to
 * the supplier code and the return nominal as the total.
 */
private fun returBeliKeDokumenRekap(r: ReturBeliHeadModel): DokumenRekap {
    val s = r.namaSupplier?.takeIf { it.isNotBlank() } ?: r.supplier.orEmpty()
    val tunai = r.tunai ?: 0.0
    val nonTunai = r.nonTunai ?: 0.0
    return DokumenRekap(
        jenis = JenisDokumen.RETUR_BELI, noTrx = r.noTrx, tanggal = r.tanggal, userId = r.userId,
        nama = s,
        caraBayar = labelCaraBayar(tunai, nonTunai, noBG = r.noBG, bank = namaBank(r.bank)),
        tunai = tunai, nonTunai = nonTunai,
        total = r.nominal ?: 0.0,
    )
}
