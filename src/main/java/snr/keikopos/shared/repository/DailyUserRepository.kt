package snr.keikopos.shared.repository

/** Rekap harian kasir (modal dan setoran). Belum ada tabel yang menyimpannya: lihat catatan integrasi. */
class DailyUserRepository
