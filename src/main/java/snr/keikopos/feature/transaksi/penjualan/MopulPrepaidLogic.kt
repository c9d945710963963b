/*
 * Extension functions on PenjualanViewModel that run the prepaid PPOB side of the sales screen.
 * They resolve a typed nominal into a product code from the local pricelist, build the Prabayar
 * service options, and manage the prepaid history panel: load, soft delete, restore, select,
 * status check and reprint. They also turn a history entry into a cart row. Each function replaces
 * `state` through `copy`, and database or repository work runs inside `scope.launch`. PPOB cart
 * rows are found again only by a name that contains the destination number and the code, so the
 * naming in addPrepaidToCart and the matching in tambahKeKeranjangSekali and
 * buangPrepaidDariKeranjang depend on each other.
 */
package snr.keikopos.feature.transaksi.penjualan

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.time.Clock

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.BarangModel
import snr.keikopos.models.MoPulPricelistModel
import snr.keikopos.models.MopulPrepaidModel
import snr.keikopos.models.toModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.ppob.SaringanJualPpob
import snr.keikopos.shared.repository.AppErrorLog
import snr.keikopos.util.DateTimeUtils

/**
 * Each keystroke clears the earlier PPOB message and stores the code uppercased, so "tsel10" is
 * kept as "TSEL10".
 */
fun PenjualanViewModel.onKodePulsaInputChange(value: String) {
    state = state.copy(pesanKodePpob = "", kodePulsaInput = value.uppercase())
}

/**
 * Returns null when there is nothing to tell the operator: a postpaid category, input that is not
 * a nominal, or a successful resolution. Otherwise it returns the message to show. On success the
 * typed nominal in kodePulsaInput is replaced by the resolved product code.
 */
suspend fun PenjualanViewModel.selesaikanKodePpobNominal(): String? {
    if (state.isPostpaidCategory) return null
    val kode = state.kodePulsaInput.trim()
    if (!kelihatanSepertiNominal(kode)) return null          // guard cepat: bukan nominal sama sekali
    // The catalog cached in state is reused. The database is queried only when that cache is
    // empty.
    val katalog = state.katalogPpob.ifEmpty { muatKatalogPpob() }
    if (katalog.isEmpty()) {
        return "Daftar harga PPOB belum dimuat, kode \"$kode\" tidak bisa dicari. " +
            "Tekan Reload di panel PPOB dulu (sekali saja), lalu ulangi."
    }
    // The raw service code is preferred, and the display name is used only when no code is
    // selected.
    val tipe = state.selectedServiceCode.ifBlank { state.selectedService }
    // Every result other than Selesai becomes an operator message through
    // pesanKodePpobBelumBisaDipakai.
    return when (val hasil = selesaikanKodePpob(katalog, kode, state.noHpInput, tipe)) {
        is HasilKodePpob.Selesai -> {
            state = state.copy(kodePulsaInput = hasil.hasil.kode)
            notify(
                "Kode $kode → ${hasil.hasil.kode} · ${hasil.hasil.nama} · " +
                    formatCurrency(hasil.hasil.harga),
                ToastLevel.Info,
            )
            null
        }
        else -> pesanKodePpobBelumBisaDipakai(hasil)
    }
}

/** Muat katalog PPOB dari DB lokal; disimpan ke state bila tidak kosong. */
private suspend fun PenjualanViewModel.muatKatalogPpob(): List<MoPulPricelistModel> = try {
    val daftar = DatabaseHelper.getDatabase().moPulPriceListDao().selectAllList()
        .map { it.toModel() }
    if (daftar.isNotEmpty()) state = state.copy(katalogPpob = daftar)
    daftar
} catch (e: Exception) {
    // Any exception yields an empty list, so the caller shows its "not loaded" message instead of
    // failing.
    println("muatKatalogPpob gagal: ${e.message}")
    emptyList()
}

