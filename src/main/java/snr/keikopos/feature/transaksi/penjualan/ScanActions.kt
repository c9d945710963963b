/*
 * Turns a typed or scanned code into a sales cart line. addFromKodeInput resolves the code in a
 * fixed order (multi-price barcode, variant barcode, batch number, unit barcode) to a product
 * code. It then loads the product, preferring the current location. After that it either adds the
 * item straight to the cart, opens a unit or variant picker, or moves focus to the first field
 * that still needs input. Every outcome is written as a copy of the view model's shared state, and
 * resolveHargaOptions supplies each branch's price-choice list and label.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.hardware.bunyiPeringatanKasir
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.v_BarangModel

/**
 * Returns the price choices plus a label for the one matching baseHarga. Choices are loaded only
 * when flexiblePrice is on and manualPrice is off; otherwise it returns an empty list and an empty
 * label.
 */
suspend fun PenjualanViewModel.resolveHargaOptions(
    barang: v_BarangModel,
    multiPrices: List<BarangMultiPriceModel>,
    baseHarga: Double
): Pair<List<Pair<String, Double>>, String> {
    if (!(state.flexiblePrice && !state.manualPrice)) return Pair(emptyList(), "")
    val options = loadHargaOptions(barang, multiPrices, false)
    // Matching uses a 0.01 tolerance, so a base of 15000.004 selects an option of 15000.0. When
    // nothing matches, the first option is used. An empty option list leaves match null and the
    // label empty.
    val match = options.find { abs(it.second - baseHarga) < 0.01 } ?: options.firstOrNull()
    val label = if (match != null) "${match.first} — ${formatThousandSeparator(match.second)}" else ""
    return Pair(options, label)
}

/**
 * A pick from the search modal reuses the typed-code path: the product's kode is written into
 * kodeInput and the modal is closed.
 */
fun PenjualanViewModel.onBarangSelectedFromModal(barang: v_BarangModel) {
    state = state.copy(
        kodeInput = barang.kode,
        isFindBarangVisible = false
    )
    // This must run after the copy above, because addFromKodeInput reads state.kodeInput.
    addFromKodeInput()
}

