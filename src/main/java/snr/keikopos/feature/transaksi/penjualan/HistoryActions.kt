package snr.keikopos.feature.transaksi.penjualan

import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.JualVoidEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.VoidPreviewData
import snr.keikopos.shared.repository.toModel
import snr.keikopos.util.DateTimeUtils

// Riwayat nota kasir (F1/F7): daftar, rincian, cetak ulang dan void.

/** Rentang tanggal (awal 00:00:00, akhir 23:59:59) untuk pilihan filter riwayat. */
internal fun rentangRiwayat(filter: String, mulai: String, sampai: String, hariIni: LocalDate = LocalDate.now()): Pair<String, String> {
    val (a, b) = when (filter) {
        "Kemarin" -> hariIni.minusDays(1) to hariIni.minusDays(1)
        "Minggu ini" -> hariIni.with(DayOfWeek.MONDAY) to hariIni
        "Bulan ini" -> hariIni.withDayOfMonth(1) to hariIni
        "Rentang Tanggal" -> (runCatching { LocalDate.parse(mulai.take(10)) }.getOrNull() ?: hariIni) to
            (runCatching { LocalDate.parse(sampai.take(10)) }.getOrNull() ?: hariIni)
        else -> hariIni to hariIni
    }
    return "$a 00:00:00" to "$b 23:59:59"
}

/**
 * Tinggalkan riwayat nota: nota yang dimuat dibersihkan dulu (harga tetap, resetPrice = false), agar
 * transaksi lama tidak tertinggal di isian.
 */
fun PenjualanViewModel.tutupRiwayat() {
    clearInputFields(resetPrice = false)
    resetTransaction()
    toggleHistory()
}

fun PenjualanViewModel.toggleHistory() {
    val buka = !state.showHistory
    state = state.copy(showHistory = buka)
    updateFocusTarget(if (buka) PenjualanState.FocusTarget.History else PenjualanState.FocusTarget.Kode)
    if (buka) loadHistory()
}

/** Muat halaman riwayat sesuai filter tanggal dan pencarian no. faktur/pelanggan. */
fun PenjualanViewModel.loadHistory(): Job = scope.launch {
    state = state.copy(isHistoryLoading = true)
    try {
        val (dari, sampai) = rentangRiwayat(state.historyDateFilter, state.historyStartDate, state.historyEndDate)
        val hasil = jualRepository.getRecentSales(state.historyPage + 1, state.historyPageSize, dari, sampai, state.historySearchQuery.trim())
        val list = hasil?.items.orEmpty()
        state = state.copy(historyList = list, historyTotalCount = hasil?.totalCount ?: list.size)
    } catch (e: Exception) {
        notify("Gagal memuat riwayat: ${e.message}", ToastLevel.Danger)
    } finally {
        state = state.copy(isHistoryLoading = false)
    }
}

fun PenjualanViewModel.onHistoryDateFilterChange(value: String) {
    state = state.copy(historyDateFilter = value, historyPage = 0); loadHistory()
}

fun PenjualanViewModel.onHistoryRangeChange(mulai: String, sampai: String) {
    state = state.copy(historyStartDate = mulai, historyEndDate = sampai, historyPage = 0); loadHistory()
}

fun PenjualanViewModel.onHistorySearchChange(value: String) {
    state = state.copy(historySearchQuery = value, historyPage = 0); loadHistory()
}

fun PenjualanViewModel.onHistoryPage(page: Int) { state = state.copy(historyPage = (page - 1).coerceAtLeast(0)); loadHistory() }

/** Rincian barang nota [noTrx] untuk baris riwayat yang dibuka. */
fun PenjualanViewModel.loadHistoryDetail(noTrx: String) {
    scope.launch {
        val d = DatabaseHelper.database.jualDao().selectDetailsByNoTrx(noTrx).filter { it.isDeleted == 0 }.map { it.toModel() }
        state = state.copy(historyDetails = state.historyDetails + (noTrx to d))
    }
}

/** Cetak ulang nota riwayat. */
fun PenjualanViewModel.cetakUlang(head: JualHeadModel): Job = scope.launch {
    val d = DatabaseHelper.database.jualDao().selectDetailsByNoTrx(head.noTrx).filter { it.isDeleted == 0 }.map { it.toModel() }
    printReceipt(
        no = head.noTrx, customer = head.namaCustomer.orEmpty(), items = d, subtotal = d.sumOf { it.subTotal },
        discAkhir = head.discAkhir ?: 0.0, totalBayar = head.total ?: 0.0, cashBayar = (head.bayar ?: 0.0) - (head.nonTunai ?: 0.0),
        cardBayar = head.nonTunai ?: 0.0, kembalian = head.change ?: 0.0, kasir = sessionManager.userName ?: "",
        isCetakSuratJalan = false, isUtangPiutang = head.lunas == false, oldPoint = null, newPoint = 0.0,
        pointPakai = head.pointPay ?: 0.0, isReprint = true, tanggal = head.tanggal.orEmpty(),
    )
    notify("Nota ${head.noTrx} dicetak ulang", ToastLevel.Success)
}

