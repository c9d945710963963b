
/*
 * Extension actions on PembelianViewModel that drive the purchase screen: registering product
 * variants and units, saving changed cost and selling prices, building and editing the cart,
 * resolving scanned codes, linking unmatched OCR lines, and computing due dates and cost
 * allocations. Every action replaces the immutable `state` with a `copy`, so the last writer wins
 * and concurrent coroutines can overwrite each other's fields. Database and repository work runs
 * in coroutines on `viewModelScope` or `scope`, except a few reads that block the caller through
 * `runBlocking`. The price paths form a chain: addItem either opens the price dialog or calls
 * addItemToCart, and executeUpdateBarang ends by adding to the cart or resetting the form whether
 * or not its save succeeded.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.siapkanUpsertBerkunci
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.db.dao.versiSetelahTombstone
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.shared.VarianBaruData
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.shared.repository.AppErrorLog
import java.util.UUID
import snr.keikopos.db.dao.cariBarisBerkunci
import snr.keikopos.db.entities.BarangHargaCustomerEntity
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.util.DateTimeUtils
import kotlinx.coroutines.runBlocking
import kotlin.time.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.v_BarangModel
import kotlin.Triple
import java.text.SimpleDateFormat
import java.util.Date
import snr.keikopos.db.dao.siapkanUnitUntukDisimpan
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.toModel
import snr.keikopos.db.entities.BarangEntity

/**
 * Builds a variant for `barang` from the dialog data and stores it. A barcode conflict shows a
 * warning and leaves the dialog open. On success it re-syncs stock, reloads the variant list,
 * selects the new variant and closes the dialog. Other failures are only logged, and state is left
 * as it was.
 */
internal fun PembelianViewModel.addVarianBaru(
    barang: BarangModel,
    data: VarianBaruData
) {
    viewModelScope.launch {
        try {
            val db = DatabaseHelper.database
            val varianDao = db.barangVarianDao()
            // Millisecond timestamp used as the candidate's rowVersion.
            val now = System.currentTimeMillis()

            val varianId = UUID.randomUUID().toString()
            // The attribute name columns are filled only when the matching value is non-blank, so
            // a blank `nilai2` stores null for both attr2 columns; hargaModal falls back to 0.0
            // when the product has no hpp.
            val kandidat = BarangVarianEntity(
                id = varianId,
                kodeBarang = barang.kode,
                barcode = data.barcode,
                tipe = "Varian",
                attr1 = data.nama,
                attr2Name = if (data.nilai2.isNullOrBlank()) null else "Atribut2",
                attr2Value = data.nilai2,
                attr3Name = if (data.nilai3.isNullOrBlank()) null else "Atribut3",
                attr3Value = data.nilai3,
                hargaModal = barang.hpp ?: 0.0,
                rowVersion = now
            )

            // The trimmed barcode is used only as the lookup key and in the warning text; the
            // stored entity keeps `data.barcode` exactly as typed.
            val barcode = kandidat.barcode?.trim()
            // Without a barcode there is no key to check, so the candidate is stored as is;
            // otherwise a null result means the barcode belongs to another variant.
            val varianAkanDisimpan = if (barcode.isNullOrBlank()) {
                kandidat
            } else {
                // When an existing row matches the barcode, the setId lambda makes the candidate
                // take over that row's id, takes its version from versiSetelahTombstone, and marks
                // it not deleted and not synced, so the upsert rewrites that row instead of adding
                // a second one.
                siapkanUpsertBerkunci(
                    db = db,
                    tabel = "BarangVarian",
                    kunci = listOf("barcode" to barcode),
                    item = kandidat,
                    getId = { it.id },
                    setId = { entity, baris ->
                        entity.copy(
                            id = baris.id,
                            rowVersion = versiSetelahTombstone(entity.rowVersion, baris),
                            isDeleted = 0,
                            isSynced = 0
                        )
                    },
                    true
                )
            }

            if (varianAkanDisimpan == null) {
                state = state.copy(toastMessage = "Barcode \"$barcode\" sudah dipakai varian lain", toastLevel = ToastLevel.Warning)
                return@launch
            }

            // syncStockFromVariants runs after the upsert so that it sees the new variant, and the
            // list is re-read after the sync so the dialog shows the stored rows.
            varianDao.upsert(varianAkanDisimpan)
            syncStockFromVariants(barang.kode, db.stockDao())
            val updatedVarian = sumberStok.varianBarang(barang.kode)

            // The label joins name and second value: nama "Merah" with nilai2 "XL" gives "Merah /
            // XL", and a blank nilai2 gives just "Merah". Focus goes to the unit field only when
            // the product has multi-prices, otherwise to quantity.
            state = state.copy(
                selectedVarianId = varianAkanDisimpan.id,
                selectedBarangVarian = "${data.nama}${if (data.nilai2.isNullOrBlank()) "" else " / ${data.nilai2}"}",
                listVarianDb = updatedVarian,
                focusTarget = if (state.listMultiPrice.isNotEmpty()) PembelianState.FocusTarget.Satuan else PembelianState.FocusTarget.Qty,
                dialogVarianVisible = false
            )
            println("[Pembelian] Varian baru ditambahkan: ${data.nama} (${barang.kode})")
        } catch (e: Exception) {
            println("[Pembelian] Error tambah varian: ${e.message}")
            AppErrorLog.lapor(
                "UI",
                "addVarianBaru",
                "[Pembelian] Error tambah varian: ${e.message}",
                e::class.simpleName
            )
        }
    }
}

/**
 * Saves a new cost and main price to the product, its multi-prices and its customer-tier prices,
 * then mirrors the result into state. The `finally` block runs after both success and failure, so
 * the item is always either added to the cart or the form reset, as chosen by `wasEditing`.
 */
fun PembelianViewModel.executeUpdateBarang(
    barang: BarangModel,
    hargaUtama: Double,
    multiPriceList: List<BarangMultiPriceModel>,
    hargaCustomerMap: Map<String, Double>,
    wasEditing: Boolean
) {
    viewModelScope.launch {
        try {
            // Cost per base unit: an input cost of 12000 for a unit with konversi 12 gives 1000.
            val hppBaru = state.inputHPP / state.konversi
            val timestamp = DateTimeUtils.getCurrentDateTimeString()

            val updatedBarang = barang.copy(
                hpp = hppBaru,
                hargaUtama = hargaUtama,
                updatedAt = timestamp
            )

            // Rows without a price are dropped and not saved. Rows whose qty is 1 (or null) take
            // the main price as both harga and backupHargaAsli, so the base-unit row always
            // matches hargaUtama.
            val updatedMultiPrices = multiPriceList
                .filter { it.harga != null }
                .map { mp ->
                    if (isBarisIsiSatu(mp)) mp.copy(harga = hargaUtama, backupHargaAsli = hargaUtama)
                    else mp
                }

            // The product is saved before its multi-prices; if a later save throws, the earlier
            // saves stay in place and control goes to the catch block.
            barangRepository.saveBarang(updatedBarang)
            updatedMultiPrices.forEach { mp ->
                barangRepository.saveMultiPrice(mp)
            }

            // Simpan harga customer tier.
            val db = DatabaseHelper.getDatabase()
            val bhcDao = db.barangHargaCustomerDao()
            val versi = System.currentTimeMillis()
            // Writing `!(harga > 0.0)` also skips NaN, not only zero and negatives; tiers whose
            // name is not found are skipped without an error.
            hargaCustomerMap.forEach { (typeName, harga) ->
                if (!(harga > 0.0)) return@forEach
                // Resolve nama -> id; lewati tier yang tidak ditemukan.
                val ct = db.customerTypeDao().selectByNama(typeName) ?: return@forEach
                // Cari baris lama berdasarkan id tier, lalu berdasarkan nama tier.
                val existing = db.cariBarisBerkunci(
                    "BarangHargaCustomer",
                    listOf("kodeBarang" to barang.kode, "customerTypeId" to ct.id)
                )
                    ?: db.cariBarisBerkunci(
                        "BarangHargaCustomer",
                        listOf("kodeBarang" to barang.kode, "customerTypeId" to ct.nama)
                    )
                bhcDao.upsert(
                    BarangHargaCustomerEntity(
                        id = existing?.id ?: UUID.randomUUID().toString(),
                        kodeBarang = barang.kode,
                        customerTypeId = ct.id,
                        harga = harga,
                        rowVersion = maxOf(versi, (existing?.rowVersion ?: 0L) + 1),
                        isDeleted = 0,
                        isBacked = 0
                    )
                )
            }

            // The past_hpp and past_multi_price snapshots record what was just saved;
            // hargaCustomer keeps only positive entries, the same filter the save loop applies
            // first.
            state = state.copy(
                currentBarang = updatedBarang,
                multiPrices = updatedMultiPrices,
                toastMessage = "Data barang langsung disimpan",
                toastLevel = ToastLevel.Success,
                showProgress = false,
                showSavedDialog = false,
                inputPPN = hargaUtama,
                hargaCustomer = hargaCustomerMap.filterValues { it > 0 },
                past_hpp = updatedBarang.hpp ?: 0.0,
                past_multi_price = updatedMultiPrices,
            )

        } catch (e: Exception) {
            // A failure hides the progress and saved dialogs and shows the error as a danger
            // toast; saves that finished before the error are not undone.
            state = state.copy(
                showProgress = false,
                showSavedDialog = false,
                toastMessage = "Error update harga: ${e.message}",
                toastLevel = ToastLevel.Danger
            )
        } finally {
            // Runs even after a failed save, so a new item still reaches the cart after an error
            // toast.
            if (wasEditing) {
                resetInput()
            } else {
                addItemToCart(this@executeUpdateBarang)
            }
        }
    }
}

