package snr.keikopos.feature.ppob

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.transaksi.penjualan.pesanGalatPpob
import snr.keikopos.feature.transaksi.penjualan.pesanGalatTransaksiPpob
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.shared.ppob.KredensialPpob

/**
 * Aktivasi PPOB toko di Server Pulsa: alamat server, kode agen dan kode akses dari admin Server
 * Pulsa, dikirim bersama data toko ([userEmail], [namaPerusahaan], [userNama]). [onSuccess]
 * dipanggil setelah server menerima dan kredensial tersimpan.
 */
@Composable
fun AlurAktivasiPpob(
    userEmail: String,
    namaPerusahaan: String,
    userNama: String,
    sudahAktif: Boolean,
    onDismiss: () -> Unit,
    onSuccess: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val sesi = SessionManager.getInstance()
    val scope = rememberCoroutineScope()
    var alamat by remember { mutableStateOf(sesi.iakBaseUrl) }
    var kodeAgen by remember { mutableStateOf(KredensialPpob.muat()?.kodeAgen.orEmpty()) }
    var kodeAkses by remember { mutableStateOf("") }
    var pesan by remember { mutableStateOf("") }
    var proses by remember { mutableStateOf(false) }

    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Aktifkan PPOB", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        if (sudahAktif) {
            Text("PPOB toko ini sudah aktif (kode agen ${KredensialPpob.muat()?.kodeAgen.orEmpty()}).")
            CustomOutlinedButton("Tutup", onDismiss)
            return@Column
        }
        Text("Toko: $namaPerusahaan · $userEmail · $userNama", style = MaterialTheme.typography.bodySmall)
        CustomInput(alamat, { alamat = it }, "Alamat Server Pulsa", Modifier.fillMaxWidth(), placeholder = "http://alamat-server:port")
        CustomInput(kodeAgen, { kodeAgen = it }, "Kode agen", Modifier.fillMaxWidth())
        CustomInput(kodeAkses, { kodeAkses = it }, "Kode akses", Modifier.fillMaxWidth(), isPassword = true)
        if (pesan.isNotBlank()) Text(pesan, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CustomOutlinedButton("Batal", onDismiss)
            CustomButton(
                "Aktifkan",
                {
                    proses = true
                    pesan = ""
                    scope.launch {
                        try {
                            sesi.iakBaseUrl = alamat.trim()
                            val jawab = KredensialPpob.aktifkan(kodeAgen.trim(), kodeAkses, userEmail, namaPerusahaan, userNama)
                            if (jawab.rc == "00") onSuccess() else pesan = pesanGalatPpob(jawab.rc, jawab.message)
                        } catch (e: Exception) {
                            pesan = pesanGalatTransaksiPpob(e)
                        } finally {
                            proses = false
                        }
                    }
                },
                enabled = !proses && alamat.isNotBlank() && kodeAgen.isNotBlank() && kodeAkses.isNotBlank(),
                isLoading = proses,
            )
        }
    }
}
