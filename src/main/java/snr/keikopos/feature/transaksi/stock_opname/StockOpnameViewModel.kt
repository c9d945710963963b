/*
 * Holds the stock-opname state and the operations on it: item lookup, adding rows, saving, and
 * history. Counted rows collect in memory in state.baris and reach the database only in simpan,
 * all under one transaction number. History is read from the stock-opname DAO and filtered in
 * memory by the search text. Every change replaces state with a new copy, which Compose observes
 * through mutableStateOf.
 */
package snr.keikopos.feature.transaksi.stock_opname

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.StockOpnameEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.StockOpnameModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

/** Keadaan layar stock opname; [barang] = barang yang sedang dihitung, stoknya di [lokasi]. */
data class StockOpnameState(
    val lokasiModels: List<LokasiModel> = emptyList(),
    val lokasi: String = "",
    val kodeInput: String = "",
    val barang: v_BarangModel? = null,
    val qtyFisik: String = "",
    val keterangan: String = "",
    val baris: List<StockOpnameEntity> = emptyList(),
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info,
    val showHistory: Boolean = false,
    val history: List<StockOpnameModel> = emptyList(),
    val historySearch: String = "",
)

/**
 * Stock opname: barang dihitung satu per satu di satu lokasi, lalu disimpan sekaligus. Saat
 * disimpan stok lokasi menjadi hasil hitung dan selisihnya (fisik − sistem) dicatat.
 */
class StockOpnameViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager,
) {
    /**
     * The setter is internal, so screens can read the state but cannot replace it.
     */
    var state by mutableStateOf(StockOpnameState())
        internal set

    /**
     * The DAO is fetched from DatabaseHelper on every access rather than stored.
     */
    private val dao get() = DatabaseHelper.database.stockOpnameDao()

    init {
        // A failure to read locations yields an empty list. The session's location is chosen if it
        // is in the list, otherwise the first location, otherwise an empty code.
        val lokasi = runCatching { repositorySwitcher.getLokasiRepository().getLokasiList() }.getOrDefault(emptyList())
        state = state.copy(lokasiModels = lokasi, lokasi = lokasi.find { it.kode == sessionManager.lokasi }?.kode ?: lokasi.firstOrNull()?.kode.orEmpty())
    }

    private fun toast(pesan: String, level: ToastLevel = ToastLevel.Warning) { state = state.copy(toastMessage = pesan, toastLevel = level) }
    fun consumeToast() { state = state.copy(toastMessage = null) }

    /**
     * Changing location drops the looked-up item, because its stock belongs to the old location.
     * Rows already in baris keep their own lokasi.
     */
    fun onLokasiChange(kode: String) { state = state.copy(lokasi = kode, barang = null) }
    fun onKodeChange(kode: String) { state = state.copy(kodeInput = kode) }
    fun onQtyFisikChange(qty: String) { state = state.copy(qtyFisik = qty) }
    fun onKeteranganChange(teks: String) { state = state.copy(keterangan = teks) }

    /** Barang [kode] (atau barcodenya) dengan stok sistemnya di lokasi opname. */
    fun cariBarang(kode: String = state.kodeInput) {
        if (kode.isBlank()) return
        // If the repository returns the item's record from another location, it is relabelled to
        // the opname location with stock 0. Counting 5 there then gives a difference of +5. When
        // no item is found, a warning toast is shown and the state is unchanged.
        val b = repositorySwitcher.getBarangRepository().getVBarangByKodePreferLokasi(kode.trim(), state.lokasi)
            ?.let { if (it.lokasi == state.lokasi) it else it.copy(lokasi = state.lokasi, stok = 0.0) }
            ?: return toast("Barang $kode tidak ditemukan")
        // The input is replaced with the item's code even if a barcode was typed, and any earlier
        // quantity is cleared.
        state = state.copy(barang = b, kodeInput = b.kode, qtyFisik = "")
    }

    /** Masukkan hasil hitung barang aktif ke daftar (barang yang sama diganti). */
    fun tambahBaris() {
        val b = state.barang ?: return toast("Pilih barang dulu")
        // A comma is accepted as the decimal separator, so "2,5" becomes 2.5. A blank or
        // non-numeric quantity shows a toast instead.
        val fisik = state.qtyFisik.trim().replace(',', '.').toDoubleOrNull() ?: return toast("Isi qty fisik")
        val r = StockOpnameEntity(
            kodeBarang = b.kode, namaBarang = b.nama, sebelum = b.stok, sekarang = fisik, selisih = fisik - b.stok,
            hpp = b.effectiveHpp, lokasi = state.lokasi, keterangan = state.keterangan.ifBlank { null },
        )
        // Counting the same item again replaces its earlier row and moves it to the end. The form
        // fields are cleared for the next item.
        state = state.copy(baris = state.baris.filterNot { it.kodeBarang == b.kode } + r, barang = null, kodeInput = "", qtyFisik = "")
    }

    fun hapusBaris(index: Int) { state = state.copy(baris = state.baris.filterIndexed { i, _ -> i != index }) }

    /** Simpan semua baris dalam satu nomor opname; selisih dihitung ulang dari stok saat simpan. */
    fun simpan() {
        if (state.baris.isEmpty()) return toast("Belum ada barang yang dihitung")
        try {
            // All rows are stamped with the same transaction number, date string, user name (or
            // the user id when the name is null) and a millisecond rowVersion, then passed to
            // dao.simpan in one call. The rows are cleared only on success. On an exception they
            // stay in place and a danger toast shows the error.
            val noTrx = IdGenerator.generateTrxNo(TransactionType.STOCK_OPNAME)
            val tanggal = DateTimeUtils.getCurrentDateTimeString()
            val user = sessionManager.userName ?: sessionManager.userId
            dao.simpan(state.baris.map { it.copy(noTrx = noTrx, tanggal = tanggal, userId = user, rowVersion = System.currentTimeMillis()) })
            state = state.copy(baris = emptyList(), toastMessage = "Opname $noTrx tersimpan", toastLevel = ToastLevel.Success)
        } catch (e: Exception) {
            toast("Gagal menyimpan opname: ${e.message}", ToastLevel.Danger)
        }
    }

    fun toggleHistory() {
        state = state.copy(showHistory = !state.showHistory)
        // History loads only when the view switches to history, not when it switches back.
        if (state.showHistory) loadHistory()
    }
    fun onHistorySearchChange(q: String) { state = state.copy(historySearch = q); loadHistory() }

    internal fun loadHistory() {
        val q = state.historySearch.trim()
        // The date bounds span every date in this text form, so only the search text narrows the
        // result. Matching is case-insensitive over transaction number, code, name and location.
        state = state.copy(history = dao.selectAll("0000-01-01", "9999-12-31 23:59:59").filter {
            q.isEmpty() || listOfNotNull(it.noTrx, it.kodeBarang, it.namaBarang, it.lokasi).any { t -> t.contains(q, true) }
        })
    }

    /**
     * Delete and restore only flip the deleted flag, then reload so the grid reflects the change.
     */
    fun hapusHistory(item: StockOpnameModel) { dao.setDeleted(item.id, 1); loadHistory() }
    fun pulihkanHistory(item: StockOpnameModel) { dao.setDeleted(item.id, 0); loadHistory() }
}