fun PembelianViewModel.onQtyChange(value: Double) {
    state = state.copy(qty = value)
}

fun PembelianViewModel.onHPPChange(value: Double) {
    state = state.copy(hpp = value)
}

/**
 * Opens the batch dialog for one cart line, pre-filled with the line's stored batch and expiry
 * (empty text when none). Nothing happens for an out-of-range index or a line without a product
 * code. The batch list is read through runBlocking, so the calling thread waits for it.
 */
fun PembelianViewModel.openBatchDialog(index: Int) {
    val item = state.cartItems.getOrNull(index) ?: return
    val kodeBarang = item.kodeBarang ?: return
    // Batch lookup failures just leave the dialog without suggestions
    val batches = try {
        runBlocking { sumberStok.batchBarang(kodeBarang) }
    } catch (e: Exception) {
        emptyList()
    }
    state = state.copy(
        showBatchDialog = true,
        batchDialogIndex = index,
        batchDialogNoBatch = item.noBatch ?: "",
        batchDialogTglExpired = item.tglExpired ?: "",
        batchDialogBatches = batches
    )
}

fun PembelianViewModel.closeBatchDialog() {
    state = state.copy(showBatchDialog = false)
}

/**
 * Uses the index stored when the dialog opened and checks it again, because the cart may have
 * changed while the dialog was shown; an invalid index leaves state untouched and the dialog open.
 */
fun PembelianViewModel.onBatchDialogSelect(noBatch: String, tglExpired: String) {
    val idx = state.batchDialogIndex
    if (idx !in state.cartItems.indices) return
    val item = state.cartItems[idx]
    state = state.copy(
        cartItems = state.cartItems.toMutableList().apply {
            // Blank input clears the stored value
            this[idx] = item.copy(
                noBatch = noBatch.ifBlank { null },
                tglExpired = tglExpired.ifBlank { null }
            )
        },
        showBatchDialog = false
    )
}

fun PembelianViewModel.onDisc1Change(value: Double) {
    state = state.copy(disc1 = value)
}

fun PembelianViewModel.onDisc2Change(value: Double) {
    state = state.copy(disc2 = value)
}

fun PembelianViewModel.onDiscAkhirChange(value: Double) {
    state = state.copy(beliHead = state.beliHead.copy(discAkhir = value))
}

/**
 * Expands both info sections when either one is collapsed, and skips the state write when both are
 * already open.
 */
fun PembelianViewModel.bukaKartuInfoPembelian() {
    if (!state.isSupplierInfoExpanded || !state.isExtraInfoExpanded) {
        state = state.copy(isSupplierInfoExpanded = true, isExtraInfoExpanded = true)
    }
}

fun PembelianViewModel.onTunaiChange(value: Double) {
    state = state.copy(beliHead = state.beliHead.copy(tunai = value))
}

fun PembelianViewModel.onNonTunaiChange(value: Double) {
    state = state.copy(
        beliHead = state.beliHead.copy(beliNonTunaiAmount = value)
    )
}

/**
 * Stores the term in days and recomputes the due date from the note date. A blank note date falls
 * back to the date part of the current date-time string. A term of 0 or less keeps the day count
 * but clears the due date.
 */
fun PembelianViewModel.onJatuhTempoDaysChange(value: Int) {
    val tanggalNota = state.inputTanggal.ifBlank {
        DateTimeUtils.getCurrentDateTimeString().take(10)
    }
    val hariIni = Clock.System.now()
        .toLocalDateTime(TimeZone.currentSystemDefault())
        .date
    val jTempo = jTempoDariTanggalNota(tanggalNota, value, hariIni)
    state = state.copy(
        beliLamaTempo = value,
        beliTanggalJTempo = if (value > 0) jTempo else ""
    )
}

/**
 * Keeps only the first 10 characters, the yyyy-MM-dd part of a full date-time string.
 */
fun PembelianViewModel.onTanggalChange(value: String) {
    state = state.copy(
        inputTanggal = value.take(10)
    )
}

/**
 * Combines the chosen note date with the current time. A blank choice falls back to `hariIni`,
 * which is used without trimming or cutting. The time is cut to 8 characters (HH:mm:ss), and an
 * empty time returns the date alone.
 */
internal fun tanggalNotaDenganJam(
    pilihan: String,
    hariIni: String,
    jamSekarang: String
): String {
    val tanggal = pilihan.trim().take(10).ifBlank { hariIni }
    val jam = jamSekarang.trim()
    return if (jam.isEmpty()) tanggal else "$tanggal ${jam.take(8)}"
}

/**
 * Menghitung tanggal jatuh tempo berbasis [tanggalNota] + [hariTempo].
 * Jika [tanggalNota] tidak valid, fallback ke [hariIni].
 */
internal fun jTempoDariTanggalNota(
    tanggalNota: String,
    hariTempo: Int,
    hariIni: LocalDate
): String {
    // Any parse failure, such as blank text or a non-ISO format, falls back to `hariIni`. A
    // negative `hariTempo` moves the date backwards, and the result is ISO yyyy-MM-dd text.
    val dasar = runCatching { LocalDate.parse(tanggalNota.trim().take(10)) }
        .getOrElse { hariIni }
    return dasar.plus(hariTempo, DateTimeUnit.DAY).toString()
}

/**
 * Selisih hari dari [tanggalAwal] sampai [tanggalAkhir] (nilai positif = tanggalAkhir lebih belakang).
 */
internal fun selisihHari(tanggalAwal: String, tanggalAkhir: String): Int? {
    // Returns null when either date cannot be parsed; a start ten days before the end gives 10,
    // and swapping the two gives -10.
    val awal = runCatching { LocalDate.parse(tanggalAwal.trim().take(10)) }
        .getOrNull() ?: return null
    val akhir = runCatching { LocalDate.parse(tanggalAkhir.trim().take(10)) }
        .getOrNull() ?: return null
    return awal.daysUntil(akhir)
}

/**
 * Matching is done on the trimmed, lower-cased value, so "  KREDIT " gives "Hutang". Null and
 * blank both give "Tunai", and any other value is returned exactly as passed, untrimmed.
 */
internal fun labelMetodeBayarBeli(metode: String?): String = when (metode?.trim()?.lowercase()) {
    "", "tunai" -> "Tunai"
    "non_tunai", "non-tunai", "non tunai" -> "Non-Tunai"
    "kredit" -> "Hutang"
    "bg" -> "BG"
    else -> metode ?: "Tunai"
}

/**
 * A null qty counts as 1; the comparison is exact, so only a value of exactly 1.0 qualifies.
 */
internal fun isBarisIsiSatu(item: BarangMultiPriceModel): Boolean = (item.qty ?: 1.0) == 1.0

/**
 * Captures the selected product and the editing flag when called, before launching, so later state
 * changes do not affect this save. With no product selected it does nothing. The work itself is
 * handed to executeUpdateBarangBlock.
 */
fun PembelianViewModel.executeUpdateBarang(
    hargaUtama: Double,
    multiPriceList: List<snr.keikopos.models.BarangMultiPriceModel>,
    hargaCustomerMap: Map<String, Double> = emptyMap()
) {
    val barang = state.selectedBarang ?: return
    val wasEditing = state.isEditingPriceUpdate
    scope.launch {
        executeUpdateBarangBlock(barang, hargaUtama, multiPriceList, hargaCustomerMap, wasEditing)
    }
}

