/*
 * Stores the filled Material Assessment icon in a top-level constant, next to imports for Compose
 * layout, Material 3 widgets, the theme, permission checks and the report sidebar types.
 */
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

/**
 * Icons.Default is the filled icon set, so this is the filled Assessment vector. Because it is a
 * top-level val, the ImageVector is read once when the file's class is first initialised, and
 * later uses share that instance. Being private, it can be used only by code in this file.
 */
private val IKON_LAPORAN = Icons.Default.Assessment