fun PenjualanViewModel.addFromKodeInput() {
    // Surrounding whitespace is dropped, so " 123 " is looked up as "123".
    val kode = state.kodeInput.trim()

    // Blank input warns and returns before isScanProcessing is raised, so no coroutine is started.
    if (kode.isBlank()) {
        notify("Kode barang belum diisi", ToastLevel.Warning)
        return
    }

    val searchKode = kode

    // Raised synchronously before the lookup starts; the finally block below lowers it on every
    // exit path.
    state = state.copy(isScanProcessing = true)

    scope.launch {
        try {
            val repo = barangRepository
            val sumberStok = DatabaseHelper.sumberDataStok

            // Cari barang lewat barcode multi-harga, lalu varian, batch, dan unit secara berurutan
            val multiByBarcode = repo.getMultiPriceByBarcode(searchKode).firstOrNull()
            // With a multi-price barcode hit, that row's kode becomes the product code. Otherwise
            // the input itself is tried as a product code.
            val activeKode = multiByBarcode?.kode?.trim() ?: searchKode
            // Each later lookup runs only when every earlier one found nothing. An exception from
            // the stock source counts as no match, so the first hit in the order wins.
            val matchedVarianBarcode = if (multiByBarcode != null) null
                                       else try {
                                           sumberStok.varianBarcode(searchKode)
                                       } catch (_: Exception) { null }
            val matchedBatch = if (multiByBarcode != null || matchedVarianBarcode != null) null
                               else try {
                                   sumberStok.batchNoBatch(searchKode)
                               } catch (_: Exception) { null }
            val matchedUnit = if (multiByBarcode != null || matchedVarianBarcode != null || matchedBatch != null) null
                              else try {
                                  sumberStok.unitBarcode(searchKode)
                              } catch (_: Exception) { null }

            // At most one of the variant, batch and unit matches can be non-null, because of the
            // gating above. When all three are null, activeKode is used.
            val finalKode = matchedVarianBarcode?.kodeBarang?.trim() ?: matchedBatch?.kodeBarang?.trim() ?: matchedUnit?.kodeBarang?.trim() ?: activeKode

            // The current location is only a preference; the returned row may carry a different
            // lokasi.
            val selected = repo.getVBarangByKodePreferLokasi(finalKode, state.selectedLokasi)

            if (selected != null) {
                val lokasiBarang = selected.lokasi.orEmpty()
                // Each branch below copies selected.lokasi into selectedLokasi, which is the
                // switch this message announces.
                if (lokasiBarang.isNotBlank() && lokasiBarang != state.selectedLokasi) {
                    notify("Stok $finalKode ada di lokasi $lokasiBarang — lokasi transaksi dipindah ke $lokasiBarang", ToastLevel.Info)
                }

                val multiPrices = repo.getMultiPriceByBarang(selected.kode)

                // Unit-barcode branch: qty comes from the unit's stok. Price comes from the unit's
                // harga, then the product's harga, then 0.0. Conversion is 1, and the item is
                // added without consulting the auto settings.
                if (matchedUnit != null) {
                    val unitHarga = matchedUnit.harga ?: selected.harga ?: 0.0
                    val (unitHargaOptions, unitHargaLabel) = resolveHargaOptions(selected, multiPrices, unitHarga)

                    // The unit label prefers a non-blank barcode and falls back to the unit's
                    // nama.
                    state = state.copy(
                        qtyInput = matchedUnit.stok.formatInputNumber(),
                        hargaInput = unitHarga.formatInputNumber(),
                        selectedLokasi = selected.lokasi.orEmpty(),
                        selectedSatuan = selected.satuan.orEmpty(),
                        activeBarang = selected,
                        activeKonversi = 1.0,
                        selectedUnitId = matchedUnit.id,
                        selectedUnitLabel = matchedUnit.barcode.takeIf { !it.isNullOrBlank() } ?: matchedUnit.nama.orEmpty(),
                        isScanProcessing = false,
                        availableHargaOptions = unitHargaOptions,
                        selectedHargaLabel = unitHargaLabel
                    )

                    // addItemToCart works from the state set just above.
                    addItemToCart()
                    return@launch
                }

                // Barang punya unit berstatus TERSEDIA: tampilkan pilihan unit.
                val unitList = try {
                    sumberStok.unitBarangStatus(selected.kode, "TERSEDIA")
                } catch (_: Exception) { emptyList() }

                // When units are available, the unit selector opens with no unit chosen. Qty is
                // left unchanged here.
                if (unitList.isNotEmpty()) {
                    val harga = getBestPriceForCustomer(selected, multiPrices)
                    val (unitHargaOptions2, unitHargaLabel2) = resolveHargaOptions(selected, multiPrices, harga)
                    // The floor is 0.0 when selling below the lowest price is allowed, or when
                    // computing the lowest price fails.
                    val unitTerendah = if (state.sellBelowLowest) 0.0 else try {
                        getHargaTerendah(selected, multiPrices)
                    } catch (_: Exception) { 0.0 }
                    state = state.copy(
                        hargaInput = harga.formatInputNumber(),
                        selectedLokasi = selected.lokasi.orEmpty(),
                        availableSatuan = multiPrices,
                        selectedSatuan = selected.satuan.orEmpty(),
                        activeBarang = selected,
                        activeKonversi = 1.0,
                        showUnitSelector = true,
                        unitOptions = unitList,
                        selectedUnitId = null,
                        selectedUnitLabel = "",
                        unitHargaTerendah = unitTerendah,
                        isScanProcessing = false,
                        availableHargaOptions = unitHargaOptions2,
                        selectedHargaLabel = unitHargaLabel2
                    )
                    return@launch
                }

                // Branch 0: item punya varian, tapi belum ada varian terpilih => minta user pilih varian dulu.
                val varianList = try {
                    sumberStok.varianBarang(selected.kode)
                } catch (_: Exception) {
                    emptyList()
                }
                // The variant picker opens only when the scan did not already name a variant
                // through a multi-price or variant barcode. A batch-number or plain-code hit on a
                // product with variants lands here.
                if (varianList.isNotEmpty() && multiByBarcode == null && matchedVarianBarcode == null) {
                    val satuanAktif = selected.satuan.orEmpty()
                    val hargaAktif = getBestPriceForCustomer(selected, multiPrices)
                    val (hOpts1, hLabel1) = resolveHargaOptions(selected, multiPrices, hargaAktif)
                    val batchPreview = try {
                        sumberStok.batchBarang(selected.kode)
                    } catch (_: Exception) {
                        emptyList()
                    }

                    state = state.copy(
                        qtyInput = "1",
                        hargaInput = hargaAktif.formatInputNumber(),
                        noBatchInput = "",
                        tglExpiredInput = "",
                        availableBatches = batchPreview,
                        selectedLokasi = selected.lokasi.orEmpty(),
                        availableSatuan = multiPrices,
                        selectedSatuan = satuanAktif,
                        itemDiscInput = (selected.disc ?: 0.0).formatInputNumber(),
                        activeBarang = selected,
                        activeKonversi = 1.0,
                        showVarianSelector = true,
                        varianOptions = varianList,
                        selectedVarianId = null,
                        selectedVarianLabel = "",
                        isScanProcessing = false,
                        availableHargaOptions = hOpts1,
                        selectedHargaLabel = hLabel1
                    )
                    return@launch
                }

                // After a multi-price barcode hit, this is the variant whose barcode equals the
                // scanned text, if there is one. Otherwise it is the variant-barcode match, which
                // is null for batch or plain-code hits.
                val varianResolved = if (multiByBarcode != null) varianList.find { it.barcode == searchKode }
                               else matchedVarianBarcode
                val satuanAktif = multiByBarcode?.satuan ?: selected.satuan.orEmpty()
                // A multi-price barcode supplies its combined price hargaGab (0.0 if null) and its
                // qty as the conversion factor. Otherwise the customer's best price is used, with
                // a conversion of 1.
                val hargaAktif = if (multiByBarcode != null) multiByBarcode.hargaGab ?: 0.0 else getBestPriceForCustomer(selected, multiPrices)
                val konversiAktif = multiByBarcode?.qty ?: 1.0
                val (hOpts2, hLabel2) = resolveHargaOptions(selected, multiPrices, hargaAktif)

                // Preload batches for batch selection
                val preloadedBatches = try {
                    sumberStok.batchBarang(selected.kode)
                } catch (_: Exception) {
                    emptyList()
                }

                // Auto-isi qtyInputValue dari roll length varian yang dipilih
                val rollAktif = varianResolved?.stok?.takeIf { it > 0 }
                // A variant with a positive stok pre-fills qty with that value, for example 50.0.
                // A null, zero or negative stok gives "1".
                val qtyAutoAktif = rollAktif?.formatInputNumber() ?: "1"
                val varianIdAktif = varianResolved?.id
                val varianLabelAktif = varianResolved?.let {
                    "${it.nilai1.orEmpty()}${if (it.nilai2 != null) " / ${it.nilai2}" else ""}"
                }.orEmpty()

                state = state.copy(
                    qtyInput = qtyAutoAktif,
                    hargaInput = hargaAktif.formatInputNumber(),
                    noBatchInput = "",
                    tglExpiredInput = "",
                    availableBatches = preloadedBatches,
                    selectedLokasi = selected.lokasi.orEmpty(),
                    availableSatuan = multiPrices,
                    selectedSatuan = satuanAktif,
                    itemDiscInput = (selected.disc ?: 0.0).formatInputNumber(),
                    activeBarang = selected,
                    activeKonversi = konversiAktif,
                    selectedVarianId = varianIdAktif,
                    selectedVarianLabel = varianLabelAktif,
                    availableHargaOptions = hOpts2,
                    selectedHargaLabel = hLabel2
                )

                // When autoSatuan is off, a product with any multi-price rows needs the unit
                // chosen by hand.
                val satuanPickRequired = !state.autoSatuan && multiPrices.isNotEmpty()
                // This reads state.availableHargaOptions after the copy above, so it sees hOpts2.
                // With autoQty, autoSatuan and autoDisc on and manual and flexible pricing off,
                // the item goes straight to the cart.
                val canAutoAdd =
                    state.autoQty &&
                        !satuanPickRequired &&
                        (multiPrices.size <= 1 || multiByBarcode != null || state.autoSatuan) &&
                        !state.manualPrice &&
                        (!state.flexiblePrice || state.availableHargaOptions.isEmpty()) &&
                        state.autoDisc

                // When not auto-adding, focus goes to the first unmet field, in the order qty,
                // unit, price, discount.
                if (canAutoAdd) {
                    // Semua pengaturan otomatis: langsung tambah ke keranjang.
                    addItemToCart()
                } else if (!state.autoQty) {
                    // autoQty mati: fokus ke input qty.
                    state = state.copy(focusRequesterTarget = PenjualanState.FocusTarget.Qty)
                } else if (satuanPickRequired) {
                    state = state.copy(focusRequesterTarget = PenjualanState.FocusTarget.Satuan)
                } else if (state.manualPrice || (state.flexiblePrice && state.availableHargaOptions.isNotEmpty())) {
                    state = state.copy(focusRequesterTarget = PenjualanState.FocusTarget.Harga)
                } else if (!state.autoDisc) {
                    state = state.copy(focusRequesterTarget = PenjualanState.FocusTarget.Disc)
                } else {
                    addItemToCart()
                }
                return@launch
            }

            // Kode tidak ditemukan -> feedback audio/visual lalu arahkan user ke modal cari barang
            bunyiPeringatanKasir()
            // An unmatched code sounds the alert, opens the search modal with the raw input and
            // clears the input field.
            notify("Barang '$kode' tidak ditemukan — cek kode/barcode", ToastLevel.Warning)
            openFindBarang(kode)
            state = state.copy(kodeInput = "", isScanProcessing = false)

        } catch (e: Exception) {
            // Any exception from the lookups or repositories is shown as a danger toast carrying
            // only e.message.
            notify("Error: ${e.message}", ToastLevel.Danger)
        } finally {
            // This runs after every path, including each return@launch, and keeps isScanProcessing
            // true for another 300 ms before clearing it.
            delay(300)
            state = state.copy(isScanProcessing = false)
        }
    }
}
