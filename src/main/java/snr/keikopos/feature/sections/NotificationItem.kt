package snr.keikopos.feature.sections

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Notifikasi penting Home: [style] "warning", "info" atau lainnya (warna sukses); [layar] =
 * sub-layar yang dibuka saat diklik, null bila tidak bisa dibuka.
 */
data class NotificationItem(
    val title: String,
    val message: String,
    val style: String,
    val icon: ImageVector,
    val layar: String? = null,
)

/** Notifikasi daftar Home; [sectionTag] menentukan aksinya (mis. "Stok"). */
data class NotificationModel(
    val title: String,
    val message: String,
    val sectionTag: String? = null,
)
