package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.sections.MenuRequest
import snr.keikopos.feature.sections.home_android.LaporanSidebarGrup
import snr.keikopos.feature.sections.home_android.LaporanSidebarItem
import snr.keikopos.feature.sections.home_android.RecentMenuStore
import snr.keikopos.feature.sections.home_android.laporanItemTerlihat
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.theme.isianTegas

// Isi kotak cari di beranda: ikon, kata kunci (atau placeholder) dan hint "Ctrl + K".
@Composable
internal fun kotakCariHomeIsi(kata: String) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .padding(horizontal = CommonUiDimens.spacingSm, vertical = CommonUiDimens.spacingSm),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            Icons.Default.Search,
            null,
            modifier = Modifier.size(17.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(CommonUiDimens.spacingSm))
        // ifBlank also treats a whitespace-only keyword as empty and shows the placeholder.
        // weight(1f) lets this text take the leftover width, so a long keyword is cut with an
        // ellipsis while the "Ctrl + K" hint keeps its full size.
        Text(
            text = kata.ifBlank {
                "Cari menu, laporan, bantuan, barang, customer, atau nota…"
            },
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = DesktopMetrics.fsLabel,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Hint tombol pintas.
        Text(
            text = "Ctrl + K",
            modifier = Modifier.clip(RoundedCornerShape(5.dp))
                .background(isianTegas(MaterialTheme.colorScheme.surfaceVariant))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = DesktopMetrics.fsEyebrow,
            maxLines = 1,
            softWrap = false,
        )
    }
}

/**
 * Every report result uses this one icon.
 */
private val IKON_LAPORAN = Icons.Default.Assessment

// Pencarian laporan: cek izin, item laporan yang terlihat per grup,
// pencocokan judul dan pembuatan hasil pencarian.
private fun cariLaporanIzin(
    hak: HakAksesEntity?,
    kunci: String,
): Boolean? = hak?.hasPermission(kunci)

/**
 * punya returns null when there are no access rights at all (hak is null), not false.
 */
private fun cariLaporanBagian(
    punya: (String) -> Boolean?,
    grup: LaporanSidebarGrup,
): Sequence<LaporanSidebarItem> = laporanItemTerlihat(
    grup = grup,
    punya = punya,
).asSequence()

/**
 * q is tested against the lowercased title only, so callers must pass it already lowercased; any
 * uppercase letter in q never matches. An empty q matches every item.
 */
private fun cariLaporanCocok(
    q: String,
    item: LaporanSidebarItem,
): Boolean = q in item.title.lowercase()

private fun cariLaporanJudul(
    item: LaporanSidebarItem,
): String = item.title

/**
 * The same "MENU · LAPORAN" label sets both the group and its colour through warnaGrup, so change
 * both together.
 */
private fun cariLaporanHasil(
    item: LaporanSidebarItem,
): HasilCari = HasilCari(
    grup = "MENU · LAPORAN",
    judul = item.title,
    subteks = "Laporan",
    ikon = IKON_LAPORAN,
    warnaGrup = warnaGrup("MENU · LAPORAN"),
    aksi = {
        RecentMenuStore.catat(item.title)
        MenuRequest.open(
            item = NavigationItem.Laporan,
            panelLaporan = item.title,
        )
    },
)
