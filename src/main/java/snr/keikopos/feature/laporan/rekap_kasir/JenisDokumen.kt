/*
 * Lists the nine transaction document types, each with the label shown for it.
 */
package snr.keikopos.feature.laporan.rekap_kasir

/** Jenis dokumen transaksi beserta labelnya. */
enum class JenisDokumen(val label: String) {
    JUAL("Penjualan"),
    BELI("Pembelian"),
    PIUTANG("Terima Piutang"),
    HUTANG("Bayar Hutang"),
    BIAYA("Biaya Operasional"),
    RETUR_JUAL("Retur Jual"),
    RETUR_BELI("Retur Beli"),
    KAS_MASUK("Kas Masuk"),
    KAS_KELUAR("Kas Keluar")
}
