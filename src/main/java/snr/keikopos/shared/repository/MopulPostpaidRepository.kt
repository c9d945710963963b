/*
 * Wraps the postpaid bill endpoints of ServerPulsa and the local postpaid tables. Every remote
 * call merges the provider account fields from akun with the fields that call needs. Inquiry, pay
 * and checkStatus return the raw provider response, while the price list sync decodes its own
 * reply shape and rewrites the local product table. The transaction history is kept separately:
 * callers store each inquiry or payment with saveTransaction and read them back with getHistory.
 */
package snr.keikopos.shared.repository

import kotlinx.serialization.Serializable
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.MopulPostpaidEntity
import snr.keikopos.db.entities.MopulPricelistPostpaidEntity
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.shared.network.IAKResponse
import snr.keikopos.shared.ppob.ServerPulsa

/**
 * Tagihan PPOB pascabayar di Server Pulsa (daftar produk, inquiry, bayar, cek status) dan
 * riwayatnya di database lokal.
 */
class MopulPostpaidRepository {
    private val db get() = DatabaseHelper.database

    /**
     * Null credentials become empty strings, so every request carries both account keys.
     */
    private fun akun(iakPhone: String?, iakApiKey: String?) = mapOf("username" to iakPhone.orEmpty(), "api_key" to iakApiKey.orEmpty())

    /** Cek tagihan produk [code] untuk pelanggan [hp]; [refId] menjadi nomor tagihan ini. */
    suspend fun inquiry(iakPhone: String, iakApiKey: String, code: String, hp: String, refId: String): IAKResponse =
        ServerPulsa.tanya("postpaid/inquiry", akun(iakPhone, iakApiKey) + mapOf("code" to code, "hp" to hp, "ref_id" to refId))

    /** Bayar tagihan hasil inquiry [refId]. */
    suspend fun pay(iakPhone: String, iakApiKey: String, refId: String): IAKResponse =
        ServerPulsa.tanya("postpaid/pay", akun(iakPhone, iakApiKey) + mapOf("ref_id" to refId))

    /**
     * Looks up the state of a bill at the provider by the same refId that inquiry and pay use.
     */
    suspend fun checkStatus(iakPhone: String, iakApiKey: String, refId: String): IAKResponse =
        ServerPulsa.tanya("postpaid/status", akun(iakPhone, iakApiKey) + mapOf("ref_id" to refId))

    /** Ganti daftar produk pascabayar lokal dengan daftar penyedia. */
    suspend fun syncPricelist(iakPhone: String?, iakApiKey: String?) {
        val jawab = ServerPulsa.json.decodeFromString(DaftarPasca.serializer(), ServerPulsa.kirim("postpaid/pricelist", akun(iakPhone, iakApiKey)))
        // Any code other than "00", including a missing one, throws before the local table is
        // touched, so a rejected sync leaves the old list in place.
        if (jawab.rc != "00") throw Exception(jawab.message ?: "Daftar tagihan ditolak penyedia (${jawab.rc})")
        db.mopulPricelistPostpaidDao().gantiSemua(jawab.pasca.map { MopulPricelistPostpaidEntity(it.code, it.nama, it.type, it.fee, it.komisi, it.status) })
    }

    /** Riwayat inquiry dan pembayaran, terbaru dulu. */
    fun getHistory(): List<MopulPostpaidModel> = db.mopulPostpaidDao().selectAll().map {
        MopulPostpaidModel(it.id, it.refId, it.trId, it.code, it.hp, it.trName, it.period, it.nominal, it.admin, it.denda,
            it.price, it.sellingPrice, it.lembar, it.responseCode, it.message, it.noref, it.createdAt, it.tglBayar)
    }

    fun saveTransaction(t: MopulPostpaidModel) = db.mopulPostpaidDao().upsert(
        MopulPostpaidEntity(t.id, t.refId, t.trId, t.code, t.hp, t.trName, t.period, t.nominal, t.admin, t.denda,
            t.price, t.sellingPrice, t.lembar, t.responseCode, t.message, t.noref, t.createdAt, t.tglBayar)
    )

    /**
     * Missing JSON fields fall back to these defaults, so a product without a code decodes with an
     * empty code instead of failing.
     */
    @Serializable
    private class ProdukPasca(
        val code: String = "", val nama: String? = null, val type: String? = null,
        val fee: Double = 0.0, val komisi: Double = 0.0, val status: String? = null,
    )

    @Serializable
    private class DaftarPasca(val rc: String? = null, val message: String? = null, val pasca: List<ProdukPasca> = emptyList())
}
