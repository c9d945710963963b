/*
 * Holds short weekday labels for the desktop home summary as a private list of seven names.
 */
package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.datetime.LocalDate
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.global.formatNumber
import snr.keikopos.models.DashboardModel
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.successSoft

/**
 * The labels run Monday first through Sunday. That is the same order as the kotlinx.datetime
 * DayOfWeek entries, so index 0 is Monday and index 6 is Sunday.
 */
private val LABEL_HARI = listOf("Sen", "Sel", "Rab", "Kam", "Jum", "Sab", "Min")
