package snr.keikopos.feature.produksi

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Satu langkah SPK titip (KIRIM, TERIMA, BAYAR, TUTUP, CETAK) beserta tombolnya. */
internal data class SpkLangkah(
    val id: String,
    val text: String,
    val icon: ImageVector,
    val color: Color,
    val tip: String,
    val aksi: () -> Unit,
)