/** Jika HPP berubah, siapkan saran harga jual dan tampilkan dialog; jika tidak, langsung masuk keranjang. */
fun PembelianViewModel.addItem() {
    val barang = state.selectedBarang ?: return
    // Cost per base unit from the typed cost and conversion, which is compared with the cost
    // captured when the item was loaded.
    val currentHPPPerUnit = state.inputHPP / state.konversi
    val hppRataRata = barang.hpp ?: 0.0

    // When KonfirmasiUbahHarga.hppBerubah returns true, the item is not added yet: suggested
    // prices are computed and the update dialog is shown instead.
    if (KonfirmasiUbahHarga.hppBerubah(state.initialHPP, currentHPPPerUnit)) {
        val hargaJualSaran = SaranHargaJual.hargaJual(
            hargaLama = barang.harga ?: 0.0,
            hppLama = hppRataRata,
            hppBaru = currentHPPPerUnit
        )
        val db = DatabaseHelper.database
        // Both reads block the calling thread through runBlocking until the database answers.
        val priceEntities = runBlocking { db.customerTypeDao().selectAllActive() }
        val customerPricesInDb = runBlocking { db.barangHargaCustomerDao().selectByBarang(barang.kode) }
            .associate { it.customerTypeId to it.harga }
        // Default customer types get no suggestion. Each stored price is looked up by type id
        // first and then by type name, and falls back to 0.0 when neither is found.
        val hargaCustomerMap = priceEntities.mapNotNull { customerType ->
            if (customerType.isDefault == 1) return@mapNotNull null
            val hargaLama = customerPricesInDb[customerType.id]
                ?: customerPricesInDb[customerType.nama]
                ?: 0.0
            customerType.nama to SaranHargaJual.hargaTurunan(
                hargaLama = hargaLama,
                hppLama = hppRataRata,
                hppBaru = currentHPPPerUnit
            )
        }.toMap()

        // A multi-price row is changed only when the suggestion is positive; its subTotal becomes
        // the new price times the row qty (1 when null), so 5000 for a row of 12 gives 60000.
        val adjustedLists = state.listMultiPrice.map { item ->
            val adjustedMulti = SaranHargaJual.hargaTurunan(
                hargaLama = item.harga ?: 0.0,
                hppLama = hppRataRata,
                hppBaru = currentHPPPerUnit
            )
            if (adjustedMulti > 0.0) item.copy(harga = adjustedMulti, subTotal = adjustedMulti * (item.qty ?: 1.0)) else item
        }

        // The suggestions are held as pending values for the dialog; the cart is not touched here.
        state = state.copy(
            showUpdateBarangDialog = true,
            pendingSaveHargaJual = hargaJualSaran,
            pendingSaveHargaCustomer = hargaCustomerMap,
            pendingSaveListMultiPrice = adjustedLists
        )
        return
    }

    addItemToCart()
}

// ============================================================================
// PURCHASE ACTIONS
// ============================================================================

fun PembelianViewModel.addWithoutUpdate() {
    // The editing flag is read before the modal flags are cleared, so it decides between adding
    // the item and only resetting the form; isEditingPriceUpdate itself is left unchanged here.
    val wasEditing = state.isEditingPriceUpdate
    state = state.copy(showPriceUpdateModal = false, hasPendingPriceUpdate = false)

    if (!wasEditing) {
        addItemToCart()
    } else {
        resetInput()
    }
}

fun PembelianViewModel.konfirmasiUbahHargaYa() {
    // Turns the yes answer into the price update modal and closes the confirmation.
    state = state.copy(showPriceUpdateModal = true, showKonfirmasiUbahHarga = false)
}

fun PembelianViewModel.konfirmasiUbahHargaTidak() {
    // The no answer closes the confirmation and then goes through closePriceUpdateModal, which
    // adds the item or resets the form.
    state = state.copy(showKonfirmasiUbahHarga = false)
    closePriceUpdateModal()
}

// ============================================================================
// CART (keranjang)
// ============================================================================

fun PembelianViewModel.addItemToCart() {
    // Adds the current form to the cart, or rewrites the line being edited. Both paths first strip
    // PPN from the typed cost and compute the line columns with kolomBeliDariPersen. Both end by
    // resetting the form and moving focus back to the barcode field.
    val barang = state.selectedBarang ?: return
    val editIdx = state.editItemIndex

    // Edit mode applies only when editItemIndex points at an existing line; a stale or negative
    // index falls through to add mode.
    if (editIdx >= 0 && editIdx < state.cartItems.size) {
        // ── Mode edit: update baris existing ──────────────────────────────────
        val existingItem = state.cartItems[editIdx]
        val hppExclPpn = hitungHppByTipePpn(state.inputHPP, state.inputTipePpn, state.ppnRate)
        val kolom = kolomBeliDariPersen(
            hppInputExclPpn = hppExclPpn,
            qty = state.inputQty, konversi = state.konversi,
            disc1Persen = state.inputDisc1Persen, disc2Persen = state.inputDisc2Persen
        )
        val updatedItem = barisSetelahUbahItem(
            item = existingItem, barang = barang, kolom = kolom,
            varianLabel = state.selectedVarianLabel, varianId = state.selectedVarianId,
            satuanInput = state.satuan2, konversi = state.konversi,
            kodeLokasi = state.selectedLokasi, noTrx = state.beliHead.noTrx
        )
        val newCart = state.cartItems.toMutableList()
        newCart[editIdx] = updatedItem

        // Jika kode barang berubah, hapus data satuan tersimpan untuk baris ini
        val newConversionCache = if (existingItem.kodeBarang != barang.kode)
            state.cartUnits - editIdx
        else state.cartUnits

        state = state.copy(cartItems = newCart, cartUnits = newConversionCache, editItemIndex = -1)
        resetInput()
        updateFocusTarget(PembelianState.FocusTarget.Barcode)
        return
    }

    // ── Mode tambah: gabung dengan baris yang kode, satuan dan varian sama ────
    val matchIndex = state.cartItems.indexOfFirst { item ->
        item.kodeBarang == barang.kode &&
        item.satuan2 == state.satuan2 &&
        item.varianId == state.selectedVarianId
    }

    if (matchIndex >= 0) {
        val item = state.cartItems[matchIndex]
        val hppExclPpn = hitungHppByTipePpn(state.inputHPP, state.inputTipePpn, state.ppnRate)
        val kolom = kolomBeliDariPersen(
            hppInputExclPpn = hppExclPpn,
            qty = state.inputQty, konversi = state.konversi,
            disc1Persen = state.inputDisc1Persen, disc2Persen = state.inputDisc2Persen
        )
        // The merged line keeps its own stored hpp and sums qty and subDiscount. Existing qty 2
        // with subDiscount 1000, plus qty 3 with subDiscount 500, gives qty 5, subDiscount 1500
        // and discount 300 per unit; subTotal is the old hpp times 5.
        val newQty         = (item.qty ?: 0.0) + kolom.qty
        val newSubDiscount = (item.subDiscount ?: 0.0) + kolom.subDiscount
        val newSubTotal    = (item.hpp ?: 0.0) * newQty
        val newDiscount    = if (newQty > 0) newSubDiscount / newQty else 0.0

        val updatedItem = item.copy(
            qty         = newQty,
            subDiscount = newSubDiscount,
            subTotal    = newSubTotal,
            discount    = newDiscount
        )
        // The line is replaced by id rather than by index.
        val newCart = state.cartItems.map { if (it.id == item.id) updatedItem else it }
        state = state.copy(cartItems = newCart)
    } else {
        val nourut = idxKeranjangBerikut(state.cartItems)
        val hppExclPpn = hitungHppByTipePpn(state.inputHPP, state.inputTipePpn, state.ppnRate)
        val kolom = kolomBeliDariPersen(
            hppInputExclPpn = hppExclPpn,
            qty = state.inputQty, konversi = state.konversi,
            disc1Persen = state.inputDisc1Persen, disc2Persen = state.inputDisc2Persen
        )
        // The line id joins the session id, the transaction number and the sequence number, and an
        // empty string stands in for either value when it is null. The variant label is added to
        // the name in parentheses when present.
        val newItem = BeliDetailModel(
            id          = "${sessionManager.getId() ?: ""}${state.beliHead.noTrx ?: ""}-$nourut",
            noTrx       = state.beliHead.noTrx,
            nomor       = nourut,
            tgl         = DateTimeUtils.getCurrentDateTimeString(),
            kodeBarang  = barang.kode,
            namaBarang  = if (state.selectedVarianLabel.isNotBlank()) "${barang.nama} (${state.selectedVarianLabel})" else barang.nama,
            hpp         = kolom.hpp, discount = kolom.discount, qty = kolom.qty,
            satuan      = barang.satuan,
            satuan2     = state.satuan2, konversi = state.konversi,
            subDiscount = kolom.subDiscount, subTotal = kolom.subTotal,
            kodeLokasi  = state.selectedLokasi,
            varianId    = state.selectedVarianId,
            bkp         = barang.bkp
        )
        state = state.copy(cartItems = state.cartItems + newItem)
    }
    resetInput()
    updateFocusTarget(PembelianState.FocusTarget.Barcode)
}

