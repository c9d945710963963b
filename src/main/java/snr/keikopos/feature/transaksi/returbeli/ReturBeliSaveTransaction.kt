/*
 * Saves a retur beli header and its detail lines, first swapping placeholder supplier values for
 * those of the referenced nota potong when one is set. After the repository save, a "bg" payment
 * also records a bilyet giro, and the cash drawer may be opened. Failures in the note lookup, the
 * giro record and the drawer are caught on the spot, so they never undo or stop the save. Only
 * then is a save notification launched, a success toast set and the view toggled; isLoading is
 * cleared whatever happens.
 */
package snr.keikopos.feature.transaksi.returbeli

import java.util.UUID
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BilyetGiroEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.shared.repository.AppErrorLog

internal suspend fun ReturBeliViewModel.saveTransactionRecord(
    header: ReturBeliHeadModel, details: List<ReturBeliModel>,
    trxId: String, now: String
) {
    try {
        // Ganti placeholder supplier ("000" / "RESERVED") dengan supplier asli dari nota potong
        // sebelum disimpan. Bila nota tidak ditemukan atau gagal dibaca, header dipakai apa adanya.
        val headToSave = run {
            val noNotaPotong = header.noFakturPotong
            // Resolution is needed if either the code or the name is blank or a placeholder, e.g.
            // supplier "S01" with namaSupplier "RESERVED" still triggers the lookup.
            val perluResolve = header.supplier.isNullOrBlank() || header.supplier == "000" ||
                    header.namaSupplier.isNullOrBlank() || header.namaSupplier == "RESERVED"
            if (noNotaPotong != null && perluResolve) {
                try {
                    val nota = DatabaseHelper.getDatabase().beliDao().selectHeadByNoTrx(noNotaPotong)
                    if (nota != null) {
                        // Each field falls back on its own, so a note with a null name keeps the
                        // header's name but still supplies its code.
                        header.copy(
                            supplier = nota.supplier ?: header.supplier,
                            namaSupplier = nota.namaSupplier ?: header.namaSupplier
                        )
                    } else header
                } catch (e: java.lang.Exception) {
                    println("Error membaca nota potong $noNotaPotong: ${e.message}")
                    AppErrorLog.lapor("UI", "saveTransaction",
                        "Nota potong $noNotaPotong tidak terbaca: ${e.message}", e::class.simpleName)
                    header
                }
            } else header
        }
        // A failure here goes to the outer catch, so no giro, drawer, notification or view change
        // follows.
        returBeliRepository.saveTransaction(headToSave, details);
        // Read into a local so the null check below lets it be passed as non-null.
        val bgNoBG = header.noBG
        if (header.metodeBayar == "bg" && bgNoBG != null) {
            try {
                val bilyetGiroDao = DatabaseHelper.getDatabase().bilyetGiroDao();
                // The amount comes from the view model state's totalBayar, not from the header,
                // and missing giro or due dates default to the save time in now.
                val bgEntity = BilyetGiroEntity(
                    id = UUID.randomUUID().toString(),
                    no_bg = bgNoBG,
                    tgl_bg = header.tglBG ?: now,
                    tgl_jatuh_tempo = header.jatuhTempoBG ?: now,
                    nominal = this.state.totalBayar,
                    bank = header.bankBG ?: "",
                    pihak = "BEREDAR",
                    jenis = "MASUK",
                    referensi_modul = "RETUR_BELI",
                    referensi_trx = trxId,
                    user_id = this.sessionManager.getUserId(),
                    local_updated_at = System.currentTimeMillis(),
                    is_synced = 0,
                    is_deleted = 0,
                    server_updated_at = null,
                    deleted_at = null
                );
                bilyetGiroDao.upsert(bgEntity);
            } catch (e: java.lang.Exception) {
                println("Error creating BilyetGiro: ${e.message}")
                AppErrorLog.lapor("UI", "saveTransaction",
                    "Error creating BilyetGiro: ${e.message}", e::class.simpleName)
            }
        }
        try {
            // A null tunai is passed as 0.0.
            PeripheralManager.openCashDrawerIfConfigured(header.tunai ?: 0.0, this.sessionManager)
        } catch (e: java.lang.Exception) {
            // A cash drawer failure must not block the save flow
        }
        // Launched in the view model scope and not awaited, so the toast and view toggle below do
        // not wait for it.
        this.scope.launch {
            notifySaved()
        }
        state = state.copy(toastMessage = "Retur Beli berhasil disimpan", toastLevel = ToastLevel.Success);
        toggleView()
    } catch (e: java.lang.Exception) {
        state = state.copy(toastMessage = "Error: ${e.message}", toastLevel = ToastLevel.Danger)
    } finally {
        state = state.copy(isLoading = false)
    }
}
