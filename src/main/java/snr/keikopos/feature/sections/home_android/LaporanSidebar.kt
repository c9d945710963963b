/*
 * Describes the report sidebar catalogue as groups of items, and filters the items a user may see.
 * `laporanItemTerlihat` uses the item's own permission keys, or the group's keys when the item has
 * none. It keeps the item unless every one of those keys is explicitly denied.
 */
package snr.keikopos.feature.sections.home_android

/**
 * Satu grup laporan di sidebar Laporan. [infoNames] = kunci hak akses grup; [typeKeys] /
 * [excludeTypeKeys] = jenis usaha yang (tidak) menampilkan grup; [requiresPpn] = hanya untuk PKP.
 */
data class LaporanSidebarGrup(
    val title: String,
    val typeKeys: List<String> = emptyList(),
    val excludeTypeKeys: List<String> = emptyList(),
    val isUnit: Boolean = false,
    val hideTitle: Boolean = false,
    val isCompanies: Boolean = false,
    val infoNames: List<String> = emptyList(),
    val requiresPpn: Boolean = false,
    val items: List<LaporanSidebarItem>,
)

/**
 * Satu laporan di sidebar: [title] judul (juga nama yang dibuka), [infoNames] kunci hak akses.
 * [standar] = penanda ketiga di katalog; belum dibaca kode mana pun.
 */
data class LaporanSidebarItem(
    val title: String,
    val infoNames: List<String> = emptyList(),
    val standar: Boolean = true,
)

/**
 * Item [grup] yang boleh tampil: kunci izinnya (atau kunci grup bila item tak punya) tidak
 * ditolak [punya]. [punya] mengembalikan null bila hak akses belum ada; itu tidak menyembunyikan.
 */
fun laporanItemTerlihat(grup: LaporanSidebarGrup, punya: (String) -> Boolean?): List<LaporanSidebarItem> =
    grup.items.filter { item ->
        val kunci = item.infoNames.ifEmpty { grup.infoNames }
        /**
         * No keys at all means the item is always shown. Otherwise it stays if any key gives true
         * or null. For example, keys A and B with `punya(A) = false` and `punya(B) = null` still
         * show it; only all-false hides it.
         */
        kunci.isEmpty() || kunci.any { punya(it) != false }
    }
