package snr.keikopos.feature.help

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomInput

/** Semua panduan, dengan pencarian; [onBack] kembali ke menu Tools. */
@Composable
fun HelpScreen(onBack: () -> Unit) {
    var cari by remember { mutableStateOf("") }
    val bagian = if (cari.isBlank()) HelpData.sections
    else HelpData.searchHelp(cari.trim()).groupBy({ it.first.title }, { it.second }).map { (t, i) -> HelpData.HelpSection(t, i) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali") }
            Text("Bantuan", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        CustomInput(value = cari, onValueChange = { cari = it }, label = "Cari bantuan", modifier = Modifier.fillMaxWidth())
        LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            items(bagian) { s ->
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(s.title, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)
                    s.items.forEach { HelpItemText(it) }
                    HorizontalDivider()
                }
            }
        }
    }
}
