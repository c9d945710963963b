/*
 * Holds one cashier's daily recap as flat totals, one set per cash-flow group, each group split
 * into tunai and nonTunai parts. The stored fields carry the stored names. The getters below only
 * rename some of them for the cashier recap receipt, so they compute nothing and always stay in
 * step with the stored values.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable

/**
 * Rekap harian satu kasir ([docKey] = tanggal tanpa tanda hubung + userId). Tiap kelompok punya
 * total dan bagian tunai/non-tunainya: penjualan (total/tunai/nonTunai/kredit), terima piutang,
 * retur beli (retur*), pembelian, bayar hutang, biaya, retur jual (returj*). [totalDenganModal]
 * = kas yang seharusnya ada di laci, [kasLebihKurang] = setoran - kas itu.
 */
@Serializable
data class RSalesDailyUser(
    val docKey: String = "",
    val tanggal: String = "",
    val userId: String = "",
    val modal: Double = 0.0,
    val total: Double = 0.0,
    val tunai: Double = 0.0,
    val nonTunai: Double = 0.0,
    val kredit: Double = 0.0,
    val piutang: Double = 0.0,
    val piutangTunai: Double = 0.0,
    val piutangNonTunai: Double = 0.0,
    val retur: Double = 0.0,
    val returTunai: Double = 0.0,
    val returNonTunai: Double = 0.0,
    val beli: Double = 0.0,
    val beliTunai: Double = 0.0,
    val beliNonTunai: Double = 0.0,
    val hutang: Double = 0.0,
    val hutangTunai: Double = 0.0,
    val hutangNonTunai: Double = 0.0,
    val biaya: Double = 0.0,
    val biayaTunai: Double = 0.0,
    val biayaNonTunai: Double = 0.0,
    val returj: Double = 0.0,
    val returjTunai: Double = 0.0,
    val returjNonTunai: Double = 0.0,
    val cashOut: Double = 0.0,
    val cashIn: Double = 0.0,
    val totalDenganModal: Double = 0.0,
    val totalo: Double = 0.0,
    val setorKasir: Double = 0.0,
    val kasLebihKurang: Double = 0.0,
    val isFinal: Boolean = false,
) {
    // Nama yang dipakai struk rekap kasir.
    val jual: Double get() = total
    val jualTunai: Double get() = tunai
    val jualNonTunai: Double get() = nonTunai
    val jualKredit: Double get() = kredit
    val biayaOperasionalTunai: Double get() = biayaTunai
    /**
     * returBeliTunai reads returTunai, because the retur group holds purchase returns, while
     * returJualTunai reads returjTunai. Swapping the two would print sales returns and purchase
     * returns under each other's labels.
     */
    val returJualTunai: Double get() = returjTunai
    val returBeliTunai: Double get() = returTunai
    val kasKeluar: Double get() = cashOut
    val kasMasuk: Double get() = cashIn
    val setoran: Double get() = setorKasir
    /**
     * selisih returns kasLebihKurang as stored. With setoran 1,000,000 and expected drawer cash
     * 1,020,000, it reads -20,000, meaning the drawer is short.
     */
    val selisih: Double get() = kasLebihKurang
}
