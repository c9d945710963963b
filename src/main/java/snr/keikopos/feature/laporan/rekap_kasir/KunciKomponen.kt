/*
 * Holds the string keys for rekap components; nilaiKomponen looks each one up and returns 0.0 when
 * no component matches.
 */
package snr.keikopos.feature.laporan.rekap_kasir

/** Kunci komponen rekap kasir. */
object KunciKomponen {
    /**
     * This key fills the Penjualan column, separate from the JUAL_ breakdown keys below it.
     */
    const val PENJUALAN = "penjualan"
    const val JUAL_TUNAI = "jual_tunai"
    const val JUAL_NONTUNAI = "jual_nontunai"
    const val JUAL_KREDIT = "jual_kredit"
    const val JUAL_POINT = "jual_point"
    const val PIUTANG_TUNAI = "piutang_tunai"
    const val HUTANG_TUNAI = "hutang_tunai"
    const val BELI_TUNAI = "beli_tunai"
    const val BIAYA_TUNAI = "biaya_tunai"
    const val RETUR_JUAL_TUNAI = "retur_jual_tunai"
    const val RETUR_BELI_TUNAI = "retur_beli_tunai"
    const val KAS_KELUAR = "kas_keluar"
    const val KAS_MASUK = "kas_masuk"
}
