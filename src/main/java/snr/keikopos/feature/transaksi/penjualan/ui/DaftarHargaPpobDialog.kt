package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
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
import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.feature.transaksi.penjualan.closeFindMopul
import snr.keikopos.feature.transaksi.penjualan.pilihProdukPpob
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CustomInput
import snr.keikopos.global.LocalHeaderSection
import snr.keikopos.global.formatCurrency
import snr.keikopos.shared.ppob.SaringanJualPpob

/**
 * Daftar harga PPOB prabayar untuk tipe layanan yang dipilih (ikon Cari di kolom Kode): saring
 * dengan kata, klik baris untuk memakai kodenya.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DaftarHargaPpobDialog(viewModel: PenjualanViewModel) {
    val state = viewModel.state
    var cari by remember { mutableStateOf("") }
    val daftar = remember(state.katalogPpob, state.selectedServiceCode, cari) {
        SaringanJualPpob.saring(state.katalogPpob, state.selectedServiceCode, cari)
    }
    CommonResponsiveSheet(visible = true, onDismissRequest = { viewModel.closeFindMopul() }, dialogWidth = dialogWidth) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            LocalHeaderSection(
                title = "Daftar Harga PPOB",
                subtitle = state.selectedService.ifBlank { "Semua tipe" },
                onClose = { viewModel.closeFindMopul() },
            )
            CustomInput(value = cari, onValueChange = { cari = it }, label = "Cari kode / nama / brand", modifier = Modifier.fillMaxWidth())
            if (daftar.isEmpty()) {
                Text(
                    if (state.katalogPpob.isEmpty()) "Daftar harga belum dimuat — tekan Reload di panel PPOB." else "Tidak ada produk yang cocok.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            LazyColumn(Modifier.heightIn(max = 480.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                items(daftar, key = { it.kode }) { p ->
                    CommonSurfaceCard(modifier = Modifier.fillMaxWidth(), onClick = { viewModel.pilihProdukPpob(p.kode) }) {
                        Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(p.kode, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                                Text(SaringanJualPpob.namaProduk(p), style = MaterialTheme.typography.bodySmall)
                            }
                            Text(formatCurrency(p.harga), style = MaterialTheme.typography.labelLarge)
                        }
                    }
                }
            }
        }
    }
}
