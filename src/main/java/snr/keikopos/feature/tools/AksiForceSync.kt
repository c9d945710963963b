package snr.keikopos.feature.tools

/**
 * Satu aksi sinkron paksa yang menunggu konfirmasi: judul [nama], ringkasan, daftar
 * [konsekuensi], teks [tombol]; [kritikal] memakai dialog merah. [jalankan] dipanggil saat setuju.
 */
data class AksiForceSync(
    val nama: String,
    val ringkas: String,
    val konsekuensi: List<String>,
    val tombol: String,
    val kritikal: Boolean,
    val jalankan: () -> Unit,
)
