/*
 * Keeps the whole stock-split form in one Compose state value, which each action replaces with a
 * copy. The chosen location drives every item lookup. The source item and its qty set the source
 * value, and every change to the source, its qty or the result rows reruns alokasi, so all result
 * rows carry the same per-unit HPP. save checks the form, then writes one header, one SUMBER row
 * and one HASIL row per result through the DAO. The history panel loads every header and filters
 * them in memory.
 */
package snr.keikopos.feature.transaksi.pecah_stock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.PecahStockDetailEntity
import snr.keikopos.db.entities.PecahStockHeadEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.PecahStockHeadModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

/**
 * Pecah stok di satu lokasi: qty barang sumber keluar, barang hasil masuk. Nilai sumber
 * (qty × HPP) dialokasikan ke barang hasil menurut qty-nya.
 */
class PecahStockViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager,
) {
    /**
     * State is always replaced with a new copy rather than changed in place, so Compose sees each
     * change.
     */
    var state by mutableStateOf(PecahStockState())
        internal set

    /**
     * The getter fetches the DAO from DatabaseHelper on every access.
     */
    private val dao get() = DatabaseHelper.database.pecahStockDao()
    private val barangRepository get() = repositorySwitcher.getBarangRepository()

    init {
        // A failed location load leaves an empty list. The session location is picked if it is in
        // the list, otherwise the first location, otherwise an empty code.
        val lokasi = runCatching { repositorySwitcher.getLokasiRepository().getLokasiList() }.getOrDefault(emptyList())
        state = state.copy(lokasiModels = lokasi, lokasi = lokasi.find { it.kode == sessionManager.lokasi }?.kode ?: lokasi.firstOrNull()?.kode.orEmpty())
    }

    /** Nilai sumber = qty sumber × HPP sumber. */
    val totalNilaiSumber: Double get() = (state.qtySumberInput.angka() ?: 0.0) * (state.sumberBarang?.hpp ?: 0.0)
    /**
     * After alokasi this equals totalNilaiSumber whenever the result qty is above 0. For example,
     * a source of 2 × 30000 gives 60000, and results of qty 4 and 2 get an HPP of 10000 each, for
     * 40000 + 20000.
     */
    val totalNilaiHasil: Double get() = state.hasilList.sumOf { it.hpp * it.qty }

    private fun toast(pesan: String, level: ToastLevel = ToastLevel.Warning) { state = state.copy(toastMessage = pesan, toastLevel = level) }
    fun consumeToast() { state = state.copy(toastMessage = null) }

    /** Form belum tersimpan dibuang (lokasi tetap). */
    fun batalkanEdit() = newTransaction()

    /**
     * Clears everything except the location list and the selected location.
     */
    fun newTransaction() { state = PecahStockState(lokasiModels = state.lokasiModels, lokasi = state.lokasi) }

    fun updateLokasi(kode: String) {
        state = state.copy(lokasi = kode)
        // Looking the source up again at the new location refreshes its stock and HPP; if it is
        // not found there, the old source stays.
        state.sumberBarang?.let { cari(it.kode)?.let(::onBarangSumberPilih) }
    }

    /** Barang [kode] (atau barcodenya) dengan stok di lokasi pecah (0 bila tak ada stok di sana). */
    private fun cari(kode: String): v_BarangModel? = barangRepository.getVBarangByKodePreferLokasi(kode.trim(), state.lokasi)
        ?.let { if (it.lokasi == state.lokasi) it else it.copy(lokasi = state.lokasi, stok = 0.0) }

    fun updateKodeSumberInput(s: String) { state = state.copy(kodeSumberInput = s) }
    /**
     * Source qty feeds totalNilaiSumber, so the result HPPs must be recomputed.
     */
    fun updateQtySumberInput(s: String) { state = state.copy(qtySumberInput = s); alokasi() }
    fun cariSumberBarang() {
        if (state.kodeSumberInput.isBlank()) return
        // Blank input is ignored; an unknown code shows a warning toast.
        cari(state.kodeSumberInput)?.let(::onBarangSumberPilih) ?: toast("Barang ${state.kodeSumberInput} tidak ditemukan")
    }
    fun onBarangSumberPilih(barang: v_BarangModel) {
        // The lookup again brings stock for the current location, falling back to the passed item.
        val b = cari(barang.kode) ?: barang
        val sumber = BarangSumberPecah(b.kode, b.nama, b.satuan, b.stok, b.effectiveHpp)
        // Qty defaults to 1 only when the field is empty, so a qty already typed is kept.
        state = state.copy(sumberBarang = sumber, kodeSumberInput = b.kode, qtySumberInput = state.qtySumberInput.ifBlank { "1" })
        alokasi()
    }
    /**
     * With no source, totalNilaiSumber is 0, so every result HPP becomes 0.
     */
    fun clearSumber() { state = state.copy(sumberBarang = null, kodeSumberInput = "", qtySumberInput = ""); alokasi() }

    fun updateKodeHasilInput(s: String) { state = state.copy(hasilInput = state.hasilInput.copy(kodeHasil = s)) }
    fun onKodeHasilChange(s: String) = updateKodeHasilInput(s)
    fun onKeteranganChange(s: String) { state = state.copy(hasilInput = state.hasilInput.copy(keterangan = s)) }
    /**
     * Sets the header note, whereas onKeteranganChange sets the note on the result input.
     */
    fun updateKeterangan(s: String) { state = state.copy(keterangan = s) }

    /** Qty isian hasil berlaku untuk barang hasil yang terakhir ditambahkan. */
    fun updateQtyHasilInput(s: String) {
        state = state.copy(hasilInput = state.hasilInput.copy(qtyHasil = s))
        // Applies only to the last row; text that is not a number leaves that row unchanged.
        state.hasilList.lastOrNull()?.let { onQtyHasilRowChange(it.kode, s) }
    }
    fun onQtyHasilChange(s: String) = updateQtyHasilInput(s)

    fun cariHasilBarang() {
        val kode = state.kodeHasilInput
        if (kode.isBlank()) return
        cari(kode)?.let(::onBarangHasilPilih) ?: toast("Barang $kode tidak ditemukan")
    }
    fun addHasil() = cariHasilBarang()

    /** Tambah barang hasil (qty isian, atau 1); barang yang sudah ada tidak digandakan. */
    fun onBarangHasilPilih(b: v_BarangModel) {
        // Return with toast ends the function after the warning.
        if (b.kode == state.sumberBarang?.kode) return toast("Barang hasil tidak boleh sama dengan barang sumber")
        val qty = state.qtyHasilInput.angka()?.takeIf { it > 0 } ?: 1.0
        // For a code already in the list, the list is kept, but the input is still reset and focus
        // is still requested.
        val list = if (state.hasilList.any { it.kode == b.kode }) state.hasilList else state.hasilList + HasilPecah(b.kode, b.nama, b.satuan, qty)
        // The counter grows on every add, so the UI sees a new value each time. removeSuffix shows
        // 3.0 as 3 and leaves 2.5 as it is.
        state = state.copy(
            hasilList = list, hasilInput = PecahStockHasilState(qtyHasil = qty.toString().removeSuffix(".0")),
            mintaFokusQtyHasil = state.mintaFokusQtyHasil + 1,
        )
        alokasi()
    }

    fun onQtyHasilRowChange(kode: String, raw: String) {
        // Input that is not a number is ignored, keeping the old qty; 1,5 is read as 1.5.
        val qty = raw.angka() ?: return
        state = state.copy(hasilList = state.hasilList.map { if (it.kode == kode) it.copy(qty = qty) else it })
        alokasi()
    }

    /** HPP per satuan hasil = nilai sumber ÷ jumlah qty hasil. */
    private fun alokasi() {
        val totalQty = state.hasilList.sumOf { it.qty }
        // Every row gets the same per-unit HPP, whatever the item. A total qty of 0 gives 0
        // instead of dividing by zero.
        val hpp = if (totalQty > 0) totalNilaiSumber / totalQty else 0.0
        state = state.copy(hasilList = state.hasilList.map { it.copy(hpp = hpp) })
    }

    fun confirmDeleteHasil(index: Int) { state = state.copy(showConfirmDeleteHasil = true, deleteHasilIndex = index) }
    fun cancelDeleteHasil() { state = state.copy(showConfirmDeleteHasil = false, deleteHasilIndex = -1) }
    fun executeDeleteHasil() {
        // Removes the row at the stored index; -1 matches no row.
        state = state.copy(hasilList = state.hasilList.filterIndexed { i, _ -> i != state.deleteHasilIndex }, showConfirmDeleteHasil = false, deleteHasilIndex = -1)
        alokasi()
    }

    /** Simpan: baris SUMBER (keluar) dan HASIL (masuk) di lokasi pecah. */
    fun save() {
        // Validation and the saved rows both use this one snapshot.
        val s = state
        val sumber = s.sumberBarang ?: return toast("Pilih barang sumber dulu")
        val qtySumber = s.qtySumberInput.angka()?.takeIf { it > 0 } ?: return toast("Qty sumber harus lebih dari 0")
        if (s.hasilList.isEmpty()) return toast("Tambahkan minimal 1 barang hasil")
        // Row edits accept 0 or negative numbers, so they are rejected here.
        if (s.hasilList.any { it.qty <= 0 }) return toast("Qty barang hasil harus lebih dari 0")
        state = s.copy(isSaving = true)
        try {
            val noTrx = IdGenerator.generateTrxNo(TransactionType.PECAH_STOCK)
            val tanggal = DateTimeUtils.getCurrentDateTimeString()
            // totalItem counts only result rows, and totalNilai is the current source value.
            val head = PecahStockHeadEntity(
                noTrx = noTrx, tanggal = tanggal, lokasi = s.lokasi, totalItem = s.hasilList.size, totalNilai = totalNilaiSumber,
                keterangan = s.keterangan.ifBlank { null }, userId = sessionManager.userName ?: sessionManager.userId,
                rowVersion = System.currentTimeMillis(),
            )
            // The source row is idx 0 with the source HPP; the results follow as idx 1 upward, in
            // list order.
            val baris = listOf(PecahStockDetailEntity(noTrx = noTrx, idx = 0, tanggal = tanggal, jenis = "SUMBER", kodeBarang = sumber.kode,
                namaBarang = sumber.nama, qty = qtySumber, satuan = sumber.satuan, hpp = sumber.hpp, lokasi = s.lokasi)) +
                s.hasilList.mapIndexed { i, h ->
                    PecahStockDetailEntity(noTrx = noTrx, idx = i + 1, tanggal = tanggal, jenis = "HASIL", kodeBarang = h.kode,
                        namaBarang = h.nama, qty = h.qty, satuan = h.satuan, hpp = h.hpp, lokasi = s.lokasi)
                }
            dao.simpan(head, baris)
            // The form is not cleared after a save. The new noTrx is stored and the success modal
            // is shown.
            state = state.copy(noTrx = noTrx, isSaving = false, showSuccessModal = true, toastMessage = "Pecah stok $noTrx tersimpan", toastLevel = ToastLevel.Success)
        } catch (e: Exception) {
            // Any exception clears isSaving and shows its message in a Danger toast.
            state = state.copy(isSaving = false, toastMessage = "Gagal menyimpan: ${e.message}", toastLevel = ToastLevel.Danger)
        }
    }

    // ── Riwayat ──

    fun toggleHistory() {
        state = state.copy(showHistory = !state.showHistory)
        // History is loaded only when the panel opens.
        if (state.showHistory) loadHistory()
    }
    fun onHistorySearchQueryChange(q: String) { state = state.copy(historySearchQuery = q); loadHistory() }
    fun onTampilkanYangDihapusChange(v: Boolean) { state = state.copy(tampilkanYangDihapus = v); loadHistory() }

    internal fun loadHistory() {
        val q = state.historySearchQuery.trim()
        // The date bounds take every header. Deleted ones stay only when the toggle is on, and the
        // search is a case-insensitive contains match over four fields with nulls dropped.
        state = state.copy(historyList = dao.selectHeads("0000-01-01", "9999-12-31 23:59:59").filter {
            (state.tampilkanYangDihapus || it.isDeleted == 0) &&
                (q.isEmpty() || listOfNotNull(it.noTrx, it.lokasi, it.userId, it.keterangan).any { t -> t.contains(q, true) })
        })
    }

    fun onHistoryExpand(noTrx: String) {
        // Adding the pair replaces any earlier entry for that noTrx, so details are read again on
        // each expand.
        state = state.copy(historyDetails = state.historyDetails + (noTrx to dao.selectDetailModels(noTrx)))
    }

    fun confirmDeleteHistory(item: PecahStockHeadModel) { state = state.copy(showConfirmDeleteHistory = true, deleteHistoryTarget = item) }
    fun cancelDeleteHistory() { state = state.copy(showConfirmDeleteHistory = false, deleteHistoryTarget = null) }
    fun executeDeleteHistory() {
        // With no target nothing is flagged, but the dialog still closes and the list reloads.
        state.deleteHistoryTarget?.let { dao.setDeleted(it.noTrx, 1) }
        cancelDeleteHistory()
        loadHistory()
    }
    fun undeleteHistory(item: PecahStockHeadModel) {
        // Flag 0 restores the transaction, and the reload shows it again.
        dao.setDeleted(item.noTrx, 0)
        loadHistory()
    }
}

/** Qty yang diketik sebagai angka (koma dibaca titik); null bila bukan angka. */
internal fun String.angka(): Double? = trim().replace(',', '.').toDoubleOrNull()