/** Pilih kategori Prabayar: muat daftar harga, susun opsi tipe, lalu pilih tipe pertama. */
fun PenjualanViewModel.selectPrabayarCategory() {
    scope.launch {
        try {
            val pricelist = DatabaseHelper.getDatabase().moPulPriceListDao().selectAllList()
            val allPricelist = pricelist.map { it.toModel() }
            // Types are de-duplicated ignoring case and surrounding spaces, and the first spelling
            // seen is kept, so "Pulsa" and " pulsa " become one entry. Blank types and types
            // listed in TIPE_TAGIHAN_DI_PRABAYAR are dropped.
            val uniqueTipe = allPricelist
                .map { it.tipe }
                .distinctBy { it.lowercase().trim() }
                .filter { it.isNotBlank() && it.lowercase().trim() !in TIPE_TAGIHAN_DI_PRABAYAR }

            // Options are (raw type, display name) pairs sorted by display name, then by raw type.
            // The first pair becomes the preselected service, or empty strings when the list is
            // empty.
            val prepaidOptions = uniqueTipe.map { tipe -> tipe to getMopulDisplayName(tipe) }
                .sortedWith(compareBy({ it.second }, { it.first }))

            val firstRawTipe = prepaidOptions.firstOrNull()?.first ?: ""
            val firstDisplay = prepaidOptions.firstOrNull()?.second ?: ""

            // opsiCekPpob keeps only the products whose display name apakahProdukCek accepts.
            val katalog = allPricelist.map {
                OpsiCekPpob(
                    kode = it.kode,
                    nama = SaringanJualPpob.namaProduk(it),
                    harga = it.harga,
                    tipe = it.tipe ?: "",
                )
            }.filter { opsi -> apakahProdukCek(opsi.nama) }

            // The full pricelist is cached in katalogPpob, so selesaikanKodePpobNominal can
            // resolve codes without another query.
            state = state.copy(
                katalogPpob = allPricelist,
                opsiCekPpob = katalog,
                kategoriOptions = prepaidOptions,
                selectedCategory = "Prabayar",
                selectedServiceCode = firstRawTipe,
                selectedService = firstDisplay,
                isPostpaidCategory = false,
            )
        } catch (e: Exception) {
            println("Error selectPrabayarCategory: ${e.message}")
            // On failure state is left unchanged, and the error is only printed and reported to
            // AppErrorLog.
            AppErrorLog.lapor("UI", "selectPrabayarCategory", "Error selectPrabayarCategory: ${e.message}", e::class.simpleName)
        }
    }
}

/** Buka/tutup panel riwayat prepaid; saat dibuka, riwayat dimuat ulang. */
fun PenjualanViewModel.togglePrepaidList() {
    val showing = !state.isPrepaidListVisible
    state = state.copy(isPrepaidListVisible = showing)
    // History is reloaded only when the panel opens, not when it closes.
    if (showing) loadPrepaidHistory()
}

/** Muat riwayat prepaid dari repositori lokal lalu refresh panel. */
fun PenjualanViewModel.loadPrepaidHistory() {
    // The loading flag is set before the coroutine starts, so the panel shows it at once.
    state = state.copy(prepaidLoading = true)
    scope.launch {
        try {
            val riwayat = repositorySwitcher.getLocalMopulPrepaidRepository().getRiwayat()
            state = state.copy(prepaidList = riwayat, prepaidLoading = false)
        } catch (e: Exception) {
            // Gagal memuat: daftar lama dibiarkan, hanya indikator loading dimatikan.
            state = state.copy(prepaidLoading = false)
        }
    }
}


/**
 * The local list and mopulRefId change only after the repository delete succeeds. A failure leaves
 * state untouched and shows a Danger toast.
 */
fun PenjualanViewModel.hapusPrepaid(item: MopulPrepaidModel) {
    scope.launch {
        try {
            // Soft-delete: item ditandai terhapus di panel, dan mopulRefId dilepas
            // bila sama dengan refId item yang dihapus.
            repositorySwitcher.getLocalMopulPrepaidRepository().deleteTransaction(item.id)
            state = state.copy(
                prepaidList = state.prepaidList.map { if (it.id == item.id) it.copy(isDeleted = true) else it },
                mopulRefId = if (state.mopulRefId == item.refId) "" else state.mopulRefId,
            )
            // The toast names the destination number, falls back to the refId, and then to an
            // empty string.
            notify("Riwayat ${item.tujuan ?: item.refId ?: ""} dihapus", ToastLevel.Info)
        } catch (e: Exception) {
            println("hapusPrepaid gagal (id=${item.id}): ${e.message}")
            notify("Gagal menghapus riwayat: ${e.message}", ToastLevel.Danger)
        }
    }
}

/**
 * Mirrors hapusPrepaid but only clears isDeleted. A mopulRefId released by the delete is not put
 * back.
 */
fun PenjualanViewModel.pulihkanPrepaid(item: MopulPrepaidModel) {
    scope.launch {
        try {
            repositorySwitcher.getLocalMopulPrepaidRepository().undeleteTransaction(item.id)
            state = state.copy(
                prepaidList = state.prepaidList.map { if (it.id == item.id) it.copy(isDeleted = false) else it },
            )
            notify("Riwayat ${item.tujuan ?: item.refId ?: ""} dipulihkan", ToastLevel.Info)
        } catch (e: Exception) {
            println("pulihkanPrepaid gagal (id=${item.id}): ${e.message}")
            notify("Gagal memulihkan riwayat: ${e.message}", ToastLevel.Danger)
        }
    }
}

