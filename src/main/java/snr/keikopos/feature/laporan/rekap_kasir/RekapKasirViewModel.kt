/*
 * Builds a one-day cash recap for each cashier, shows it in Compose state, and prints it as a
 * receipt using ESC/POS escape sequences. At construction, and again on each date change,
 * fetchData syncs first. It then reads daily_user rows, recap documents and void records for the
 * selected date, and computes one recap per cashier. It publishes two views of the same result:
 * the full per-cashier objects go in rekap, and the plain rows go in state. The detail dialog, the
 * report table and printing all read rekap. The dialog has two levels: a detail with komponen null
 * shows one cashier, and a detail with komponen set shows that component's transactions.
 */
package snr.keikopos.feature.laporan.rekap_kasir

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.penjualan.susunRekapKasirPerUser
import snr.keikopos.global.formatCurrency
import snr.keikopos.hardware.kolomStruk
import snr.keikopos.hardware.getPrinterManager
import snr.keikopos.models.RSalesDailyUser
import snr.keikopos.services.BackgroundSyncManager
import snr.keikopos.shared.repository.DailyUserRepository
import snr.keikopos.shared.repository.RepositorySwitcher

class RekapKasirViewModel(
    private val sessionManager: SessionManager,
    private val repositorySwitcher: RepositorySwitcher
) {
    /**
     * Coroutines start on the main dispatcher, so the Compose state writes at the end of fetchData
     * happen on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    private val settingService = AppSettingService()

    /**
     * The local daily-user repository is resolved once at construction and reused for every fetch.
     */
    private val dailyUserRepository: DailyUserRepository = repositorySwitcher.getLocalDailyUserRepository()

    /**
     * Holds the plain recap rows, the loading flag, the void summary and a message pair whose
     * second value is true on failure paths and false on success.
     */
    var state by mutableStateOf<RekapKasirState>(RekapKasirState())
        private set

    /**
     * Holds the full per-cashier results. detailKasir, bukaKomponen, laporanTabelPerUser and
     * printRekap all look cashiers up here case-insensitively.
     */
    var rekap by mutableStateOf<List<RekapKasirHarian>>(emptyList())
        private set

    /** Detail kasir yang sedang dibuka, null saat tertutup. */
    var detail by mutableStateOf<RekapKasirDetail?>(null)
        private set

    /**
     * Kasir terpilih beserta rekap lengkapnya, untuk dialog detail.
     * Dicari dari [rekap] berdasarkan userId tanpa membedakan huruf besar/kecil.
     */
    val detailKasir: RekapKasirHarian?
        get() = detail?.let { d -> rekap.firstOrNull { it.userId.equals(d.userId, ignoreCase = true) } }

    init {
        // LocalDate.toString yields ISO year-month-day text, which is the same format onDateChange
        // is expected to pass in.
        val today = Clock.System.now()
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .date
            .toString()

        state = state.copy(selectedDate = today)
        // Must come after selectedDate is set, because fetchData reads the date from state.
        fetchData()
    }

    fun onDateChange(newDate: String) {
        // Closes any open dialog so it never shows a cashier from the previous date.
        detail = null
        state = state.copy(selectedDate = newDate)
        fetchData()
    }

    fun fetchData() {
        // The date is captured before launching, so every query in this run uses one date even if
        // the user changes it mid-load.
        val currentDate = state.selectedDate

        state = state.copy(loading = true)

        scope.launch {
            // The local sync is awaited before reading, so the recap includes rows that were just
            // synced.
            BackgroundSyncManager.triggerImmediateSyncAndWait()

            val dailyUserData = dailyUserRepository.getDailyUsers(currentDate, true)
            // The same date is used as both start and end, so the range covers a single day.
            val dokumen = muatDokumenRekap(repositorySwitcher, currentDate, currentDate)

            // Ringkasan catatan void pada tanggal terpilih
            val voidSummaryText = try {
                val voidRepo = repositorySwitcher.getJualVoidRepository()
                // The whole day is covered by text bounds from the first to the last second.
                val startDate = "$currentDate 00:00:00"
                val endDate = "$currentDate 23:59:59"
                val voidRecords = voidRepo.getByPeriod(startDate, endDate)
                var voidTotal = 0.0
                var abandonTotal = 0.0
                var removeCount = 0
                for (rec in voidRecords) {
                    // Any other voidType is ignored. For example, two VOID records of 5000 and
                    // 3000 plus one REMOVE give "Batal" of 8000 and "Hapus item: 1 x".
                    when (rec.voidType) {
                        "VOID" -> voidTotal += rec.total
                        "ABANDON" -> abandonTotal += rec.total
                        "REMOVE" -> removeCount++
                    }
                }
                // With no records this yields an empty string. Each subtotal line appears only
                // when its value is above zero.
                buildString {
                    if (voidRecords.isNotEmpty()) {
                        appendLine("Catatan Void:")
                        if (voidTotal > 0) appendLine("  Batal: ${formatCurrency(voidTotal)}")
                        if (abandonTotal > 0) appendLine("  Abandon: ${formatCurrency(abandonTotal)}")
                        if (removeCount > 0) appendLine("  Hapus item: ${removeCount} x")
                    }
                }
            } catch (e: Exception) {
                ""
            }

            // Daftar kasir: kasir pada transaksi di rentang ditambah user dari
            // daily_user, unik tanpa membedakan huruf besar/kecil.
            val siapa = kasirDalamRentang(dokumen, currentDate, currentDate)
            // Cashiers found in documents come first, so their casing wins. For example, "Ani "
            // from documents and "ani" from daily_user trim and collapse to a single "Ani", then
            // sort case-insensitively with the others.
            val daftarUser = siapa
                .plus(dailyUserData.mapNotNull { it.userId })
                .map(String::trim)
                .filter(String::isNotEmpty)
                .distinctBy { it.lowercase() }
                .sortedBy { it.lowercase() }

            // Untuk setiap kasir, hitung setoran/modal lalu rekap. Baris modal/setoran
            // disaring oleh userId lalu dijumlah.
            val hasil = daftarUser.map { userId ->
                val baris = dailyUserData.filter { it.userId?.trim().equals(userId, ignoreCase = true) }
                // A missing modal counts as 0. Several daily_user rows for one cashier are added
                // together.
                val modal = baris.sumOf { it.modal ?: 0.0 }
                val setoran = baris.sumOf { it.setoran ?: 0.0 }
                hitungRekapKasir(
                    userId = userId,
                    dari = currentDate,
                    sampai = currentDate,
                    modal = modal,
                    setoran = setoran,
                    dokumen = dokumen
                )
            }

            // Both the full per-cashier recap and the plain rekap list in state come from the same
            // result, so the table and the detail dialog stay consistent. A load for a date that is
            // no longer selected is dropped.
            if (state.selectedDate != currentDate) return@launch
            rekap = hasil
            state = state.copy(
                rekap = hasil.map { it.rekap },
                loading = false,
                voidSummary = voidSummaryText
            )
        }
    }

    /** Buka dialog detail kasir. */
    fun bukaDetail(userId: String) {
        detail = RekapKasirDetail(userId = userId)
    }

    /** Buka rincian transaksi untuk satu komponen rekap kasir. */
    fun bukaKomponen(userId: String, kunci: String) {
        // If the cashier or component key is not found, detail stays as it was.
        val kasir = rekap.firstOrNull { it.userId.equals(userId, ignoreCase = true) } ?: return
        val komponen = kasir.komponen(kunci) ?: return
        detail = RekapKasirDetail(userId, komponen)
    }

    /** Tekan Tutup. Saat dialog rincian transaksi terbuka, Tutup hanya
     * kembali ke tabel kasir agar rekap kasir tidak ikut tertutup. */
    fun tutupDetail() {
        // Closing is two steps: the first call drops only komponen and returns to the cashier
        // view, and the second call sets detail to null.
        detail = detail?.let { if (it.komponen != null) it.copy(komponen = null) else null }
    }

    /** Tabel rekap per kasir untuk tanggal terpilih. */
    fun laporanTabelPerUser(): ListReportData = susunRekapKasirPerUser(
        daftar = rekap,
        dari = state.selectedDate,
        sampai = state.selectedDate
    ) { formatCurrency(it) }

    fun clearMessage() {
        state = state.copy(message = null)
    }

    /**
     * The parameter shadows the rekap property, so the full result list is reached through
     * this.rekap.
     */
    fun printRekap(rekap: RSalesDailyUser) {
        val printer = settingService.getPrinterName()
        if (printer.isNullOrBlank()) {
            state = state.copy(message = "Printer belum disetting" to true)
            return
        }

        val width = settingService.getPrinterWidth()
        // The characters-per-line value derived from the configured width sets both the separator
        // length and the column alignment.
        val cpl = kolomStruk(width)
        val printerManager = getPrinterManager()

        val lengkap = this.rekap.firstOrNull { it.userId.equals(rekap.userId, ignoreCase = true) }
        // Point redemption is not a field of the row, so it is taken from the full recap's
        // "jual_point" component and defaults to 0 when that is absent.
        val point = lengkap?.komponen("jual_point")?.nilai ?: 0.0

        val b = StringBuilder()
        // ESC @ initializes the printer. The next line centers and bolds the store name, and ESC a
        // 0 then returns to left alignment.
        b.append("\u001B@")
        b.append("\u001Ba1").append("\u001BE\u0001").append(sessionManager.getStoreName()).append("\u001BE\u0000").append("\n")
        b.append("REKAP KASIR\n")
        b.append("-".repeat(cpl)).append("\n")
        b.append("\u001Ba0")
        b.append("id Kasir : ${rekap.userId}\n")
        b.append("Tanggal  : ${state.selectedDate}\n")
        b.append("-".repeat(cpl)).append("\n")

        b.append(formatLine("MODAL", formatCurrency(rekap.modal), cpl)).append("\n")
        b.append("-".repeat(cpl)).append("\n")

        b.append(formatLine(" Penjualan", formatCurrency(rekap.jual), cpl)).append("\n")
        b.append(formatLine("  - Tunai", formatCurrency(rekap.jualTunai), cpl)).append("\n")
        b.append(formatLine("  - Non Tunai", formatCurrency(rekap.jualNonTunai), cpl)).append("\n")
        b.append(formatLine("  - Kredit", formatCurrency(rekap.jualKredit), cpl)).append("\n")
        b.append(formatLine("  - Tukar Point", formatCurrency(point), cpl)).append("\n")
        b.append("-".repeat(cpl)).append("\n")

        b.append(formatLine(" (+)TERIMA PIUTANG", formatCurrency(rekap.piutangTunai), cpl)).append("\n")
        b.append(formatLine(" (-)BAYAR HUTANG", formatCurrency(rekap.hutangTunai), cpl)).append("\n")
        b.append(formatLine(" (-)PEMBELIAN", formatCurrency(rekap.beliTunai), cpl)).append("\n")
        b.append(formatLine(" (-)BY OPERASIONAL", formatCurrency(rekap.biayaOperasionalTunai), cpl)).append("\n")
        b.append(formatLine(" (-)RETUR JUAL", formatCurrency(rekap.returJualTunai), cpl)).append("\n")
        b.append(formatLine(" (+)RETUR BELI", formatCurrency(rekap.returBeliTunai), cpl)).append("\n")
        b.append(formatLine(" (-)KAS KELUAR", formatCurrency(rekap.kasKeluar), cpl)).append("\n")
        b.append(formatLine(" (+)KAS MASUK", formatCurrency(rekap.kasMasuk), cpl)).append("\n")
        b.append("-".repeat(cpl)).append("\n")

        b.append(formatLine("TOTAL KAS", formatCurrency(rekap.totalDenganModal), cpl)).append("\n")
        b.append(formatLine("SETORAN", formatCurrency(rekap.setoran), cpl)).append("\n")
        b.append(formatLine("SELISIH", formatCurrency(rekap.selisih), cpl)).append("\n")
        b.append("-".repeat(cpl)).append("\n")

        // Catatan void
        if (state.voidSummary.isNotBlank()) {
            b.append(state.voidSummary)
            b.append("-".repeat(cpl)).append("\n")
        }

        // Several blank lines feed the paper past the print head before the final escape command.
        b.append("\n\n\n\n")
        b.append("\n".repeat(4))
        b.append("\u001Bi")

        // Any exception from the printer is turned into a failure message instead of propagating.
        try {
            printerManager.printReceipt(printer, b.toString())
            state = state.copy(message = "Berhasil mencetak rekap" to false)
        } catch (e: Exception) {
            state = state.copy(message = "Gagal mencetak: ${e.message}" to true)
        }
    }

    private fun formatLine(label: String, value: String, cpl: Int): String {
        // The label is capped at cpl-10 characters to leave room for the value. With cpl 32,
        // "TOTAL KAS" (9 characters) and a 12-character value get 11 spaces, making exactly 32
        // columns. When the two do not fit, a single space is used and the line runs past cpl.
        val maxLabel = if (label.length > cpl - 10) label.take(cpl - 10) else label
        val spaceCount = cpl - maxLabel.length - value.length
        return if (spaceCount > 0) {
            maxLabel + " ".repeat(spaceCount) + value
        } else {
            "$maxLabel $value"
        }
    }
}
