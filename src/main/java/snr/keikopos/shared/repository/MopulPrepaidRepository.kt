/*
 * Runs prepaid purchases through ServerPulsa and keeps their history and price list in the local
 * database. Balance, top-up and status calls go through tanya and come back as provider responses.
 * The game list and price list are fetched raw with kirim and decoded into private shapes. A price
 * sync combines the provider cost with the store's per-product margin and the type upsells.
 * History rows are soft-deleted through a flag, so getHistory and getRiwayat differ only in
 * whether flagged rows appear.
 */
package snr.keikopos.shared.repository

import kotlinx.serialization.Serializable
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.MoPulPricelistEntity
import snr.keikopos.db.entities.MopulPrepaidEntity
import snr.keikopos.models.MopulPrepaidModel
import snr.keikopos.shared.network.GameIak
import snr.keikopos.shared.network.IAKResponse
import snr.keikopos.shared.ppob.ServerPulsa
import snr.keikopos.shared.ppob.bacaMarginSatuPpob
import snr.keikopos.shared.ppob.hitungHargaPrabayarPpob

/**
 * Transaksi PPOB prabayar ke Server Pulsa (saldo, daftar harga, beli, cek status) dan riwayatnya
 * di database lokal. Akun penyedia ([iakPhone], [iakApiKey]) ikut di setiap panggilan.
 */
class MopulPrepaidRepository {
    private val db get() = DatabaseHelper.database

    /**
     * Null credentials are sent as empty strings, so both account keys are always present.
     */
    private fun akun(iakPhone: String?, iakApiKey: String?) = mapOf("username" to iakPhone.orEmpty(), "api_key" to iakApiKey.orEmpty())

    /** Saldo deposit di penyedia sebagai teks angka; pesan penyedia bila saldonya tidak ada. */
    suspend fun checkBalance(iakPhone: String, iakApiKey: String): String {
        val r = ServerPulsa.tanya("prepaid/balance", akun(iakPhone, iakApiKey))
        if (r.rc != "00") throw Exception(r.message ?: "Cek saldo ditolak penyedia (${r.rc})")
        // A non-null balance is returned as its number text. When the provider answers "00"
        // without a balance, its message is returned instead, or an empty string if there is no
        // message.
        return r.balance?.toString() ?: r.message.orEmpty()
    }

    /**
     * No response code is checked here, and a reply without a games field decodes to an empty
     * list.
     */
    suspend fun gameList(iakPhone: String, iakApiKey: String): List<GameIak> =
        ServerPulsa.json.decodeFromString(DaftarGame.serializer(), ServerPulsa.kirim("prepaid/gamelist", akun(iakPhone, iakApiKey))).games

    suspend fun topup(iakPhone: String, iakApiKey: String, refId: String, tujuan: String, kodeProduk: String): IAKResponse =
        ServerPulsa.tanya("prepaid/topup", akun(iakPhone, iakApiKey) + mapOf("ref_id" to refId, "tujuan" to tujuan, "kode_produk" to kodeProduk))

    /** Status transaksi [refId] di penyedia. */
    suspend fun inquiry(iakPhone: String, iakApiKey: String, refId: String): IAKResponse =
        ServerPulsa.tanya("prepaid/status", akun(iakPhone, iakApiKey) + mapOf("ref_id" to refId))

    /**
     * Ganti daftar harga lokal dengan daftar penyedia. Harga jual = modal + margin produk (menu
     * PPOB) atau upsell kelompoknya ([upsells] per tipe), selain itu [otherUpsell].
     */
    suspend fun syncPricelist(iakPhone: String?, iakApiKey: String?, upsells: Map<String, Double>, otherUpsell: Double) {
        val jawab = ServerPulsa.json.decodeFromString(DaftarHarga.serializer(), ServerPulsa.kirim("prepaid/pricelist", akun(iakPhone, iakApiKey)))
        // The rc check runs before any local write, so a rejected list keeps the existing prices.
        if (jawab.rc != "00") throw Exception(jawab.message ?: "Daftar harga ditolak penyedia (${jawab.rc})")
        val setting = db.settingTokoDao()
        db.moPulPriceListDao().gantiSemua(jawab.pricelist.map { p ->
            val harga = hitungHargaPrabayarPpob(p.harga, p.tipe, bacaMarginSatuPpob(setting, p.kode), upsells, otherUpsell)
            // The provider price is kept as hpp and the computed selling price goes into the price
            // column, so both cost and selling price are stored for each product.
            MoPulPricelistEntity(p.kode, p.nama, p.tipe, p.brand, p.operator, harga, p.status, hpp = p.harga)
        })
    }

    /** Riwayat yang tidak dihapus, terbaru dulu. */
    fun getHistory(): List<MopulPrepaidModel> = db.mopulPrepaidDao().selectAktif().map { it.keModel() }

    /** Seluruh riwayat termasuk yang dihapus (bisa dipulihkan), terbaru dulu. */
    fun getRiwayat(): List<MopulPrepaidModel> = db.mopulPrepaidDao().selectAll().map { it.keModel() }

    fun saveTransaction(t: MopulPrepaidModel) = db.mopulPrepaidDao().upsert(
        MopulPrepaidEntity(t.id, t.refId, t.tujuan, t.code, t.payTipe, t.status, t.message, t.sn, t.trId, t.tglTrx, if (t.isDeleted) 1 else 0)
    )

    /**
     * Only sets the flag. The row stays, still appears in getRiwayat, and undeleteTransaction
     * clears the flag again.
     */
    fun deleteTransaction(id: String) = db.mopulPrepaidDao().setDeleted(id, true)

    fun undeleteTransaction(id: String) = db.mopulPrepaidDao().setDeleted(id, false)

    private fun MopulPrepaidEntity.keModel() =
        MopulPrepaidModel(id, refId, tujuan, code, payTipe, status, message, sn, trId, tglTrx, isDeleted != 0)

    @Serializable
    private class ProdukPenyedia(
        val kode: String = "", val nama: String? = null, val tipe: String? = null, val brand: String? = null,
        val operator: String? = null, val harga: Double = 0.0, val status: String? = null,
    )

    @Serializable
    private class DaftarHarga(val rc: String? = null, val message: String? = null, val pricelist: List<ProdukPenyedia> = emptyList())

    @Serializable
    private class DaftarGame(val games: List<GameIak> = emptyList())
}