/**
 * Wraps each pair in a Triple with a null third value so both bulk entry points share
 * addMultipleBarangsCore. The cost lambda takes the master cost from apiData, else effectiveHpp.
 * It then caps any override at that cost, or else caps the header's pricebuy when positive. With
 * master 10000, pricebuy 9000 gives 9000 and pricebuy 12000 gives 10000.
 */
fun PembelianViewModel.addMultipleBarangs(items: Map<String, Pair<v_BarangModel, Double>>) {
    addMultipleBarangsCore(items.mapValues { (_, pair) -> Triple(pair.first, pair.second, null) }) { barang, override ->
        val masterHpp = barang.apiData?.hpp ?: barang.effectiveHpp
        if (override != null) {
            minOf(override, masterHpp)
        } else if (state.beliHead.pricebuy > 0) {
            minOf(state.beliHead.pricebuy, masterHpp)
        } else masterHpp
    }
}

/**
 * Same cost rule as addMultipleBarangs without the header pricebuy step: an override is capped at
 * the master cost, otherwise the master cost is used.
 */
fun PembelianViewModel.addMultipleBarangsWithHarga(items: Map<String, Triple<v_BarangModel, Double, Double>>) {
    addMultipleBarangsCore(items) { model, override ->
        val masterHpp = model.apiData?.hpp ?: model.effectiveHpp
        if (override != null) {
            minOf(override, masterHpp)
        } else masterHpp
    }
}

/**
 * Registers one physical unit, identified by barcode, under a cart line. Input is ignored unless
 * the index is valid, the barcode is non-blank and the quantity parses to a positive number. After
 * adding, the line quantity becomes the sum of its units' stock.
 */
fun PembelianViewModel.addUnitToCart(cartIndex: Int) {
    if (cartIndex !in state.cartItems.indices) return
    val barcode = state.unitInputBarcode
    if (barcode.isBlank()) return
    val stok = state.unitInputQty.toDoubleOrNull() ?: return
    if (stok <= 0.0) return

    val item       = state.cartItems[cartIndex]
    val now        = Clock.System.now().toEpochMilliseconds()
    // The id joins the product code, the barcode and the current epoch millis, so repeated entries
    // of one barcode get different ids.
    val unitId     = "BU-${item.kodeBarang}-${barcode}-$now"
    val hppRaw      = item.hpp ?: 0.0

    // The unit name defaults to the barcode, the location to "TK" and the status to "TERSEDIA". A
    // blank delivery number is stored as null, and a selling price that does not parse is stored
    // as null.
    val unit = BarangUnitEntity(
        id          = unitId,
        kodeBarang  = item.kodeBarang ?: "",
        barcode     = barcode,
        namaUnit    = state.unitInputNama.ifBlank { barcode },
        stok        = stok,
        hpp         = hppRaw,
        hargaJual   = state.unitInputHargaJual.toDoubleOrNull(),
        lokasi      = item.lokasi ?: "TK",
        statusGrade = "TERSEDIA",
        noDo        = state.inputNoDo.takeIf { it.isNotBlank() },
        supplierId    = state.beliHead.supplier,
        namaSupplier  = state.beliHead.namaSupplier,
        createdAt   = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()),
        updatedAt   = now
    )

    val existingUnits = state.cartUnits[cartIndex] ?: emptyList()
    // Duplicates within this cart line are caught here, before any database check.
    if (existingUnits.any { it.barcode == barcode }) {
        state = state.copy(toastMessage = "Barcode $barcode sudah ada", toastLevel = ToastLevel.Warning)
        return
    }
    // Siapkan unit lewat DAO sebelum masuk keranjang; null berarti barcode sudah dipakai unit lain.
    val unitFinal = try {
        // Blocks the calling thread for the database check; if the check itself throws, the unit
        // is kept as built.
        runBlocking {
            siapkanUnitUntukDisimpan(DatabaseHelper.database.barangUnitDao(), unit)
        }
    } catch (e: Exception) {
        unit  // gagal menyiapkan: pakai unit apa adanya
    }
    if (unitFinal == null) {
        state = state.copy(toastMessage = "Barcode $barcode sudah dipakai unit lain", toastLevel = ToastLevel.Warning)
        return
    }
    // Totals are recomputed from all units: stocks 2.5 and 1.5 give kuantitas 4, and with hpp 1000
    // a lineTotal of 4000.
    val newUnits = existingUnits + unitFinal
    val totalStok = newUnits.sumOf { it.stok }

    val newItems = state.cartItems.toMutableList()
    newItems[cartIndex] = item.copy(
        kuantitas = totalStok,
        lineTotal = (item.hpp ?: 0.0) * totalStok
    )

    // Clears the unit inputs and increments unitFocusBarcodeTrigger, so each add produces a new
    // trigger value that observers can use to refocus the barcode field.
    state = state.copy(
        cartItems = newItems,
        cartUnits = state.cartUnits + (cartIndex to newUnits),
        unitInputBarcode = "",
        unitInputQty = "",
        unitInputNama = "",
        unitInputHargaJual = "",
        unitFocusBarcodeTrigger = state.unitFocusBarcodeTrigger + 1
    )
}

/**
 * Removes one unit from a line and recomputes the line quantity and total from the units that
 * remain. An unknown line or unit index does nothing. When the last unit goes, the map entry is
 * removed instead of keeping an empty list.
 */
fun PembelianViewModel.removeUnitFromCart(cartIndex: Int, unitIndex: Int) {
    val units = state.cartUnits[cartIndex] ?: return
    if (unitIndex !in units.indices) return
    val newUnits = units.toMutableList().apply { removeAt(unitIndex) }
    val item = state.cartItems[cartIndex]
    val totalStok = newUnits.sumOf { it.stok }
    val newItems = state.cartItems.toMutableList()
    newItems[cartIndex] = item.copy(
        kuantitas = totalStok,
        lineTotal = (item.hpp ?: 0.0) * totalStok
    )
    state = state.copy(
        cartItems = newItems,
        cartUnits = if (newUnits.isEmpty()) state.cartUnits - cartIndex
                    else state.cartUnits + (cartIndex to newUnits)
    )
}

/**
 * Loads the product's variants in the background and only then shows the dialog; on failure the
 * dialog stays closed and the error is logged.
 */
fun PembelianViewModel.showVarianForEdit() {
    val barang = state.selectedBarang ?: return
    scope.launch {
        try {
            val varian = sumberStok.varianBarang(barang.kode)
            state = state.copy(showVarianDialog = true, loadedVarianList = varian)
        } catch (e: Exception) {
            println("[Pembelian] Error load varian: ${e.message}")
            AppErrorLog.lapor("UI", "showVarianForEdit", "[Pembelian] Error load varian: ${e.message}", e::class.simpleName)
        }
    }
}

/**
 * Reads the selected product when called and does nothing without one; the storing is done by
 * addVarianBaruSuspend inside `scope`.
 */
fun PembelianViewModel.addVarianBaru(data: VarianBaruData) {
    val barang = state.selectedBarang ?: return
    scope.launch {
        addVarianBaruSuspend(barang, data, this@addVarianBaru)
    }
}

// Cart-item actions: closing or cancelling the price update, removing an item from the cart,
// opening an item for editing, and selecting an item through the keypad.

fun PembelianViewModel.closePriceUpdateModal() {
        val wasEditing = state.isEditingPriceUpdate
        state = state.copy(showPriceUpdateModal = false, isEditingPriceUpdate = false)
        if (!wasEditing) addItemToCart() else resetInput()
    }

/**
 * Cancelling never adds to the cart; it closes the modal, clears the editing flag and resets the
 * form.
 */
fun PembelianViewModel.batalPriceUpdate() { state = state.copy(showPriceUpdateModal = false, isEditingPriceUpdate = false); resetInput() }

/**
 * Deletes the line at `index`. cartUnits is keyed by cart position, so keys above the removed one
 * shift down by one: keys {0,1,2} minus index 1 become {0,1}, with the old 2 now at 1. The
 * expanded line collapses if it was removed and shifts down if it came after. removeCartItem
 * checks the index before calling this.
 */
fun PembelianViewModel.removeItem(index: Int) { val newList = state.cartItems.toMutableList(); newList.removeAt(index); val newUnits = state.cartUnits.toMutableMap(); newUnits.remove(index); val shiftedUnits = mutableMapOf<Int, List<BarangUnitEntity>>(); newUnits.forEach { (k, v) -> if (k > index) shiftedUnits[k - 1] = v else if (k < index) shiftedUnits[k] = v }; val newExpanded = when { state.expandedCartIndex == index -> -1; state.expandedCartIndex > index -> state.expandedCartIndex - 1; else -> state.expandedCartIndex }; state = state.copy( cartItems = newList, cartUnits = shiftedUnits, expandedCartIndex = newExpanded ) }

