package snr.keikopos.hardware

import kotlinx.serialization.Serializable

/**
 * Ukuran dan isi satu label barcode: lebar x tinggi (mm), [kolom] label berdampingan per baris
 * gulungan dengan [jarakMm] di antaranya, serta tampil tidaknya nama toko dan nama barang.
 */
@Serializable
data class LabelSpec(
    val lebarMm: Int = 50,
    val tinggiMm: Int = 25,
    val kolom: Int = 1,
    val jarakMm: Int = 2,
    val tampilToko: Boolean = false,
    val tampilNama: Boolean = true,
)
