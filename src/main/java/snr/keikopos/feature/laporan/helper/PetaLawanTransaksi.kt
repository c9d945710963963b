package snr.keikopos.feature.laporan.helper

import snr.keikopos.db.RepositoryHelper

/** Nama lawan transaksi per nomor nota: pemasok untuk beli/retur beli, pelanggan untuk jual/retur jual. */
class PetaLawanTransaksi(private val pemasok: Map<String, String>, private val pelanggan: Map<String, String>) {
    fun supplier(noTrx: String): String = pemasok[noTrx].orEmpty()
    fun customer(noTrx: String): String = pelanggan[noTrx].orEmpty()
}

/** Peta lawan transaksi dari nota beli, jual dan retur dalam periode [dari]..[sampai]. */
fun petaLawanTransaksi(dari: String, sampai: String): PetaLawanTransaksi {
    val s = RepositoryHelper.switcher
    val sumber = s.sumberDataLaporan
    val pemasok = sumber.beliHeads(dari, sampai).associate { it.noTrx to (it.namaSupplier ?: it.supplier).orEmpty() } +
        s.returBeliRepository.getPagedHistory("", 1, Int.MAX_VALUE, dari, sampai)?.items.orEmpty()
            .associate { it.noTrx to (it.namaSupplier ?: it.supplier).orEmpty() }
    val pelanggan = sumber.jualHeads(dari, sampai).associate { it.noTrx to (it.namaCustomer ?: "UMUM") } +
        s.returJualRepository.getPagedHistory("", 1, Int.MAX_VALUE, dari, sampai)?.items.orEmpty()
            .associate { it.noTrx to (it.namaCustomer ?: it.customer).orEmpty() }
    return PetaLawanTransaksi(pemasok, pelanggan)
}
