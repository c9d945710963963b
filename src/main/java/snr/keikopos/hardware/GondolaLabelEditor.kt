package snr.keikopos.hardware

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import snr.keikopos.data.AppSettingService

/**
 * Editor ukuran dan isi label harga grafis (gondola) dengan pratinjau dari barang contoh.
 * Simpan menulis tata letak ke pengaturan lalu memanggil [onSaved].
 */
@Composable
fun GondolaLabelEditor(
    storeName: String,
    namaBarang: String,
    kodeBarang: String,
    hargaTeks: String,
    onSaved: () -> Unit,
    appSetting: AppSettingService,
) {
    val printer = remember(appSetting) { BarcodeLabelPrinter(appSetting) }
    var spec by remember { mutableStateOf(printer.priceLabelImageSpec) }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Ukuran & Layout Label", style = MaterialTheme.typography.titleMedium)
        AturLabelSpec(spec) { spec = it }
        PratinjauLabel(namaBarang, kodeBarang, hargaTeks, storeName, spec)
        Button(onClick = { printer.simpanPriceLabelImageSpec(spec); onSaved() }, modifier = Modifier.fillMaxWidth()) { Text("Simpan") }
    }
}

/** Isian ukuran label (mm), kolom per baris, jarak dan isi label. */
@Composable
internal fun AturLabelSpec(spec: LabelSpec, onChange: (LabelSpec) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AngkaField("Lebar (mm)", spec.lebarMm, Modifier.weight(1f)) { onChange(spec.copy(lebarMm = it)) }
        AngkaField("Tinggi (mm)", spec.tinggiMm, Modifier.weight(1f)) { onChange(spec.copy(tinggiMm = it)) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AngkaField("Label per baris", spec.kolom, Modifier.weight(1f)) { onChange(spec.copy(kolom = it)) }
        AngkaField("Jarak (mm)", spec.jarakMm, Modifier.weight(1f), minimal = 0) { onChange(spec.copy(jarakMm = it)) }
    }
    Saklar("Tampilkan nama toko", spec.tampilToko) { onChange(spec.copy(tampilToko = it)) }
    Saklar("Tampilkan nama barang", spec.tampilNama) { onChange(spec.copy(tampilNama = it)) }
}

/** Gambar label seperti yang akan dicetak. */
@Composable
internal fun PratinjauLabel(nama: String, kode: String, hargaTeks: String, toko: String, spec: LabelSpec) {
    val gambar = remember(nama, kode, hargaTeks, toko, spec) {
        BarcodeLabelGenerator.renderPreviewPng(nama, kode, hargaTeks, toko, spec).decodeToImageBitmap()
    }
    Image(gambar, contentDescription = "Pratinjau label", modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp), contentScale = ContentScale.Fit)
}

@Composable
internal fun Saklar(judul: String, nilai: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(judul, Modifier.weight(1f))
        Switch(checked = nilai, onCheckedChange = onChange)
    }
}

/** Isian bilangan bulat; nilai di bawah [minimal] atau bukan angka tidak diteruskan. */
@Composable
internal fun AngkaField(label: String, nilai: Int, modifier: Modifier = Modifier, minimal: Int = 1, onChange: (Int) -> Unit) {
    var teks by remember { mutableStateOf(nilai.toString()) }
    OutlinedTextField(
        value = teks,
        onValueChange = { baru ->
            teks = baru.filter { it.isDigit() }.take(4)
            teks.toIntOrNull()?.takeIf { it >= minimal }?.let(onChange)
        },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        modifier = modifier,
    )
}
