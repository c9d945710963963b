package snr.keikopos.db.entities

import java.util.UUID
import snr.keikopos.db.Tabel

/** Resep dokter: identitas pasien dan dokter seperti isian SIPNAP di layar jual. */
@Tabel("Resep")
data class ResepEntity(
    val id: String = UUID.randomUUID().toString(),
    val noResep: String = "",
    val tanggal: String? = null,
    val namaPasien: String = "",
    val nik: String = "",
    val alamat: String = "",
    val dokter: String = "",
    val noSip: String = "",
    val asalResep: String = "",
    val updatedAt: Long = 0,
    val isDeleted: Int = 0,
)

/** Obat dalam satu resep beserta signatura (aturan pakai). */
@Tabel("ResepItem")
data class ResepItemEntity(
    val id: String = UUID.randomUUID().toString(),
    val noResep: String = "",
    val urutan: Int = 0,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val qty: Double = 0.0,
    val satuan: String? = null,
    val frekuensi: String = "",
    val dosisPerMinum: String = "",
    val waktuMinum: String = "",
    val keteranganMinum: String = "",
)