/** Isi nomor tujuan + kode dari riwayat prepaid terpilih, lalu tutup panel riwayat. */
fun PenjualanViewModel.onPrepaidSelected(item: MopulPrepaidModel) {
    state = state.copy(
        isPrepaidListVisible = false,
        noHpInput = item.tujuan ?: "",
        kodePulsaInput = item.code ?: "",
    )
}

/**
 * Barang generik "PPOB" (kode "1") untuk baris PPOB di keranjang. Bila master
 * barang belum memilikinya, dibuat otomatis; null bila pembuatan gagal.
 */
suspend fun PenjualanViewModel.pastikanBarangPpob(): v_BarangModel? {
    // An existing generic item is returned as is. Creation happens only when the lookup returns
    // null.
    barangRepository.getVBarangByKode("1")?.let { return it }
    val nowStr = DateTimeUtils.getCurrentDateTimeString()
    return try {
        // The generic item is saved with zero price and hpp and aktif = 0. Per-row prices are set
        // later in addPrepaidToCart.
        barangRepository.saveBarang(
            BarangModel(
                id_barang = UUID.randomUUID().toString(),
                kode = "1",
                nama = "PPOB",
                satuan = "pcs",
                harga = 0.0,
                hpp = 0.0,
                aktif = 0,
                created = nowStr,
                modified = nowStr,
                user_id = sessionManager.getUserId(),
                created_ms = Clock.System.now().toEpochMilliseconds(),
            )
        )
        println("[PPOB] Barang generik '1' dibuat otomatis (master barang tidak memilikinya)")
        // The item is read back through the view lookup so the caller gets a v_BarangModel. This
        // can still be null.
        barangRepository.getVBarangByKode("1")
    } catch (e: Exception) {
        println("[PPOB] Gagal membuat barang generik '1': ${e.message}")
        null
    }
}

fun PenjualanViewModel.addPrepaidToCart(item: MopulPrepaidModel) {
    scope.launch {
        try {
            // The item with the product's own code is tried first, and the generic "1" item is the
            // fallback.
            val barang = barangRepository.getVBarangByKode(item.code ?: "") ?: pastikanBarangPpob()
            if (barang != null) {
                // The pricelist is read fresh from the database here, not from the cached
                // katalogPpob.
                val priceList = DatabaseHelper.getDatabase().moPulPriceListDao().selectAllList().map { it.toModel() }
                val priceItem = priceList.firstOrNull { it.kode == item.code }
                // Price precedence is the pricelist price, then the master item price, then 0.0.
                val finalHarga = priceItem?.harga ?: barang.harga ?: 0.0

                // Rows built from the generic item "1" are named "code - tujuan"; other rows get
                // the item name in front of that. The duplicate check and
                // buangPrepaidDariKeranjang find PPOB rows by matching that name.
                val finalNama = if (barang.kode == "1") "${item.code} - ${item.tujuan}" else "${barang.nama} - ${item.code} - ${item.tujuan}"
                // Hpp precedence is the pricelist hpp, then the master hpp, then the price minus
                // 500. For example, a price of 10500 with no hpp anywhere gives 10000.
                val finalHpp = priceItem?.hpp ?: barang.hpp ?: (finalHarga - 500)

                // The cart copy is marked inactive with zero safety stock. The unmodified master
                // item is passed along with it.
                val cartBarang = barang.copy(
                    nama = finalNama,
                    hpp = finalHpp,
                    harga = finalHarga,
                    aktif = 0,
                    safety_stock = 0
                )

                // The row is added on the Main dispatcher, after the database reads done in the
                // launched coroutine.
                withContext(Dispatchers.Main) {
                    tambahPrepaidKeKeranjang(this@addPrepaidToCart, finalHarga, barang, cartBarang)
                }
            } else {
                notify("Item '${item.code}' atau item generic '1' tidak ditemukan", ToastLevel.Warning)
            }
        } catch (e: Exception) {
            println("Error addPrepaidToCart: ${e.message}")
            AppErrorLog.lapor("UI", "addPrepaidToCart", "Error addPrepaidToCart: ${e.message}", e::class.simpleName)
        }
    }
}

/**
 * Kosongkan kolom input PPOB (nomor + kode) hanya bila MASIH berisi nomor
 * yang diberikan — kolom dengan nomor lain berarti operator sudah mengetik
 * transaksi berikutnya, jangan disentuh.
 */
fun PenjualanViewModel.bersihkanFormPpob(nomor: String?) {
    // A null or blank number does nothing, and both sides are trimmed before comparing.
    val target = nomor?.trim().orEmpty()
    if (target.isNotEmpty() && state.noHpInput.trim() == target) {
        state = state.copy(noHpInput = "", kodePulsaInput = "")
    }
}