/** Minta void nota [head]; [jenis] "history" (nota final, perlu PIN supervisor) atau "pending". */
fun PenjualanViewModel.requestVoid(head: JualHeadModel, jenis: String) {
    scope.launch {
        val jumlah = if (jenis == "history") DatabaseHelper.database.jualDao().selectDetailsByNoTrx(head.noTrx).count { it.isDeleted == 0 }
        else runCatching { jualRepository.getPendingDetails(head.noTrx).size }.getOrDefault(0)
        state = state.copy(
            showVoidReasonDialog = true, voidReason = "", voidTargetType = jenis, voidTargetNoTrx = head.noTrx,
            voidTargetNoOrder = head.noOrder,
            voidPreview = VoidPreviewData(head.noTrx, if (jenis == "history") "VOID" else "DRAFT", head.total ?: 0.0, jumlah, head.namaCustomer),
        )
    }
}

fun PenjualanViewModel.updateVoidReason(value: String) { state = state.copy(voidReason = value) }

fun PenjualanViewModel.dismissVoid() {
    state = state.copy(showVoidReasonDialog = false, showSupervisorPinDialog = false, supervisorPinInput = "", supervisorPasswordInput = "", supervisorPinError = null)
}

/**
 * Alasan minimal 3 karakter. Nota final lanjut ke PIN supervisor bila batas void supervisor sesi
 * 0 atau totalnya di atas batas itu; draft pending langsung dibatalkan.
 */
fun PenjualanViewModel.submitVoidReason(): Job? {
    if (state.voidReason.trim().length < 3) {
        notify("Alasan void minimal 3 karakter", ToastLevel.Warning)
        return null
    }
    val batas = sessionManager.voidSupervisorLimit
    if (state.voidTargetType == "history" && (batas <= 0.0 || (state.voidPreview?.total ?: 0.0) > batas)) {
        state = state.copy(showVoidReasonDialog = false, showSupervisorPinDialog = true, supervisorPinError = null)
        return null
    }
    return jalankanVoid(sessionManager.userId)
}

fun PenjualanViewModel.onSupervisorPinChange(value: String) { state = state.copy(supervisorPinInput = value) }
fun PenjualanViewModel.onSupervisorPasswordChange(value: String) { state = state.copy(supervisorPasswordInput = value) }

/**
 * Supervisor = user aktif yang cocok user/password-nya dan levelnya berhak "Editing" (tanpa baris
 * hak akses, level Admin berhak semua).
 */
fun PenjualanViewModel.submitSupervisorPin(): Job = scope.launch {
    val user = runCatching { userRepository.validateUser(state.supervisorPinInput.trim(), state.supervisorPasswordInput) }.getOrNull()
    val level = user?.level.orEmpty()
    val berhak = user != null && (DatabaseHelper.database.hakAksesDao().getHakAksesByLevel(level)?.hasPermission("Editing")
        ?: level.equals("Admin", ignoreCase = true))
    if (!berhak) {
        state = state.copy(supervisorPinError = if (user == null) "User atau password salah" else "User ini tidak berhak menyetujui void")
        return@launch
    }
    jalankanVoid(user?.userId)?.join()
}

private fun PenjualanViewModel.jalankanVoid(olehUser: String?): Job? {
    val s = state
    val preview = s.voidPreview
    return scope.launch {
        try {
            if (s.voidTargetType == "history") {
                if (!jualRepository.deleteTransaction(s.voidTargetNoTrx)) {
                    notify("Nota ${s.voidTargetNoTrx} tidak ditemukan atau sudah dibatalkan", ToastLevel.Warning)
                    dismissVoid()
                    return@launch
                }
                s.voidTargetNoOrder?.let { revertOrderToOpen(it) }
            } else {
                jualRepository.deletePending(s.voidTargetNoTrx)
            }
            DatabaseHelper.database.jualVoidDao().insert(
                JualVoidEntity(
                    noTrx = s.voidTargetNoTrx, alasan = s.voidReason.trim(), total = preview?.total ?: 0.0,
                    jumlahItem = preview?.totalItem ?: 0, userId = olehUser, tanggal = DateTimeUtils.getCurrentDateTimeString(),
                    createdAt = System.currentTimeMillis(), voidType = if (s.voidTargetType == "history") "VOID" else "ABANDON",
                )
            )
            dismissVoid()
            notify("Nota ${s.voidTargetNoTrx} dibatalkan", ToastLevel.Success)
            if (s.voidTargetType == "history") loadHistory() else openPendingList()
        } catch (e: Exception) {
            notify("Gagal membatalkan nota: ${e.message}", ToastLevel.Danger)
        }
    }
}
