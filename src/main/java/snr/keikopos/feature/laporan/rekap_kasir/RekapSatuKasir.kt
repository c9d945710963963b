/*
 * Builds one cashier's recap for a single day: it sums the stored modal and setoran over that
 * user's daily rows, then passes these with that day's documents to hitungRekapKasir, using
 * tanggal as both range ends.
 */
package snr.keikopos.feature.laporan.rekap_kasir

import snr.keikopos.shared.repository.RepositorySwitcher

/** Rekap kas [userId] pada [tanggal] ("yyyy-MM-dd") dengan modal dan setoran tersimpannya. */
suspend fun rekapSatuKasir(switcher: RepositorySwitcher, userId: String, tanggal: String): RekapKasirHarian {
    // User ids are trimmed and compared case-insensitively, and rows with a null userId never
    // match; a null modal or setoran counts as 0.
    val baris = switcher.getLocalDailyUserRepository().getDailyUsers(tanggal, true).filter { it.userId?.trim().equals(userId, ignoreCase = true) }
    return hitungRekapKasir(
        userId, tanggal, tanggal, baris.sumOf { it.modal ?: 0.0 }, baris.sumOf { it.setoran ?: 0.0 },
        muatDokumenRekap(switcher, tanggal, tanggal),
    )
}
