/*
 * Saves a sales return and then runs its side effects. If the header customer is still a
 * placeholder and a source invoice number is set, the customer is taken from that invoice. The
 * return is then saved through the repository. After that the code may record an outgoing giro,
 * tries to open the cash drawer and starts the follow-up work. An error in the invoice lookup, the
 * giro record or the drawer is handled where it happens, so it does not stop the save. An error
 * from the save itself goes to the outer catch as a Danger message.
 */
package snr.keikopos.feature.transaksi.returjual

import java.util.UUID
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BilyetGiroEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.models.ReturJualModel
import snr.keikopos.shared.repository.AppErrorLog

internal suspend fun ReturJualViewModel.saveTransactionBody(header: ReturJualHeadModel, details: List<ReturJualModel>, now: String, trxId: String) {
        try {
            // Customer di header masih placeholder: kosong, "000" atau "RESERVED"
            val masihPlaceholder = header.customer.isNullOrBlank() || header.customer == "000" ||
                header.namaCustomer.isNullOrBlank() || header.namaCustomer == "RESERVED"

            // Ambil data customer dari faktur asal (tabel jual) bila header masih placeholder
            val fakturAsal = header.noFakturPotong?.takeIf { masihPlaceholder }?.let { noF ->
                try {
                    // This lookup runs only when noFakturPotong is set and masihPlaceholder is
                    // true. For example, customer "000" with an invoice number set triggers it,
                    // but a real customer skips it and fakturAsal stays null.
                    DatabaseHelper.database.jualDao().selectHeadByNoTrx(noF)
                } catch (e: Exception) {
                    // Nota potong tak terbaca: lanjut dengan data header, tapi dicatat ke log
                    println("Error membaca nota potong $noF: ${e.message}")
                    AppErrorLog.lapor(
                        "UI",
                        "saveTransaction",
                        "Nota potong $noF tidak terbaca: ${e.message}",
                        e::class.simpleName
                    )
                    null
                }
            }

            // Gunakan data customer dari faktur asal jika ada, kalau tidak pakai dari ReturHead
            val headerFinal = if (fakturAsal != null) {
                // Each field falls back on its own. If the invoice has a customer code but a null
                // name, the code is replaced and the header's name is kept.
                header.copy(
                    customer = fakturAsal.customer ?: header.customer,
                    namaCustomer = fakturAsal.namaCustomer ?: header.namaCustomer
                )
            } else {
                header
            }

            // If this throws, the giro, drawer, follow-up, success message and toggleView are all
            // skipped.
            returJualRepository.saveTransaction(headerFinal, details)

            // Create BilyetGiro if payment method is 'bg'
            if (header.metodeBayar == "bg" && header.noBG != null) {
                try {
                    val bgDao = DatabaseHelper.database.bilyetGiroDao()
                    // The amount comes from state.totalBayar, not from the header. A missing giro
                    // date or due date becomes now, and a missing bank becomes an empty string.
                    val bgEntity = BilyetGiroEntity(
                        id = UUID.randomUUID().toString(),
                        noBG = header.noBG!!,
                        tglBG = header.tglBG ?: now,
                        jatuhTempo = header.jatuhTempoBG ?: now,
                        nominal = state.totalBayar,
                        bankBG = header.bankBG ?: "",
                        cabangBG = null,
                        status = "BEREDAR",
                        arah = "KELUAR", // Refund outflow
                        sumberTransaksi = "RETUR_JUAL",
                        referenceTrxId = trxId,
                        userId = sessionManager.userId,
                        createdAt = System.currentTimeMillis()
                    )
                    bgDao.upsert(bgEntity)
                } catch (e: Exception) {
                    println("Error creating BilyetGiro: ${e.message}")
                    // A giro failure is only logged, so the return stays saved and the success
                    // message is still shown.
                    AppErrorLog.lapor(
                        "UI",
                        "saveTransaction",
                        "Error creating BilyetGiro: ${e.message}",
                        e::class.simpleName
                    )
                }
            }

            // Buka laci uang bila dikonfigurasi; kegagalan diabaikan
            try {
                // A null cash amount is passed as 0.0.
                PeripheralManager.openCashDrawerIfConfigured(header.tunai ?: 0.0, sessionManager)
            } catch (_: Exception) { }
            // The follow-up is launched without waiting for it. The success message is set before
            // it finishes, and its errors are not caught by this try.
            scope.launch { saveTransactionFollowUp() }
            state = state.copy(messageText = "Retur berhasil disimpan", messageLevel = ToastLevel.Success)
            toggleView()
        } catch (e: Exception) {
            state = state.copy(messageText = "Error: ${e.message}", messageLevel = ToastLevel.Danger)
        } finally {
            // This runs on both success and failure, so the confirmation flag is always cleared.
            state = state.copy(confirmSave = false)
        }
}
