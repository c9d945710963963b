package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.sections.MenuRequest
import snr.keikopos.feature.sections.home_android.EntriAksiMenu
import snr.keikopos.feature.sections.home_android.MenuEntry
import snr.keikopos.feature.sections.home_android.RecentMenuStore
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.theme.appPrimary
import snr.keikopos.theme.isianTegas
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.successSoft
import snr.keikopos.theme.violet

/** Pasangan tombol-keterangan pintasan keyboard, disusun horizontal. */
@Composable
private fun TeksPintasan(tombol: String, arti: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(text = tombol,
            modifier = Modifier.clip(RoundedCornerShape(5.dp))
                .background(isianTegas(MaterialTheme.colorScheme.surfaceVariant))
                .padding(horizontal = 5.dp, vertical = 1.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = DesktopMetrics.fsEyebrow)
        Spacer(Modifier.width(4.dp))
        // With no wrapping and one line, the description is clipped instead of pushing the row
        // taller.
        Text(text = arti, color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = DesktopMetrics.fsEyebrow, softWrap = false, maxLines = 1)
    }
}

/** Kotak PENCARIAN utama di Beranda — kartu selebar penuh yang bisa diklik. */
@Composable
private fun KotakCariHome(
    onKlik: () -> Unit,
    kata: String
) {
    CommonSurfaceCard(
        modifier = Modifier.fillMaxWidth(),
        onClick = onKlik
    ) {
        KotakCariHomeIsi(kata = kata)
    }
}

/** Filter kategori pada layar pencarian: "MENU" mencakup semua bagian menu;
 *  filter yang tidak dikenal tidak menyaring. */
fun filterCocok(filter: String, grup: String): Boolean = when (filter) {
    "semua" -> true
    "menu" -> grup.startsWith("MENU")
    "laporan" -> grup == "MENU · LAPORAN"
    "customer" -> grup == "CUSTOMER"
    "barang" -> grup == "BARANG"
    "nota" -> grup == "NOTA"
    "bantuan" -> grup == "BANTUAN"
    else -> true
}

/** true bila item/aksi lolos gate izin pada [hak]. Item tanpa izin selalu
 *  lolos; selama hak belum termuat (null) item juga dibiarkan lolos. */
fun izinLolos(entry: MenuEntry, hak: HakAksesEntity?): Boolean {
    val izin = entry.izin ?: return true
    // A null hak means rights are not loaded yet, so every gated entry is let through rather than
    // hidden.
    return hak == null || hasPermission(hak, izin)
}

/** Hasil data (nota / customer / barang) memakai izin menu induknya. */
private fun izinDataLolos(hasil: HasilCari, hak: HakAksesEntity?): Boolean {
    // A throwaway MenuEntry is built only so izinLolos can check its izin. Groups other than NOTA,
    // CUSTOMER and BARANG, such as menu rows and BANTUAN, always pass.
    val izin = when (hasil.grup) {
        "NOTA" -> MenuEntry(
            "Penjualan",
            NavigationItem.Transaksi,
            "Penjualan",
            izin = "Penjualan"
        )
        "CUSTOMER" -> MenuEntry(
            "Customer",
            NavigationItem.MasterData,
            "Customer",
            izin = "Customer"
        )
        "BARANG" -> MenuEntry(
            "Barang",
            NavigationItem.MasterData,
            "Barang",
            izin = "Barang"
        )
        else -> null
    } ?: return true
    return izinLolos(izin, hak)
}

/** Konversi MenuEntry → baris hasil pencarian. Klik hasil dijalankan lewat
 *  [bukaMenu]. */
private fun hasilMenuDari(
    entry: MenuEntry,
    grup: String = grupMenu(entry.bagian),
    keterangan: String = entry.badge?.takeIf { it.isNotBlank() }
        ?: keteranganBagian(entry.bagian)
): HasilCari =
    HasilCari(grup, entry.title, keterangan, entry.ikon, warnaBagian(entry.bagian)) {
        // The click reuses the shared executor, so search results behave the same as opening the
        // menu elsewhere.
        bukaMenu(entry)
    }

/** Eksekutor bersama: menu dengan aksi-langsung dijalankan lewat
 *  [EntriAksiMenu]; selainnya dicatat ke recents lalu dibuka lewat
 *  [MenuRequest]. */
private fun bukaMenu(entry: MenuEntry) {
    // Menus with a direct action stop here, so they are never recorded in recents and never opened
    // through MenuRequest.
    if (EntriAksiMenu.jalankan(entry.bagian, entry.kunci)) return
    RecentMenuStore.catat(entry.title)
    MenuRequest.open(entry.bagian, entry.kunci)
}

/** Label grup untuk menu berdasar bagiannya. */
private fun grupMenu(bagian: NavigationItem): String = when (bagian) {
    // Every label starts with "MENU", and the "menu" filter depends on that prefix to include all
    // of these groups, plus the plain "MENU" fallback.
    NavigationItem.Transaksi -> "MENU · TRANSAKSI"
    NavigationItem.MasterData -> "MENU · DATA"
    // The "laporan" filter in filterCocok compares against this exact string, so renaming it would
    // empty that filter.
    NavigationItem.Laporan -> "MENU · LAPORAN"
    NavigationItem.Tools -> "MENU · TOOLS"
    else -> "MENU"
}

/** Warna aksen per bagian menu. */
private fun warnaBagian(bagian: NavigationItem): Color = when (bagian) {
    NavigationItem.MasterData -> successSoft
    NavigationItem.Laporan -> violet
    NavigationItem.Tools -> orangeMaterial
    NavigationItem.Dashboard -> neonAqua
    else -> appPrimary
}

/** Sub-judul baris menu sesuai bagiannya. */
private fun keteranganBagian(bagian: NavigationItem): String = when (bagian) {
    NavigationItem.MasterData -> "Data master"
    NavigationItem.Laporan -> "Laporan"
    NavigationItem.Tools -> "Alat & pengaturan"
    else -> "Transaksi"
}

/** Warna ikon grup hasil pencarian. */
private fun warnaGrup(grup: String): Color = when {
    // The named recents groups are checked before the prefix rules. No "MENU" prefix overlaps
    // them, so this order is not required today.
    grup == "SERING DIPAKAI" -> appPrimary
    grup == "TERAKHIR DIBUKA" -> neonAqua
    // Prefix checks treat each menu group as a whole. The plain "MENU" fallback matches none of
    // them and falls through to appPrimary.
    grup.startsWith("MENU · DATA") -> successSoft
    grup.startsWith("MENU · LAPORAN") -> violet
    grup.startsWith("MENU · TOOLS") -> orangeMaterial
    grup == "CUSTOMER" -> neonAqua
    grup == "BARANG" -> successSoft
    grup == "NOTA" -> violet
    grup == "BANTUAN" -> orangeMaterial
    else -> appPrimary
}