/**
 * Loads a cart line into the price update modal. It fetches the master price (up to 3 seconds) and
 * the location prices for qty 1. A timeout, failure or exception gives 0.0 or an empty list, and
 * the modal opens anyway. The unit list arrives later in a child coroutine, and its failures are
 * ignored.
 */
fun PembelianViewModel.openEditItem(index: Int) {
        if (index !in state.cartItems.indices) return
        val item = state.cartItems[index]
        scope.launch {
            val srcKodeBarang = item.kode.orEmpty()
            val masterPrice = try {
                kotlinx.coroutines.withTimeoutOrNull(3000) {
                    repository.getMasterPrice(srcKodeBarang).getOrDefault(0.0)
                } ?: 0.0
            } catch (_: Exception) { 0.0 }
            val lokasiList = try { repository.getHargaLokasiByQty(srcKodeBarang, 1.0).getOrElse { emptyList() } } catch (_: Exception) { emptyList() }
            // The master price replaces the line cost only when the cart is empty and the price is
            // positive; otherwise the stored per-base cost is scaled back to the line unit, so hpp
            // 1000 with konversi 12 gives 12000.
            val isFirstItem = state.cartItems.isEmpty()
            state = state.copy(
                itemKodeBarang = srcKodeBarang,
                itemNamaBarang = item.namaBarang ?: "",
                itemKonversi = (item.konversi ?: 1.0).let { if (it > 0) it else 1.0 },
                itemQty = (item.qty ?: 0.0).let { q -> val k = (item.konversi ?: 1.0).let { c -> if (c > 0) c else 1.0 }; q / k },
                editIndex = index,
                isEditing = true,
                isEditMode = true,
                selectedSatuan = item.satuan2.orEmpty(),
                editedHpp = if (!isFirstItem || masterPrice <= 0.0) (item.hpp ?: 0.0).let { h -> (item.konversi ?: 1.0).let { c -> if (c > 0) h * c else h } } else masterPrice,
                editedDiscPerItem = (item.hpp ?: 0.0).let { nh -> ((item.hpp ?: 0.0) - nh).coerceAtLeast(0.0).let { d -> (item.konversi ?: 1.0).let { c -> if (c > 0 && d > 0) d * c else d } } },
                editedDiscPersen = run {
                    val h = (item.hpp ?: 0.0).let { raw -> (item.konversi ?: 1.0).let { c -> if (c > 0) raw * c else raw } }
                    val dr = ((item.hpp ?: 0.0) - (item.hpp ?: 0.0)).coerceAtLeast(0.0)
                    val d = if (dr > 0) dr * ((item.konversi ?: 1.0).let { c -> if (c > 0) c else 1.0 }) else 0.0
                    if (h > 0) (d / h) * 100.0 else 0.0
                },
                editedSubDiscPerItem = (item.subDiscount ?: 0.0).let { sd -> (item.konversi ?: 1.0).let { c -> if (c > 0 && sd > 0) sd * c else sd } },
                harPcsModal = masterPrice,
                hargaLokasiList = lokasiList,
                showPriceUpdateModal = true
            )

            if (srcKodeBarang.isNotBlank()) {
                launch {
                    try {
                        repository.getSatuanBarang(srcKodeBarang).fold(
                            onSuccess = { list -> state = state.copy(satuanList = list) },
                            onFailure = {}
                        )
                    } catch (_: Exception) {}
                }
            }
        }
    }

/**
 * Fills the keypad form from a cart line by scaling stored per-base values to the line unit: qty
 * is divided by konversi and hpp multiplied by it, with 1 used when konversi is missing or not
 * positive. The discount percent comes from the per-unit discount when positive. Otherwise it uses
 * subDiscount divided by the unit qty, with a qty of 0 or less treated as 1. The sub-discount
 * field is reset to "0".
 */
fun PembelianViewModel.pilihItemKeypad(index: Int) { if (index !in state.cartItems.indices) return; val item = state.cartItems[index]; val konv = item.konversi?.takeIf{it>0} ?: 1.0; val qtyS = pilihItemKeypadAngka((item.qty ?: 0.0)/konv); val hppS = pilihItemKeypadAngka((item.hpp ?: 0.0)*konv); val discPersenTotal = (item.discount ?: 0.0).takeIf { it > 0 }?.let { persenDiskonDariNominal((item.hpp ?: 0.0) * konv, it * konv) } ?: (item.subDiscount ?: 0.0).let { persenDiskonDariNominal((item.hpp ?: 0.0) * konv, it / (((item.qty ?: 0.0) / konv).takeIf { q -> q > 0 } ?: 1.0)) }; val discS = pilihItemKeypadAngka(discPersenTotal); state = state.copy(editIndex=index, formQty=qtyS, formHpp=hppS, formDiscPersen=discS, formSubDisc="0", formSatuan2=item.satuan2.orEmpty(), formLokasi=item.lokasi?.takeIf{it.isNotBlank()}?:state.selectedLokasi) }

/**
 * Opens the edit dialog for the cart item at [index] and loads that item's
 * unit prices in the background.
 */
fun PembelianViewModel.openEditItemModal(index: Int) {
    if (index !in state.cartItems.indices) return

    // The form is filled and the modal shown at once; the unit prices arrive later from the
    // coroutine below.
    pilihItemKeypad(index)
    state = state.copy(showEditItemModal = true)

    val item = state.cartItems.getOrNull(index) ?: return
    val code = item.kodeBarang ?: return
    
    // Load the master barang to get its multi-prices
    scope.launch {
        val barang = try {
            // A lookup failure is only printed, and a missing product also ends the coroutine, so
            // the modal stays open with the previous multiPrices.
            barangRepository.getBarangByKode(code)
        } catch (err: Exception) {
            println("[Pembelian] Gagal memuat barang ${code} untuk ubah item: ${err.message}")
            null
        } ?: return@launch
        
        val basePrices = barang.multiPrices.orEmpty().toMutableList()
        
        // Pastikan satuan dasar selalu tersedia meskipun belum disimpan sebagai multi-price
        val baseUnit = barang.satuan.orEmpty()
        // The base unit is added only when no row already uses it, at index 0 with isiSatuan 1, so
        // the list always starts with the base unit when one is added.
        if (baseUnit.isNotBlank() && basePrices.none { it.satuan == baseUnit }) {
            basePrices.add(
                0, // Posisikan di urutan pertama
                BarangMultiPriceModel(
                    id = "BASE-${code}",
                    satuan = baseUnit,
                    kodeBarang = code,
                    isiSatuan = 1.0,
                    harga = barang.harga,
                    hargaGrosir = barang.harga, // Default grosir sama dengan ecer
                    barcode = ""
                )
            )
        }

        state = state.copy(multiPrices = basePrices)
    }
}

// ============================================================================
// FITUR UBAH HARGA JUAL DI CART (PEMBELIAN HPP)
// ============================================================================

/**
 * Simpan harga jual baru dari modal edit harga di cart ke master barang.
 * Input harga per satuan item dikonversi ke harga per satuan dasar.
 */
fun PembelianViewModel.onCartUpdateHargaSave() {
    // Needs both the stored product and a valid cart line; otherwise nothing happens and the
    // dialog stays as it is.
    val barang = state.cartUpdateHargaBarang ?: return
    val item = state.cartItems.getOrNull(state.cartUpdateHargaIndex) ?: return
    val newHargaJualPerSatuan = toDoubleLocale(state.cartUpdateHargaJualInput)
    val konversi = item.konversi?.toDouble() ?: 1.0
    // Per-unit input is turned into a price per base unit: 60000 for a box of 12 is saved as 5000.
    val newHargaJualPerDasar = newHargaJualPerSatuan / konversi

    scope.launch {
        try {
            val db = DatabaseHelper.getDatabase()
            val barangDao = db.barangDao()
            // A product missing from the database ends the coroutine silently, leaving the dialog
            // open and showing no toast.
            val existing = barangDao.selectById(barang.kode) ?: return@launch
            val now = DateTimeUtils.getCurrentDateTimeString()
            // Only the main selling price and updated_at change; multi-prices and customer-tier
            // prices are not written here.
            barangDao.upsert(
                existing.copy(
                    h_jual = newHargaJualPerDasar,
                    updated_at = now
                )
            )
            state = state.copy(
                showCartUpdateHargaDialog = false,
                cartUpdateHargaBarang = null,
                toastMessage = "Harga jual '${barang.nama}' berhasil diupdate",
                toastLevel = ToastLevel.Info
            )
        } catch (e: Exception) {
            println("[CartUpdateHarga] Error save: ${e.message}")
            // Modal tetap terbuka, hanya tampilkan pesan gagal
            state = state.copy(
                toastMessage = "Gagal update harga: ${e.message}",
                toastLevel = ToastLevel.Danger
            )
        }
    }
}

