package snr.keikopos.feature.ppob

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.SettingTokoEntity

/**
 * Pengaturan PPOB toko (akun penyedia, alamat Server Pulsa, upsell per kelompok produk) yang
 * disimpan di pengaturan toko (tabel SettingToko) agar ikut tersinkron ke terminal lain.
 */
@Serializable
data class PengaturanIak(
    val iakPhone: String? = null,
    val iakApiKey: String? = null,
    val iakBaseUrl: String = "",
    val upsell: Map<String, String> = emptyMap(),
) {
    fun simpan() = tulis(Json.encodeToString(serializer(), this))

    companion object {
        private const val KUNCI = "pengaturan_iak"

        fun dariSesi(sm: SessionManager) = PengaturanIak(
            sm.iakPhone, sm.iakApiKey, sm.iakBaseUrl,
            mapOf(
                "pulsa" to sm.pulsaUpsell, "postpaid" to sm.postpaidUpsell, "pln" to sm.plnUpsell, "etoll" to sm.etollUpsell,
                "data" to sm.dataUpsell, "game" to sm.gameUpsell, "voucher" to sm.voucherUpsell, "pgn" to sm.pgnUpsell,
                "emeterai" to sm.emeteraiUpsell, "other" to sm.otherUpsell,
            ),
        )

        /** Tanda hapus: nilainya dikosongkan dengan waktu baru, agar terminal lain ikut menghapus. */
        fun tombstone() = tulis(null)

        private fun tulis(nilai: String?) =
            DatabaseHelper.database.settingTokoDao().upsert(SettingTokoEntity(KUNCI, nilai, System.currentTimeMillis()))
    }
}
