package snr.keikopos.feature.sections.home_android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import snr.keikopos.feature.NavigationItem

/**
 * Satu menu di [KATALOG_MENU]: [title] judul tampil, [bagian] section tujuan, [kunci] nama menu
 * yang dikirim lewat MenuRequest, [badge] keterangan singkat, [izin] kunci hak akses (null = tanpa
 * gerbang izin), [aktif] false = tidak ditampilkan, [labelProduksi] = judul mengikuti sebutan
 * produksi jenis usaha.
 */
data class MenuEntry(
    val title: String,
    val bagian: NavigationItem,
    val kunci: String,
    val badge: String = "",
    val ikon: ImageVector = Icons.Default.Apps,
    val warna: Color = WARNA_NETRAL,
    val izin: String? = null,
    val aktif: Boolean = true,
    val labelProduksi: LabelProduksi? = null,
)

/** Sebutan produksi (ProductionLabels) yang menggantikan judul menu di grid section. */
enum class LabelProduksi { MENU_PRODUKSI, BOM }