/**
 * Batal modal edit harga jual di cart.
 */
fun PembelianViewModel.onCartUpdateHargaCancel() {
    // Closes the dialog and forgets the product without saving anything.
    state = state.copy(
        showCartUpdateHargaDialog = false,
        cartUpdateHargaBarang = null
    )
}

/**
 * Format angka untuk display numpad.
 */
private fun Double.angka(): String {
    // Whole numbers print without a decimal part: 12.0 gives "12" and 12.5 gives "12.5".
    return if (this % 1.0 == 0.0) {
        toLong().toString()
    } else {
        toString()
    }
}

/**
 * HPP barang untuk addMultipleBarangs: pakai harga override jika > 0, selain itu HPP master barang.
 */
private fun PembelianViewModel.hppAddMultipleBarangs(barang: v_BarangModel, override: Double?): Double {
    // A zero or negative override falls back to the master cost. Both cost helpers pass their
    // result through hitungHppByTipePpn, so with INCLUDED and rate 11 an override of 11100 becomes
    // 10000.
    val hpp = if (override != null && override > 0.0) override else barang.hpp ?: 0.0
    return hitungHppByTipePpn(hpp, state.inputTipePpn, state.ppnRate)
}

/**
 * HPP barang untuk addMultipleBarangsWithHarga: harga override (minimal 0), tanpa melihat HPP master.
 */
private fun PembelianViewModel.hppAddMultipleBarangsWithHarga(model: v_BarangModel, override: Double?): Double {
    // A null or negative override becomes 0 before the PPN step.
    return hitungHppByTipePpn((override ?: 0.0).coerceAtLeast(0.0), state.inputTipePpn, state.ppnRate)
}

/**
 * KRITIS: Alokasi biaya perolehan per-item berdasarkan proporsi nilai tiap line.
 *
 * Rumus:
 *   biaya_alokasi_N = biaya_perolehan_total × (nilai_line_N / SUM(nilai_line))
 *
 * @param items Pair<index, nilaiLine> untuk tiap line item
 * @param totalBiayaPerolehan Total biaya perolehan dari seluruh pembelian
 * @return Map<index, biaya_alokasi> per-item, kosong jika total biaya atau total nilai <= 0
 */
fun hitungAlokasiBiayaPerolehan(
    items: List<Pair<Int, Double>>,
    totalBiayaPerolehan: Double,
): Map<Int, Double> {
    // Shares are proportional to each line's value: a total cost of 1000 over lines valued 300 and
    // 700 gives 300 and 700. Lines valued 0 get 0. If an index appears twice, `associate` keeps
    // the last entry.
    if (totalBiayaPerolehan <= 0 || items.isEmpty()) return emptyMap()
    val totalNilai = items.sumOf { it.second }
    if (totalNilai <= 0) return emptyMap()
    return items.associate { (idx, nilai) ->
        idx to (totalBiayaPerolehan * nilai / totalNilai)
    }
}

/**
 * Hitung HPP baru berdasarkan alokasi biaya perolehan per-unit.
 *
 * @param hargaBeli     Harga beli per unit
 * @param biayaPerolehan Biaya perolehan yang dialokasikan untuk item ini (total, bukan per-unit)
 * @param qty           Qty item yang dibeli / masuk
 * @return HPP baru (harga_beli + biaya_perolehan/qty), atau harga_beli jika qty <= 0
 */
fun hitungHppDenganBiayaPerolehan(
    hargaBeli: Double,
    biayaPerolehan: Double,
    qty: Double,
): Double {
    // Adds the line's allocated cost spread over its quantity: a buy price of 10000 with 5000
    // allocated over 10 units gives 10500.
    if (qty <= 0) return hargaBeli
    return hargaBeli + (biayaPerolehan / qty)
}

/**
 * KRITIS: Hitung HPP berdasarkan tipe PPN.
 */
fun hitungHppByTipePpn(
    hargaInput: Double,
    tipePpn: String,
    ppnRate: Double,
): Double {
    // Only the exact, case-sensitive value "INCLUDED" removes tax: 11100 at rate 11 gives 11100 /
    // 1.11 = 10000. Any other type, or a rate of 0 or less, returns the input unchanged.
    return if (tipePpn == "INCLUDED") {
        if (ppnRate > 0) hargaInput / (1.0 + ppnRate / 100.0) else hargaInput
    } else {
        hargaInput
    }
}

// ── Action Functions ────────────────────────────────────────────────────────────

