/*
 * Tests voiding sales and searching history in the cashier ViewModel, over the data from TokoUji,
 * which is opened per instance and closed after each test. A void goes through a reason dialog,
 * then a supervisor PIN and password, then the stock return and isDeleted on the head. A pending
 * cart voided with a reason is logged as ABANDON right after the reason is submitted. Both records
 * reach jualVoidDao and the voidSummary of RekapKasirViewModel. tunggu and join wait for the
 * asynchronous loads and submissions.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirViewModel
import snr.keikopos.global.formatCurrency
import snr.keikopos.shared.repository.OperationMode
import snr.keikopos.shared.repository.RepositorySwitcher

/**
 * Void nota dari riwayat: alasan wajib, PIN supervisor wajib, stok kembali dan void tercatat dengan
 * jenisnya (juga keranjang pending yang dibuang) sampai ke rekap kasir.
 */
class PenjualanVoidTest {
    private val db = TokoUji.buka()

    @AfterTest
    fun tutup() = TokoUji.tutup()

    @Test
    fun voidRiwayatDenganPinSupervisor() {
        val vm = TokoUji.vm()
        // Selling 4 B1 brings stock from 10 to 6; the later return to 10 confirms the starting
        // amount.
        vm.scan("B1", qty = "4")
        vm.onCashInputChange("60000")
        vm.simpan(isPrint = false)
        assertEquals(6.0, TokoUji.stok(db, "B1"))

        runBlocking { vm.loadHistory().join() }
        val nota = vm.state.historyList.single()
        vm.requestVoid(nota, "history")
        tunggu { vm.state.showVoidReasonDialog }
        vm.updateVoidReason("x")
        vm.submitVoidReason()
        assertTrue(vm.state.showVoidReasonDialog)      // alasan terlalu pendek

        vm.updateVoidReason("salah input")
        vm.submitVoidReason()
        assertTrue(vm.state.showSupervisorPinDialog)
        // User kasir is refused as a supervisor; an error is shown and no stock moves.
        vm.onSupervisorPinChange("kasir"); vm.onSupervisorPasswordChange("kasir")
        runBlocking { vm.submitSupervisorPin().join() }
        assertEquals("User ini tidak berhak menyetujui void", vm.state.supervisorPinError)
        assertEquals(6.0, TokoUji.stok(db, "B1"))

        vm.onSupervisorPinChange("SPV"); vm.onSupervisorPasswordChange("rahasia")
        runBlocking { vm.submitSupervisorPin().join() }
        // Once approved, the 4 B1 return (6 + 4 = 10), and the head is flagged as deleted rather
        // than removed.
        assertEquals(10.0, TokoUji.stok(db, "B1"))
        assertEquals(1, db.jualDao().selectHeadByNoTrx(nota.noTrx)!!.isDeleted)
        // Passes if the PIN dialog has closed or the preview has been cleared.
        assertNull(vm.state.voidPreview.takeIf { vm.state.showSupervisorPinDialog })

        // Keranjang pending yang dibuang tercatat ABANDON; rekap kasir menampilkan nilai keduanya.
        vm.scan("B2", qty = "3")
        // 3 B2 are held as a pending cart worth 6,000.
        vm.simpan(pending = true)
        vm.openPendingList()
        tunggu { vm.state.pendingList.size == 1 }
        vm.requestVoid(vm.state.pendingList.single(), "pending")
        tunggu { vm.state.showVoidReasonDialog }
        vm.updateVoidReason("batal beli")
        runBlocking { vm.submitVoidReason()?.join() }
        // Sorted by total, the 6,000 abandon comes before the 60,000 void.
        val catatan = db.jualVoidDao().selectByPeriod("2000-01-01", "2999-12-31").sortedBy { it.total }
        assertEquals(listOf("batal beli" to "ABANDON", "salah input" to "VOID"), catatan.map { it.alasan to it.voidType })
        val rekap = RekapKasirViewModel(TokoUji.sesi, RepositorySwitcher(OperationMode.STAND_ALONE))
        tunggu { !rekap.state.loading && rekap.state.voidSummary.isNotBlank() }
        // The summary gives each type's total: 60,000 voided and 6,000 abandoned.
        assertTrue("Batal: ${formatCurrency(60000)}" in rekap.state.voidSummary && "Abandon: ${formatCurrency(6000)}" in rekap.state.voidSummary,
            rekap.state.voidSummary)
    }

    /** Pencarian riwayat mencari di seluruh rentang tanggal, bukan hanya di halaman yang sedang dimuat. */
    @Test
    fun cariRiwayatDiHalamanLain() {
        val vm = TokoUji.vm()
        // Two separate sales of one item each, so the history holds two notes.
        repeat(2) { vm.scan("B1"); vm.onCashInputChange("20000"); vm.simpan(isPrint = false) }
        // A page size of 1 leaves one nota per page; the other nota is found through the DAO.
        vm.state = vm.state.copy(historyPageSize = 1)
        runBlocking { vm.loadHistory().join() }
        val diHalaman1 = vm.state.historyList.single().noTrx
        val lain = db.jualDao().selectHeadsTerbaru("2000-01-01", "2999-12-31", 10, 0).map { it.noTrx }.single { it != diHalaman1 }

        vm.onHistorySearchChange(lain)
        tunggu { !vm.state.isHistoryLoading && vm.state.historyList.map { it.noTrx } == listOf(lain) }
        // The count comes from the search result and not from the page.
        assertEquals(1, vm.state.historyTotalCount)
        // Even from page 2, a search finds the nota shown on page 1, so the search is not limited
        // to the current page.
        vm.onHistoryPage(2)
        vm.onHistorySearchChange(diHalaman1)
        tunggu { !vm.state.isHistoryLoading && vm.state.historyList.map { it.noTrx } == listOf(diHalaman1) }
    }
}
