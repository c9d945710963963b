package snr.keikopos.feature.produksi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BillOfMaterialsEntity
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.util.BackHandler

/**
 * Master BOM (bill of materials): bahan dan qty per satu unit produk. SPK yang mulai tanpa bahan
 * memakai BOM produknya × qty rencana.
 */
@Composable
fun BOMScreen(onBackButton: () -> Unit) {
    val scope = rememberCoroutineScope()
    val dao = remember { DatabaseHelper.database.billOfMaterialsDao() }
    val barangDao = remember { DatabaseHelper.database.barangDao() }
    val snackbarHostState = remember { SnackbarHostState() }
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    var semua by remember { mutableStateOf<List<BillOfMaterialsEntity>>(emptyList()) }
    var produk by remember { mutableStateOf("") }
    var bahan by remember { mutableStateOf("") }
    var qty by remember { mutableStateOf("") }
    var cariUntuk by remember { mutableStateOf<String?>(null) }
    val muat = { semua = dao.selectAll() }
    fun pesan(level: ToastLevel, teks: String) = scope.launch { toastLevel = level; snackbarHostState.showSnackbar(teks) }
    fun nama(kode: String) = barangDao.selectById(kode)?.nama ?: kode

    BackHandler(onBack = { onBackButton() })
    LaunchedEffect(Unit) { muat() }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(title = "Data BOM", subtitle = "Bahan per unit produk", onBack = onBackButton, actions = lambda1167813977)
            CommonSurfaceCard(Modifier.fillMaxWidth().padding(8.dp)) {
                CustomInput(produk, { produk = it }, "Kode produk", Modifier.fillMaxWidth(),
                    trailingIcon = { CustomIconButton(Icons.Default.Search, { cariUntuk = "produk" }, contentDescription = "Cari produk") })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    CustomInput(bahan, { bahan = it }, "Kode bahan", Modifier.weight(1.5f),
                        trailingIcon = { CustomIconButton(Icons.Default.Search, { cariUntuk = "bahan" }, contentDescription = "Cari bahan") })
                    CustomInput(qty, { qty = it }, "Qty per unit", Modifier.weight(1f), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    CustomButton("Tambah", {
                        val q = toDoubleLocale(qty)
                        when {
                            produk.isBlank() || bahan.isBlank() -> pesan(ToastLevel.Warning, "Kode produk dan bahan wajib diisi")
                            q <= 0 -> pesan(ToastLevel.Warning, "Qty harus lebih dari 0")
                            else -> {
                                val ada = semua.firstOrNull { it.kodeProduk == produk.trim() && it.kodeBahan == bahan.trim() }
                                dao.upsert((ada ?: BillOfMaterialsEntity(kodeProduk = produk.trim(), kodeBahan = bahan.trim())).copy(qty = q))
                                bahan = ""; qty = ""; muat(); pesan(ToastLevel.Success, "BOM disimpan")
                            }
                        }
                    }, icon = Icons.Default.AddCircle)
                }
            }
            LazyColumn(Modifier.fillMaxSize().padding(8.dp)) {
                semua.filter { produk.isBlank() || it.kodeProduk.contains(produk.trim(), true) }.groupBy { it.kodeProduk }.forEach { (kp, baris) ->
                    item(kp) {
                        Text("$kp • ${nama(kp)}", Modifier.fillMaxWidth().clickable { produk = kp }.padding(top = 8.dp), fontWeight = FontWeight.Bold)
                    }
                    items(baris, key = { it.id }) { b ->
                        Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("${b.kodeBahan} • ${nama(b.kodeBahan)}", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                            Text("x${b.qty}", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                            CustomIconButton(Icons.Default.Delete, { dao.softDelete(b.id); muat() }, contentDescription = "Hapus bahan",
                                tint = MaterialTheme.colorScheme.error)
                        }
                    }
                    item("$kp-garis") { HorizontalDivider() }
                }
            }
        }
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) { CustomToastSnackbar(it, toastLevel) }
    }
    cariUntuk?.let { untuk ->
        SpkCariBarangDialog(if (untuk == "produk") "Cari produk" else "Cari bahan", { cariUntuk = null }) { kode ->
            if (untuk == "produk") produk = kode else bahan = kode
            cariUntuk = null
        }
    }
}