/**
 * Tambahkan item prepaid ke keranjang sekali saja:
 * - [MopulPrepaidModel.refId] yang pernah dimasukkan dicatat di
 *   [mopulRefSudahKeCart] — tap ulang tidak menambah baris.
 * - kalau sudah ada baris di keranjang yang namanya berisi nomor + kode ini,
 *   jangan digandakan.
 */
fun PenjualanViewModel.tambahKeKeranjangSekali(item: MopulPrepaidModel) {
    val ref = item.refId.orEmpty()
    val nomor = item.tujuan.orEmpty()
    val kode = item.code.orEmpty()
    // A blank refId is never recorded, so such items rely only on the name-based check below.
    if (ref.isNotBlank() && ref in mopulRefSudahKeCart) {
        notify("$nomor: item sudah pernah masuk keranjang — tidak digandakan", ToastLevel.Info)
        return
    }
    // Both number and code must be non-blank and appear as substrings of the row name, for example
    // "TSEL10 - 08123" contains "08123" and "TSEL10".
    val sudahAda = state.cartItems.any { d ->
        val nama = d.namaBarang.orEmpty()
        nomor.isNotBlank() && kode.isNotBlank() && nama.contains(nomor) && nama.contains(kode)
    }
    // The refId is recorded before the duplicate-row return, so a later tap with the same refId
    // stops at the first check.
    if (ref.isNotBlank()) mopulRefSudahKeCart += ref
    if (sudahAda) {
        notify("$nomor: sudah ada di keranjang — tidak digandakan", ToastLevel.Info)
        return
    }
    addPrepaidToCart(item)
}

/**
 * Buang baris PPOB (nomor+kode) dari keranjang bila transaksinya gagal. Baris
 * dicocokkan lewat nama barang yang berisi nomor tujuan + kode (pola yang sama
 * dipakai [tambahKeKeranjangSekali]).
 */
fun PenjualanViewModel.buangPrepaidDariKeranjang(item: MopulPrepaidModel?) {
    item ?: return
    val nomor = item.tujuan ?: return
    val kode = item.code.orEmpty()
    // Without both number and code a name match would be too loose, so nothing is removed.
    if (nomor.isBlank() || kode.isBlank()) return
    // Only the first matching row is removed. With no match there is no removal and no toast.
    val idx = state.cartItems.indexOfFirst { d ->
        val nama = d.namaBarang.orEmpty()
        nama.contains(nomor) && nama.contains(kode)
    }
    if (idx >= 0) {
        removeCartItem(idx)
        notify("Baris PPOB $nomor dibatalkan dari keranjang (transaksi gagal)", ToastLevel.Warning)
    }
}


fun PenjualanViewModel.cekStatusPrepaid(item: MopulPrepaidModel) {
    val ref = item.refId.orEmpty()
    if (ref.isBlank()) {
        notify("Transaksi ini tidak punya refId — status tidak bisa dicek ke IAK", ToastLevel.Warning)
        return
    }
    // The item is appended when no entry has its refId, so the list holds it when doMopulInquiry
    // runs.
    if (state.prepaidList.none { it.refId == ref }) {
        state = state.copy(prepaidList = state.prepaidList + item)
    }
    doMopulInquiry(ref)
}

fun PenjualanViewModel.closePrepaidList() {
    state = state.copy(isPrepaidListVisible = false)
}

fun PenjualanViewModel.selectPrepaidItem(item: MopulPrepaidModel) {
    // payTipe is mapped to a display name, and a blank mapping keeps the current service.
    val mappedTipe = getMopulDisplayName(item.payTipe)
    state = state.copy(
        isPrepaidListVisible = false,
        noHpInput = item.tujuan ?: "",
        kodePulsaInput = item.code ?: "",
        mopulRefId = item.refId ?: "",
        selectedService = mappedTipe.ifBlank { state.selectedService }
    )
    // The inquiry runs only for a non-blank refId. Otherwise the form is just filled.
    item.refId?.takeIf { it.isNotBlank() }?.let { doMopulInquiry(it) }
}

fun PenjualanViewModel.reprintPrepaid(item: MopulPrepaidModel) {
    // Status is compared to "success" ignoring case. Only codes containing "pln" in any case are
    // reprinted.
    if (item.status.equals("success", true)) {
        if (item.code?.contains("pln", true) == true) {
            receiptService.printPlnPrepaidReceipt(item)
            notify("Mencetak ulang token PLN...", ToastLevel.Info)
        } else {
            notify("Hanya token PLN yang didukung untuk cetak ulang saat ini", ToastLevel.Warning)
        }
    } else {
        notify("Transaksi belum sukses, tidak bisa dicetak", ToastLevel.Warning)
    }
}
