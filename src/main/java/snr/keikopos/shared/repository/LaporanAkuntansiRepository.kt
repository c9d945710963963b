package snr.keikopos.shared.repository

/** Laporan akuntansi (neraca, laba rugi, buku besar, ...). Bentuk datanya milik pembuat laporan: lihat catatan integrasi. */
class LaporanAkuntansiRepository
