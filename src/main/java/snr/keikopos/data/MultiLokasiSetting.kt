package snr.keikopos.data

/** Aturan tampil pilihan lokasi di form transaksi. */
object MultiLokasiSetting {
    /** Pilihan lokasi tampil hanya bila toko memakai multi lokasi dan ada lebih dari satu lokasi. */
    fun inputTampil(multiLokasi: Boolean, memilikiLokasi: Boolean): Boolean = multiLokasi && memilikiLokasi
}
