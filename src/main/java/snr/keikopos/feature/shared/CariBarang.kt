/*
 * Loads the item list on a background thread, filters it locally by the search text and draws it
 * as a lazy list. In single mode a tapped item goes straight to the chosen callback. In multi mode
 * items are collected by kode in a state map, and the whole set is delivered when the action
 * button is pressed. Parameters that mean the same thing are merged at the top into one location,
 * one single-pick callback and one multi flag. The list reloads only when the location changes;
 * typing never queries the repository.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatNumber
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.v_BarangModel

/**
 * Isi lembar cari barang: daftar barang aktif disaring kode/barcode/nama. Klik satu baris memanggil
 * onSelect (nama lain onBarangPicked, onPilih). Dalam mode pilih banyak (multiSelect, canAddMultiple,
 * multiPilih, printSelectionMode) baris dicentang lalu tombol [labelAksi] menyerahkan pilihan ke
 * pemanggil dalam bentuk yang dimintanya: [onMultiSelect] daftar barang, [onItemsAdded] /
 * [onBatchSelect] peta kode → (barang, qty), [onPilihBanyak] peta barang → qty. Qty pilihan = 1.
 * Stok yang tampil adalah stok di [kodeLokasi] (id_lokasi) bila diberikan, selain itu total.
 */
@Composable
fun CariBarang(
    onClose: (() -> Unit)? = null,
    onSelect: ((v_BarangModel) -> Unit)? = null,
    kodeLokasi: String? = null,
    multiSelect: Boolean = false,
    onMultiSelect: ((List<v_BarangModel>) -> Unit)? = null,
    isUserView: Boolean = false,
    title: String = "Cari Barang",
    labelAksi: String = "TAMBAHKAN",
    onDismiss: (() -> Unit)? = null,
    id_lokasi: String? = null,
    onBarangPicked: ((v_BarangModel) -> Unit)? = null,
    canAddMultiple: Boolean = false,
    onItemsAdded: ((Map<String, Pair<v_BarangModel, Double>>) -> Unit)? = null,
    onPilih: ((v_BarangModel) -> Unit)? = null,
    multiPilih: Boolean = false,
    onPilihBanyak: ((Map<v_BarangModel, Double>) -> Unit)? = null,
    printSelectionMode: Boolean = false,
    onBatchSelect: ((Map<String, Pair<v_BarangModel, Double>>) -> Unit)? = null,
) {
    val repo = LocalRepositorySwitcher.current.barangRepository
    // kodeLokasi wins over id_lokasi when both are given.
    val lokasi = kodeLokasi ?: id_lokasi
    // The first non-null of onSelect, onBarangPicked and onPilih is used, and the others are
    // ignored.
    val pilihSatu = onSelect ?: onBarangPicked ?: onPilih
    // Any one flag turns on multi mode, even if no multi callback is given.
    val banyak = multiSelect || canAddMultiple || multiPilih || printSelectionMode
    var semua by remember { mutableStateOf(emptyList<v_BarangModel>()) }
    var cari by remember { mutableStateOf("") }
    // Keyed by kode, so an item stays picked while the filter hides it and still counts toward the
    // button total.
    val dipilih = remember { mutableStateMapOf<String, v_BarangModel>() }
    LaunchedEffect(lokasi) {
        semua = withContext(Dispatchers.IO) {
            // With a location, each item is fetched again for that location and kept only if the
            // result belongs to it; otherwise the item shows stok 0. For example, an item stocked
            // only at another location appears with Stok 0 instead of being dropped.
            repo.getVBarangList().map { b -> if (lokasi.isNullOrBlank()) b else repo.getVBarangByKodePreferLokasi(b.kode, lokasi)?.takeIf { it.lokasi == lokasi } ?: b.copy(stok = 0.0) }
        }
    }
    val tampil = semua.filter {
        // Case-insensitive substring match on kode, nama or barcode. A null barcode never matches,
        // and blank search text shows everything.
        cari.isBlank() || it.kode.contains(cari, true) || it.nama.contains(cari, true) || it.barcode?.contains(cari, true) == true
    }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        CustomInput(cari, { cari = it }, "Kode / barcode / nama", Modifier.fillMaxWidth())
        LazyColumn(Modifier.heightIn(max = 480.dp)) {
            // kode is the item key, so it must be unique within the list.
            items(tampil, key = { it.kode }) { b ->
                Row(
                    Modifier.fillMaxWidth().clickable {
                        // remove returns null when kode was absent, so a tap adds an unpicked item
                        // and removes a picked one.
                        if (banyak) { if (dipilih.remove(b.kode) == null) dipilih[b.kode] = b } else pilihSatu?.invoke(b)
                    }.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The checkbox writes to the same map, so it and the row tap stay in step.
                    if (banyak) Checkbox(b.kode in dipilih, { if (it) dipilih[b.kode] = b else dipilih.remove(b.kode) })
                    Column(Modifier.weight(1f)) {
                        Text(b.nama, fontWeight = FontWeight.SemiBold)
                        Text(listOfNotNull(b.kode, b.barcode, b.satuan).joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                    }
                    Column(horizontalAlignment = Alignment.End) {
                        // isUserView makes the row show hpp instead of harga.
                        Text(formatThousandSeparator(if (isUserView) b.hpp else b.harga))
                        Text("Stok ${formatNumber(b.stok)}", style = MaterialTheme.typography.bodySmall)
                    }
                }
                HorizontalDivider()
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Disabled while nothing is picked. Every multi callback given is called with the same
            // selection, each item with qty 1.0, and the selection is not cleared afterwards.
            if (banyak) CustomButton(text = "$labelAksi (${dipilih.size})", enabled = dipilih.isNotEmpty(), onClick = {
                val list = dipilih.values.toList()
                onMultiSelect?.invoke(list)
                onItemsAdded?.invoke(list.associate { it.kode to (it to 1.0) })
                onBatchSelect?.invoke(list.associate { it.kode to (it to 1.0) })
                onPilihBanyak?.invoke(list.associateWith { 1.0 })
            })
            // Uses onClose, or onDismiss if onClose is null; with neither, the button does
            // nothing.
            CustomButton(text = "Tutup", onClick = { (onClose ?: onDismiss)?.invoke() })
        }
    }
}

/** Pencarian barang ringkas di dalam lembar; [priceListName] hanya ditampilkan sebagai judul. */
@Composable
fun PopupCariBarang(onSelectGriya: (v_BarangModel) -> Unit, priceListName: String? = null) =
    CariBarang(onSelect = onSelectGriya, title = priceListName?.let { "Cari Barang — $it" } ?: "Cari Barang")
