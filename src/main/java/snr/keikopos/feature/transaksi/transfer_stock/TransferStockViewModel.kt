package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.TransferStockDetailEntity
import snr.keikopos.db.entities.TransferStockHeadEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.EscPos
import snr.keikopos.hardware.StrukBuilder
import snr.keikopos.hardware.getPrinterManager
import snr.keikopos.hardware.kolomStruk
import snr.keikopos.models.TransferStockHeadModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

/**
 * Transfer stok antar lokasi: pilih lokasi asal dan tujuan, isi keranjang barang (qty satuan
 * dasar), simpan. Riwayat bisa diedit, dihapus (stok kembali ke asal), dipulihkan dan dicetak ulang.
 */
class TransferStockViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager,
) {
    var state by mutableStateOf(TransferStockState())
        internal set

    private val dao get() = DatabaseHelper.database.transferStockDao()
    private val barangRepository get() = repositorySwitcher.getBarangRepository()
    private val sumberStok get() = repositorySwitcher.sumberDataStok

    init {
        val lokasi = runCatching { repositorySwitcher.getLokasiRepository().getLokasiList() }.getOrDefault(emptyList())
        val asal = lokasi.find { it.kode == sessionManager.lokasi }?.kode ?: lokasi.firstOrNull()?.kode.orEmpty()
        state = state.copy(lokasiModels = lokasi, lokasiAsal = asal, lokasiTujuan = lokasi.firstOrNull { it.kode != asal }?.kode.orEmpty())
    }

    /** Tidak ada pekerjaan latar yang perlu dihentikan saat layar ditutup. */
    fun onDispose() {}
    fun resetFocus() { state = state.copy(focusRequesterTarget = FocusTarget.None) }
    fun focusQty() { state = state.copy(focusRequesterTarget = FocusTarget.Qty) }
    fun consumeToast() { state = state.copy(toastMessage = null) }
    private fun toast(pesan: String, level: ToastLevel = ToastLevel.Warning) { state = state.copy(toastMessage = pesan, toastLevel = level) }

    /** Tema disimpan di sesi (terang ↔ gelap). */
    fun toggleTheme() { sessionManager.themeOption = if (sessionManager.themeOption == "dark") "light" else "dark" }

    fun onLokasiAsalChange(kode: String) { state = state.copy(lokasiAsal = kode) }
    fun onLokasiTujuanChange(kode: String) { state = state.copy(lokasiTujuan = kode) }
    fun onKodeBarangKeyPress(kode: String) { state = state.copy(kodeBarang = kode) }
    fun onKodeChange(kode: String) = onKodeBarangKeyPress(kode)
    fun onQtyChange(qty: String) { state = state.copy(qty = qty) }
    fun onSatuanChange(satuan: String) { state = state.copy(selectedSatuan = satuan) }
    fun onKeteranganChange(teks: String) { state = state.copy(keterangan = teks) }

    /** Cari [kode] (kode, barcode barang/varian/unit) lalu jadikan barang aktif. */
    fun tambahSatuPerSatu(kode: String) {
        val k = kode.trim()
        if (k.isEmpty()) return
        barangRepository.getVBarangByKodePreferLokasi(k, state.lokasiAsal)?.let { return selectBarang(it) }
        sumberStok.varianBarcode(k)?.let { v ->
            barangRepository.getVBarangByKodePreferLokasi(v.kodeBarang, state.lokasiAsal)?.let { selectBarang(it); return selectVarian(v) }
        }
        sumberStok.unitBarcode(k)?.let { return selectUnit(it) }
        toast("Barang $k tidak ditemukan")
    }
    fun onBarcodeScanned(kode: String) = tambahSatuPerSatu(kode)
    fun onScannerResult(kode: String) = tambahSatuPerSatu(kode)
    fun onQtySubmit() = tambahItem()

    /** Barang terpilih menjadi barang aktif; bila bervarian, pemilih varian dibuka. */
    fun selectBarang(barang: v_BarangModel) {
        val varian = sumberStok.varianBarang(barang.kode).filter { it.isDeleted == 0 }
        state = state.copy(
            activeBarang = barang, kodeBarang = barang.kode, varianOptions = varian, selectedVarianId = "",
            namaVarianDisplay = "", listMultiPrice = barangRepository.getMultiPriceByBarang(barang.kode),
            selectedSatuan = barang.satuan.orEmpty(), qty = "1", showVarianSelector = varian.isNotEmpty(),
            focusRequesterTarget = FocusTarget.Qty,
        )
    }
    fun onBarangSelectedFromModal(barang: v_BarangModel) = selectBarang(barang)

    fun showVarianSelector() { if (state.activeBarang.kode.isNotEmpty()) state = state.copy(showVarianSelector = true) }
    fun dismissVarian() { state = state.copy(showVarianSelector = false) }
    fun selectVarian(varian: BarangVarianEntity) {
        val nama = listOfNotNull(varian.nilai1, varian.nilai2).joinToString(" / ")
        state = state.copy(selectedVarianId = varian.id, namaVarianDisplay = nama, showVarianSelector = false, focusRequesterTarget = FocusTarget.Qty)
    }
    fun dismissUnit() { state = state.copy(showUnitSelector = false) }
    fun selectUnit(unit: BarangUnitEntity) {
        state = state.copy(showUnitSelector = false)
        barangRepository.getVBarangByKodePreferLokasi(unit.kodeBarang, state.lokasiAsal)?.let { selectBarang(it) }
    }

    /** Masukkan barang aktif ke keranjang (qty × isi satuan); barang yang sudah ada dijumlahkan (satu baris per kode dan varian). */
    fun tambahItem() {
        val b = state.activeBarang
        if (b.kode.isEmpty()) return toast("Pilih barang dulu")
        val qty = state.qty.replace(',', '.').toDoubleOrNull() ?: 0.0
        if (qty <= 0) return toast("Qty harus lebih dari 0")
        val isi = state.listMultiPrice.find { it.satuan == state.selectedSatuan && it.satuan != b.satuan }?.qty ?: 1.0
        val varianId = state.selectedVarianId.ifBlank { null }
        val ada = state.cartItems.indexOfFirst { it.kodeBarang == b.kode && it.varianId == varianId }
        val items = if (ada >= 0) state.cartItems.mapIndexed { i, c -> if (i == ada) c.copy(qty = c.qty + qty * isi) else c }
        else state.cartItems + CartItem(b.kode, b.nama, qty * isi, b.satuan, varianId, state.namaVarianDisplay.ifBlank { null })
        state = state.copy(
            cartItems = items, activeBarang = v_BarangModel(), kodeBarang = "", qty = "1", selectedSatuan = "",
            listMultiPrice = emptyList(), varianOptions = emptyList(), selectedVarianId = "", namaVarianDisplay = "",
            focusRequesterTarget = FocusTarget.Kode,
        )
    }
    fun addItemToCart() = tambahItem()

    /** Barang pilihan dari lembar cari (kode → barang, qty satuan dasar). */
    fun addMultipleBarangs(items: Map<*, *>) = items.values.forEach { v ->
        val (barang, qty) = v as? Pair<*, *> ?: return@forEach
        if (barang is v_BarangModel) {
            selectBarang(barang)
            state = state.copy(qty = ((qty as? Number)?.toDouble() ?: 1.0).toString(), showVarianSelector = false)
            tambahItem()
        }
    }

    fun confirmDelete(index: Int) { state = state.copy(showConfirmDelete = true, deleteIndex = index) }
    fun cancelDelete() { state = state.copy(showConfirmDelete = false, deleteIndex = -1) }
    fun executeDelete() {
        state = state.copy(cartItems = state.cartItems.filterIndexed { i, _ -> i != state.deleteIndex }, showConfirmDelete = false, deleteIndex = -1)
    }

    /** Batch yang ada untuk barang baris [index] (dialog batch). */
    fun openBatchDialog(index: Int) {
        val item = state.cartItems.getOrNull(index) ?: return
        state = state.copy(showBatchDialog = true, batchDialogIndex = index, batchDialogAvailable = sumberStok.batchBarang(item.kodeBarang))
    }

    fun transferStock() = saveTransfer()

    /** Simpan keranjang sebagai transfer: header + baris, stok asal berkurang dan tujuan bertambah. */
    fun saveTransfer() {
        val s = state
        if (s.isSavingTransferStock) return
        when {
            s.lokasiAsal.isBlank() || s.lokasiTujuan.isBlank() -> return toast("Pilih lokasi asal dan tujuan")
            s.lokasiAsal == s.lokasiTujuan -> return toast("Lokasi asal dan tujuan tidak boleh sama")
            s.cartItems.isEmpty() -> return toast("Belum ada barang yang ditransfer")
        }
        state = s.copy(isSavingTransferStock = true)
        try {
            val noTrx = s.noTrx.ifBlank { IdGenerator.generateTrxNo(TransactionType.TRANSFER_STOCK) }
            val tanggal = DateTimeUtils.getCurrentDateTimeString()
            val head = TransferStockHeadEntity(
                noTrx = noTrx, tanggal = tanggal, lokasiAsal = s.lokasiAsal, lokasiTujuan = s.lokasiTujuan,
                totalItem = s.cartItems.size, total = s.cartItems.sumOf { it.qty }, keterangan = s.keterangan.ifBlank { null },
                userId = sessionManager.userName ?: sessionManager.userId, rowVersion = System.currentTimeMillis(),
            ).let { h -> s.editId?.let { h.copy(id = it) } ?: h }
            val details = s.cartItems.mapIndexed { i, c ->
                TransferStockDetailEntity(
                    noTrx = noTrx, idx = i + 1, tanggal = tanggal, kodeBarang = c.kodeBarang, qty = c.qty,
                    dariLokasi = s.lokasiAsal, keLokasi = s.lokasiTujuan, namaBarang = c.namaBarang, satuan = c.satuan, varianId = c.varianId,
                )
            }
            dao.simpan(head, details)
            state = state.copy(noTrx = noTrx, isSavingTransferStock = false, isTransferStockSaved = true, toastMessage = "Transfer $noTrx tersimpan", toastLevel = ToastLevel.Success)
        } catch (e: Exception) {
            state = state.copy(isSavingTransferStock = false, toastMessage = "Gagal menyimpan transfer: ${e.message}", toastLevel = ToastLevel.Danger)
        }
    }

    fun newTransaction() {
        state = TransferStockState(lokasiModels = state.lokasiModels, lokasiAsal = state.lokasiAsal, lokasiTujuan = state.lokasiTujuan, focusRequesterTarget = FocusTarget.Kode)
    }

    // ── Riwayat ──

    fun openHistory() = toggleHistory()
    fun toggleHistory() {
        state = state.copy(showHistory = !state.showHistory)
        if (state.showHistory) loadHistory()
    }
    fun onHistorySearchQueryChange(q: String) { state = state.copy(historySearchQuery = q); loadHistory() }
    fun onHistoryDateFilterChange(f: String) { state = state.copy(historyDateFilter = f); loadHistory() }
    fun onTampilkanYangDihapusChange(v: Boolean) { state = state.copy(tampilkanYangDihapus = v); loadHistory() }

    /** Riwayat dalam periode terpilih, disaring kata cari (nomor/lokasi) dan status hapus. */
    internal fun loadHistory() {
        val r = resolveDateRange(mapLabelToDateFilter(state.historyDateFilter))
        val q = state.historySearchQuery.trim()
        val list = dao.selectHeads(r.from, r.to).filter {
            (state.tampilkanYangDihapus || it.isDeleted == 0) &&
                (q.isEmpty() || listOf(it.noTrx, it.lokasiAsal, it.lokasiTujuan).any { t -> t.contains(q, true) })
        }
        state = state.copy(historyList = list)
    }

    fun onHistoryExpand(noTrx: String) {
        state = state.copy(historyDetails = state.historyDetails + (noTrx to dao.selectDetailModels(noTrx)))
    }

    /** Muat transfer ke form; menyimpannya mengganti transfer lama (stok lama dibalik dulu). */
    fun editHistory(item: TransferStockHeadModel) {
        val items = dao.selectDetails(item.noTrx).map { CartItem(it.kodeBarang, it.namaBarang.orEmpty(), it.qty, it.satuan, it.varianId) }
        state = state.copy(
            noTrx = item.noTrx, editId = item.id, lokasiAsal = item.lokasiAsal, lokasiTujuan = item.lokasiTujuan,
            keterangan = item.keterangan.orEmpty(), cartItems = items, showHistory = false, isTransferStockSaved = false,
        )
    }

    fun confirmDeleteHistory(item: TransferStockHeadModel) { state = state.copy(showConfirmDeleteHistory = true, deleteHistoryTarget = item) }
    fun cancelDeleteHistory() { state = state.copy(showConfirmDeleteHistory = false, deleteHistoryTarget = null) }
    fun executeDeleteHistory() {
        state.deleteHistoryTarget?.let { dao.setDeleted(it.noTrx, 1) }
        cancelDeleteHistory()
        loadHistory()
    }
    fun undeleteHistory(item: TransferStockHeadModel) {
        dao.setDeleted(item.noTrx, 0)
        loadHistory()
    }

    /** Cetak bukti transfer ke printer struk sesi. */
    fun reprintHistory(item: TransferStockHeadModel) {
        val printer = sessionManager.printerName
        if (printer.isBlank()) return toast("Printer struk belum diatur")
        val s = StrukBuilder(kolomStruk(sessionManager.printerWidth.toIntOrNull() ?: 58)).perintah(EscPos.INIT)
            .tengah("TRANSFER STOK").info("No", item.noTrx).info("Tanggal", item.tanggal)
            .info("Dari", item.lokasiAsal).info("Ke", item.lokasiTujuan).garis()
        dao.selectDetails(item.noTrx).forEach { s.baris(it.namaBarang ?: it.kodeBarang).kiriKanan("", "${it.qty} ${it.satuan.orEmpty()}".trim()) }
        s.garis().info("Keterangan", item.keterangan).baris().baris()
        getPrinterManager().printReceipt(printer, s.teks())
    }
}
