package snr.keikopos.db.entities

import java.util.UUID
import snr.keikopos.db.Tabel

/** Catatan resep obat narkotika/psikotropika per baris nota (laporan SIPNAP). */
@Tabel("Sipnap")
data class SipnapEntity(
    val id: String = UUID.randomUUID().toString(),
    val noTrx: String = "",
    val tanggal: String? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val qty: Double = 0.0,
    val satuan: String? = null,
    val namaPasien: String = "",
    val nik: String = "",
    val alamat: String = "",
    val dokter: String = "",
    val noSip: String = "",
    val asalResep: String = "",
    val rowVersion: Long = 0,
)