fun PembelianViewModel.checkBarang(kode: String?, selesai: (() -> Unit)?) {
    // Resolves a scanned or typed code into a product and fills the entry form. A null `kode`
    // falls back to the form's code field. A blank code calls `selesai` at once without starting a
    // coroutine. Otherwise `selesai` runs in the `finally` block, so it is called on every path,
    // including early returns and errors.
    val code = kode ?: state.inputKodeBrg
    if (code.isBlank()) {
        selesai?.invoke()
        return
    }
    scope.launch {
        try {
            val wasEditing = state.editItemIndex >= 0
            val originalQty = state.inputQty
            // Urutan resolusi kode: barcode varian → no batch → kode barang
            val varianByBarcode = try {
                // Each lookup failure counts as no match; the batch lookup runs only when no
                // variant matched the barcode.
                sumberStok.varianBarcode(code)
            } catch (e: Exception) {
                null
            }
            val batchByNoBatch = if (varianByBarcode == null) {
                try {
                    sumberStok.batchNoBatch(code)
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            }
            // The variant's or batch's product code wins, trimmed; otherwise the code is used as
            // typed.
            val resolvedKode = varianByBarcode?.kodeBarang?.trim()
                ?: batchByNoBatch?.kodeBarang?.trim()
                ?: code

            // ── Step 1: barcode belum dikenal, kode produksi terisi dan barang sudah dipilih → buat roll baru ──
            if (varianByBarcode == null &&
                state.inputKodeProduksi.isNotBlank() &&
                state.selectedBarang != null
            ) {
                val db = DatabaseHelper.getDatabase()
                // Cek lagi di barang_varian apakah barcode ini sudah terdaftar
                val existingVarian = try {
                    db.barangVarianDao().selectByBarcode(code)
                } catch (e: Exception) {
                    null
                }
                if (existingVarian == null) {
                    // Belum ada → simpan varian baru
                    val parentKode = state.selectedBarang!!.kode
                    // The positional arguments store the typed code as the barcode and pass the
                    // form's quantity and cost; the id joins the parent code and the typed code.
                    val idVarian = "BV-${parentKode}-${code}"
                    val rollBaru = BarangVarianEntity(
                        idVarian, parentKode, code, null, null, null, null, null, null,
                        state.inputQty, state.inputHPP,
                    )
                    try {
                        db.barangVarianDao().upsert(rollBaru)
                    } catch (e: Exception) {
                        // Gagal simpan diabaikan; hasilnya dicek lewat pencarian ulang di bawah
                    }
                    // This message is set whether or not the upsert succeeded; only the re-read
                    // below decides whether the form is filled.
                    state = state.copy(
                        message = "Unit baru dibuat: $code (${state.inputQty} unit)",
                        toastLevel = ToastLevel.Info,
                    )
                    // Auto-fill roll baru tersebut
                    val newVarian = try {
                        db.barangVarianDao().selectByBarcode(code)
                    } catch (e: Exception) {
                        null
                    }
                    if (newVarian != null) {
                        // If the re-read finds nothing or the product cannot be loaded, control
                        // falls through to Step 2 with the typed code.
                        val b = barangRepository.getVBarangByKodePreferLokasi(parentKode, state.selectedLokasi)
                        if (b != null) {
                            // KRITIS: Cegah pembelian barang jadi (BARANG_JADI)
                            if (b.tipeProduk == "BARANG_JADI") {
                                state = state.copy(
                                    message = "Barang jadi (${resolvedKode}) tidak bisa dibeli di Pembelian",
                                    toastLevel = ToastLevel.Danger,
                                )
                                return@launch
                            }
                            val barang = b.toModel()
                            val effectiveHpp = b.lastHpp ?: b.hpp ?: 0.0
                            val hppDasar = b.hpp ?: 0.0
                            val qtyAutofill = if (wasEditing) originalQty else state.inputQty
                            state = state.copy(
                                inputKodeBrg = b.kode,
                                inputQty = qtyAutofill,
                                inputHPP = effectiveHpp,
                                inputDiskon = 0.0,
                                inputDiskonPersen = 0.0,
                                selectedBarang = barang,
                                inputRasioKonversi = 1.0,
                                inputSatuan = b.satuan,
                                focusTarget = PembelianState.FocusTarget.Qty,
                                hppDasar = hppDasar,
                                inputKodeVarian = newVarian.id,
                            )
                            return@launch
                        }
                    }
                }
            }

            // ── Step 2: cari barang berdasarkan kode hasil resolusi ──
            val b = barangRepository.getVBarangByKodePreferLokasi(resolvedKode, state.selectedLokasi)
            // An unknown product opens the add-product prompt with the code as typed, not the
            // resolved one.
            if (b == null) {
                state = state.copy(
                    message = "Barang tidak ditemukan",
                    toastLevel = ToastLevel.Warning,
                    showTambahBarangBaru = true,
                    kodeBarangBaru = code,
                )
                return@launch
            }
            // KRITIS: Cegah pembelian barang jadi (BARANG_JADI)
            if (b.tipeProduk == "BARANG_JADI") {
                state = state.copy(
                    message = "Barang jadi (${resolvedKode}) tidak bisa dibeli di Pembelian",
                    toastLevel = ToastLevel.Danger,
                )
                return@launch
            }
            // KRITIS: fetch multi-price dan filter out deleted items
            val filteredMulti = try {
                val raw = barangRepository
                    .getMultiPriceByBarang(b.kode)
                    .filter { it.isDeleted == 0 }
                    .toMutableList()
                val baseSatuan = b.satuan.orEmpty()
                if (baseSatuan.isNotBlank() && raw.none { mp -> mp.satuan == baseSatuan }) {
                    raw.add(
                        0,
                        BarangMultiPriceModel(
                            kode = "BASE-${b.kode}",
                            satuan = baseSatuan,
                            kodeBarang = b.kode,
                            rasioKonversi = 1.0,
                            hargaMp = b.harga,
                            hargaModal = b.harga,
                            tanggal = "",
                        )
                    )
                }
                raw
            } catch (e: Exception) {
                emptyList()
            }

            val varianList = try {
                sumberStok.varianBarang(b.kode)
            } catch (e: Exception) {
                emptyList()
            }

            val barang = b.toModel()
            // lastHpp is preferred for the cost field; hppDasar keeps the master cost.
            val effectiveHpp = b.lastHpp ?: b.hpp ?: 0.0
            val hppDasar = b.hpp ?: 0.0
            // Editing keeps the quantity that was in the form; a fresh scan starts at 1.
            val qtyAutofill = if (wasEditing) originalQty else 1.0
            // The variant picker is offered only when the product has variants and the scan did
            // not already pick one.
            val hasVarian = varianList.isNotEmpty() && varianByBarcode == null
            // Label roll yang cocok dengan barcode: "nilai1 / nilai2"
            val labelVarian = varianByBarcode?.let { v ->
                buildString {
                    append(v.nilai1 ?: "")
                    if (v.nilai2 != null) append(" / " + v.nilai2)
                }
            } ?: ""
            state = state.copy(
                inputKodeBrg = b.kode,
                inputQty = qtyAutofill,
                inputHPP = effectiveHpp,
                inputDiskon = 0.0,
                inputDiskonPersen = 0.0,
                selectedBarang = barang,
                availableMultiPrices = filteredMulti,
                inputRasioKonversi = 1.0,
                inputSatuan = b.satuan,
                focusTarget = PembelianState.FocusTarget.Qty,
                hppDasar = hppDasar,
                hasVarian = hasVarian,
                availableVarians = if (varianList.isNotEmpty()) varianList else emptyList(),
                inputKodeVarian = varianByBarcode?.id,
                inputVarianLabel = labelVarian,
            )
        } catch (e: Exception) {
            AppErrorLog.lapor("PEMBELIAN", "checkBarang", "checkBarang gagal: ${e.message}", e::class.simpleName)
            state = state.copy(message = "Error: ${e.message}", toastLevel = ToastLevel.Danger)
        } finally {
            selesai?.invoke()
        }
    }
}

// ── Simpan edit item cart + konfirmasi ubah harga master jika berubah ─────────
fun PembelianViewModel.saveEditItem() {
    // Applies the edit form to a cart line and closes the editor. If the line's cost changed, it
    // then prepares a price confirmation in the background. An invalid index only closes the
    // editor.
    val idx = state.editItemIndex
    if (idx !in state.cartItems.indices) { closeEditItem(); return }

    val qty      = state.editQtyInput.toDoubleLocale()
    val hpp      = state.editHPPInput.toDoubleLocale()
    val disc1    = state.editDisc1Input.toDoubleLocale()
    val disc2    = state.editDisc2Input.toDoubleLocale()

    val updatedItems = state.cartItems.toMutableList()
    val oldItem      = updatedItems[idx]

    // Kalkulasi via DiskonBeli
    val selectedMulti = state.listMultiPrice.firstOrNull { it.satuan == state.editSatuanInput }
    val itemQty = selectedMulti?.qty ?: oldItem.konversi ?: 1.0

    val kolom = kolomBeliDariPersen(hpp, qty, itemQty, disc1, disc2)

    updatedItems[idx] = oldItem.copy(
        hpp         = kolom.hpp,
        qty         = kolom.qty,
        discount    = kolom.discount,
        subDiscount = kolom.subDiscount,
        satuan      = state.editSatuanInput,
        konversi    = itemQty,
        subTotal    = kolom.subTotal,
        lokasi      = state.editLokasiInput
    )

    // The cart change and form reset happen at once; the confirmation check below runs later.
    state = state.copy(
        cartItems     = updatedItems,
        showEditItem  = false,
        editItemIndex = -1
    )
    resetInput()

    // Cek perubahan harga pokok item cart
    scope.launch {
        val oldHpp = oldItem.hpp ?: 0.0
        val newHpp = kolom.hpp

        // The confirmation is skipped when KonfirmasiUbahHarga.hppBerubah returns false for the
        // old and new line costs, when the product cannot be loaded, or when another product is
        // selected in the entry form.
        if (!KonfirmasiUbahHarga.hppBerubah(oldHpp, newHpp)) return@launch

        val repo    = barangRepository
        val barang  = repo.getBarangByKode(oldItem.kodeBarang ?: "") ?: return@launch

        if (state.selectedBarang != null) return@launch

        val oldHppMaster = barang.hpp ?: 0.0
        // Master cost per base unit from the typed cost: 12000 with conversion 12 gives 1000.
        val newHppMaster = hpp / itemQty

        // Saran harga customer berdasarkan HPP lama master barang
        val rawDaos     = DatabaseHelper.database
        val customers   = rawDaos.customerTypeDao().selectAllActive()
        val existingRaw = rawDaos.barangHargaCustomerDao().selectByBarang(barang.kode)
        val existMap    = existingRaw.associate { it.customerTypeId to it.harga }

        // Suggestions cover non-default customer types only, with each stored price looked up by
        // type id first and then by name.
        val saranMap = customers
            .filter { it.isDefault != 1 }
            .associate { ctype ->
                val lama   = existMap[ctype.id] ?: existMap[ctype.nama] ?: 0.0
                ctype.nama to SaranHargaJual.hargaTurunan(lama, oldHppMaster, newHppMaster)
            }

        // Ambil multi-price barang yang belum dihapus, kosong jika gagal
        val rawMultiPrices: List<BarangMultiPriceModel> = try {
            repo.getMultiPriceByBarang(barang.kode)
                .filter { it.isDeleted == 0 }
                .toMutableList()
        } catch (_: Exception) { mutableListOf() }

        // Only positive suggestions replace a multi-price; labaRp is then set to the suggested
        // price times the row qty, 1 when null.
        val updatedMultiPrices = rawMultiPrices.map { mp ->
            val saran = SaranHargaJual.hargaTurunan(mp.harga ?: 0.0, oldHppMaster, newHppMaster)
            if (saran > 0) mp.copy(harga = saran, labaRp = saran * (mp.qty ?: 1.0)) else mp
        }

        val hargaJualKonfirmasi = SaranHargaJual.hargaJual(
            barang.harga ?: 0.0, oldHppMaster, newHppMaster
        )

        // konfirmasiDariEdit marks that this confirmation came from the cart edit rather than from
        // adding an item.
        state = state.copy(
            konfirmasiHppBaru          = hpp,
            konfirmasiBarang           = barang,
            konfirmasiMultiPriceLama   = rawMultiPrices,
            konfirmasiKonversi         = itemQty,
            showKonfirmasiHarga        = true,
            konfirmasiHargaJualBaru    = hargaJualKonfirmasi,
            konfirmasiSaranHarga       = saranMap,
            konfirmasiHppLama          = oldHppMaster,
            konfirmasiMultiPrice       = updatedMultiPrices,
            konfirmasiDariEdit         = true,
        )
    }
}

// ── Hapus item dari cart ──────────────────────────────────────────────────────
fun PembelianViewModel.removeCartItem(index: Int) {
    // Guards the index because removeItem does not check it.
    if (index !in state.cartItems.indices) return
    removeItem(index)
}

// ── Reset setelah simpan ──────────────────────────────────────────────────────
fun PembelianViewModel.resetBarcodeAfterSave() {
    state = state.copy(
        barcodeSaved = false
    )
}

// OCR Add Barang callbacks
internal fun PembelianViewModel.onOcrAddBarangSave() {
    // Creates a new product for an unmatched OCR cart line and links the line to it. A blank name
    // shows a warning and stops. A blank unit becomes "PCS".
    val idx = state.ocrAddBarangIndex
    if (idx !in state.cartItems.indices) return

    val nama = state.ocrAddBarangNama.trim()
    val barcode = state.ocrAddBarangBarcode.trim()
    val hpp = state.ocrAddBarangHpp
    val satuan = state.ocrAddBarangSatuan.trim().ifBlank { "PCS" }
    val qty = state.ocrAddBarangQty

    if (nama.isBlank()) {
        state = state.copy(
                showToast = "Nama barang tidak boleh kosong",
                toastLevel = ToastLevel.Warning)
        return
    }

    scope.launch {
        try {
            // Kode barang baru dibentuk dari timestamp saat ini
            val newKode = "OCR-" + System.currentTimeMillis()

            val db = DatabaseHelper.getDatabase()
            val barangDao = db.barangDao()
            val now = DateTimeUtils.getCurrentDateTimeString()
            val newBarang =
                    BarangEntity(
                            newKode, newKode, nama, null, satuan, hpp, hpp, 0.0, null,
                            1, 1, 1, 1, now, now, null
                    )
            barangDao.upsert(newBarang)

            // A variant is written only when a barcode was entered; its id is the barcode itself.
            if (barcode.isNotBlank()) {
                val varianDao = db.barangVarianDao()
                val varianKandidat =
                        BarangVarianEntity(
                                barcode, newKode, barcode, "Nama", nama,
                                null, null, null, null
                        )
                val varian =
                        db.siapkanUpsertBerkunci(
                                tabel = "BarangVarian",
                                kunci = listOf("barcode" to barcode),
                                kandidat = varianKandidat,
                                idLama = { it.id },
                                alih = { entitas, t ->
                                    entitas.copy(
                                            id = t.id,
                                            rowVersion = versiSetelahTombstone(entitas.rowVersion, t),
                                            isDeleted = 0,
                                            isSynced = 0)
                                },
                                hormatiBuatulang = true
                        )
                // A null result from siapkanUpsertBerkunci skips only the variant; the product
                // saved above stays.
                if (varian == null) {
                    // Barcode sudah dimiliki varian aktif lain: barang tetap disimpan tanpa varian
                    @Suppress("RULES") kotlin.io.println(
                            "[OcrAddBarang] barcode $barcode sudah dipakai varian aktif lain " +
                                    "— varian dilewati"
                    )
                } else {
                    varianDao.upsert(varian)
                }
            }

            // Update cart dengan kode barang baru
            val item = state.cartItems[idx]
            val updatedItem =
                    item.copy(
                            kodeBarang = newKode,
                            namaBarang = nama
                    )
            val newCart = state.cartItems.toMutableList()
            newCart[idx] = updatedItem

            // Remove from unmatched
            val newUnmatched = state.ocrUnmatchedKodes - (item.kodeBarang ?: "")

            state = state.copy(
                    cartItems = newCart,
                    ocrUnmatchedKodes = newUnmatched,
                    isOcrAddBarangDialogOpen = false,
                    showToast = "Barang '$nama' berhasil ditambahkan",
                    toastLevel = ToastLevel.Info)
        } catch (e: Exception) {
            println("[OcrAddBarang] Error: ${e.message}")
            // On failure the dialog stays open; a product saved before the error is not removed.
            state = state.copy(
                    showToast = "Gagal tambah barang: ${e.message}",
                    toastLevel = ToastLevel.Danger)
        }
    }
}

internal fun PembelianViewModel.onOcrAddBarangCancel() {
    // Closes the dialog; the cart line stays unmatched.
    state = state.copy(
            isOcrAddBarangDialogOpen = false
    )
}

/**
 * Links an unmatched OCR line to a product picked on screen without writing to the database. It
 * copies the product's code and name, stores its unit in operasiBarang, and removes the line's old
 * code from the unmatched set.
 */
internal fun PembelianViewModel.onOcrAddBarangFromScreen(barang: v_BarangModel) {
    val idx = state.ocrAddBarangIndex
    if (idx !in state.cartItems.indices) return

    val item = state.cartItems[idx]
    val newCart = state.cartItems.toMutableList()
    newCart[idx] = item.copy(
            kodeBarang = barang.kode,
            namaBarang = barang.nama,
            operasiBarang = barang.satuan
    )

    val newUnmatched = state.ocrUnmatchedKodes - (item.kodeBarang ?: "")

    state = state.copy(
            cartItems = newCart,
            ocrUnmatchedKodes = newUnmatched,
            isOcrAddBarangDialogOpen = false,
            showToast = "Barang '${barang.nama}' berhasil ditambahkan ke cart",
            toastLevel = ToastLevel.Info
    )
}

// Cart action that reloads a purchased item's price data and rebuilds its selling
// prices, and the handler that stores a typed cart price input in the state.
fun PembelianViewModel.showCartUpdateHargaDialog(cartIndex: Int) {
    // Opens the selling-price dialog for a cart line with suggested prices based on the line's
    // cost. A line without a product code, or a product that cannot be found, shows nothing. Load
    // errors are logged and the dialog stays closed.
    val item = state.cartItems.getOrNull(cartIndex) ?: return
    val kode = item.kodeBarang ?: return
    scope.launch {
        try {
            val barang = barangRepository.getVBarangByKodePreferLokasi(kode, state.selectedLokasi) ?: return@launch

            // Multi-price data
            val multiPrices = try {
                barangRepository.getMultiPriceByBarang(barang.kode).filter { it.isDeleted == 0 }
            } catch (e: Exception) { emptyList() }

            // Faktor konversi
            val konversi = item.konversi ?: 1.0

            val db = DatabaseHelper.database
            val customerTypes = db.customerTypeDao().selectAllActive()
            val existingPrices = db.barangHargaCustomerDao().selectByBarang(barang.kode)
            // Harga tersimpan per tipe customer
            val priceMap = existingPrices.associate { it.customerTypeId to it.harga }

            // HPP lama (sebelum update)
            val hppLama = barang.hpp ?: 0.0
            // HPP baru (dari item cart)
            val hppBaru = item.hpp ?: 0.0

            // Harga turunan per tipe customer non-default, dicari per id lalu per nama
            val hargaCustomerMap = mutableMapOf<String, Double>()
            // Suggestions are made for non-default types only, looking the stored price up by type
            // id and then by name, with 0.0 when neither exists.
            for (ct in customerTypes) {
                if (ct.isDefault != 1) {
                    val existingPrice = priceMap[ct.id] ?: priceMap[ct.nama] ?: 0.0
                    hargaCustomerMap[ct.nama] = SaranHargaJual.hargaTurunan(existingPrice, hppLama, hppBaru)
                }
            }

            val isCartUpdate = true

            // The same multi-price list goes into both the update and cart fields. The cost shown
            // is per line unit: 1000 per base unit with konversi 12 shows 12000.
            state = state.copy(
                showCartUpdateHargaDialog = true,
                cartUpdateHargaIsCart = isCartUpdate,
                updateHargaSelectedBarang = barang.toModel(),
                updateHargaMultiPrices = multiPrices,
                updateHargaKonversi = konversi,
                updateHargaJualList = hargaCustomerMap,
                cartUpdateHargaSaran = SaranHargaJual.hargaJual(barang.harga ?: 0.0, hppLama, hppBaru),
                cartUpdateMultiPrices = multiPrices,
                cartUpdateHppLama = hppLama,
                cartUpdateHppDisplay = hppBaru * konversi,
            )

        } catch (e: Exception) {
            println("[CartUpdateHarga] Error load barang: ${e.message}")
            AppErrorLog.lapor("UI", "showCartUpdateHargaDialog", "[CartUpdateHarga] Error load barang: ${e.message}", e::class.simpleName)
        }
    }
}

fun PembelianViewModel.onCartUpdateHargaInput(value: String) {
    // Stores the raw text as typed; it is not parsed here.
    state = state.copy(cartUpdateHarga = value)
}
