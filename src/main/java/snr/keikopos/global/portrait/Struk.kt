package snr.keikopos.global.portrait

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Warna layar transaksi bergaya struk (keranjang, tombol aksi utama, harga). */
object StrukPalette {
    val primaryAction: Color
        @Composable get() = MaterialTheme.colorScheme.primary
    val onPrimaryAction: Color
        @Composable get() = MaterialTheme.colorScheme.onPrimary
    val price: Color
        @Composable get() = MaterialTheme.colorScheme.primary
}

/** Ukuran layar transaksi bergaya struk. */
object StrukTokens {
    val gap = 8.dp
    val gutter = 12.dp
    val touch = 44.dp
    val cornerSm = 8.dp
}
