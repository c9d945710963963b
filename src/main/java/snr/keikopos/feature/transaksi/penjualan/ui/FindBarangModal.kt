package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatNumber
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.v_BarangModel

/** Cocok bila semua kata [q] ada di salah satu teks [isi] (tanpa beda huruf besar). */
private fun cocok(q: String, vararg isi: String?): Boolean =
    q.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.all { kata -> isi.any { it?.contains(kata, true) == true } }

/**
 * Cari barang (F5) per kode, barcode atau nama; daftar barang aktif dibaca dari repository sesi.
 * Harga jual ditampilkan kecuali [bukanPilihHargaKhusus] (layar yang tidak memakai harga).
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun FindBarangModal(
    visible: Boolean,
    lokasi: String,
    onDismiss: () -> Unit,
    onBarangSelected: (v_BarangModel) -> Unit,
    bukanPilihHargaKhusus: Boolean = false,
    query: String = "",
) {
    if (!visible) return
    val repo = LocalRepositorySwitcher.current.barangRepository
    var semua by remember { mutableStateOf<List<v_BarangModel>>(emptyList()) }
    var kata by remember { mutableStateOf(query) }
    LaunchedEffect(repo) { semua = withContext(Dispatchers.IO) { repo.getVBarangList() } }
    val fokus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { fokus.requestFocus() } }
    CommonResponsiveSheet(visible = true, onDismissRequest = onDismiss, isWideScreen = true, widthFraction = 0.6f, heightFraction = 0.8f) {
        Column(Modifier.padding(CommonUiDimens.spacingMd)) {
            Text("Cari Barang${if (lokasi.isNotBlank()) " · $lokasi" else ""}", style = MaterialTheme.typography.titleMedium)
            val hasil = semua.filter { cocok(kata, it.kode, it.barcode, it.nama) }.take(200)
            CustomInput(
                value = kata, onValueChange = { kata = it }, label = "Kode / barcode / nama", modifier = Modifier.fillMaxWidth(),
                focusRequester = fokus,
                keyboardActions = androidx.compose.foundation.text.KeyboardActions(onDone = { hasil.firstOrNull()?.let(onBarangSelected) }),
            )
            LazyColumn {
                items(hasil, key = { it.kode }) { b ->
                    Row(Modifier.fillMaxWidth().clickable { onBarangSelected(b) }.padding(CommonUiDimens.spacingSm)) {
                        Column(Modifier.weight(1f)) {
                            Text(b.nama, fontWeight = FontWeight.SemiBold)
                            Text("${b.kode} · stok ${formatNumber(b.stok)} ${b.satuan.orEmpty()}", style = MaterialTheme.typography.bodySmall)
                        }
                        if (!bukanPilihHargaKhusus) Text(formatCurrency(b.harga))
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}

/** Cari pelanggan per kode atau nama dari master pelanggan. */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun FindCustomerModal(
    visible: Boolean,
    onDismiss: () -> Unit,
    onCustomerSelected: (CustomerModel) -> Unit,
) {
    if (!visible) return
    val repo = LocalRepositorySwitcher.current.customerRepository
    val semua by remember(repo) { repo.getCustomerFlow() }.collectAsState(emptyList())
    var kata by remember { mutableStateOf("") }
    CommonResponsiveSheet(visible = true, onDismissRequest = onDismiss, isWideScreen = true, widthFraction = 0.5f, heightFraction = 0.7f) {
        Column(Modifier.padding(CommonUiDimens.spacingMd)) {
            Text("Cari Pelanggan", style = MaterialTheme.typography.titleMedium)
            CustomInput(value = kata, onValueChange = { kata = it }, label = "Kode / nama", modifier = Modifier.fillMaxWidth())
            LazyColumn {
                items(semua.filter { cocok(kata, it.kode, it.nama) }, key = { it.kode }) { c ->
                    Row(Modifier.fillMaxWidth().clickable { onCustomerSelected(c) }.padding(CommonUiDimens.spacingSm)) {
                        Text("${c.kode} · ${c.nama}", Modifier.weight(1f))
                        if (c.saldo > 0.0) Text("Piutang ${formatCurrency(c.saldo)}", color = MaterialTheme.colorScheme.error)
                    }
                    HorizontalDivider()
                }
            }
        }
    }
}
