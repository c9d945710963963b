package snr.keikopos.feature.transaksi.returjual

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.v_BarangModel

// This file shows part 4 of 9 of the class. It holds the code that checks an item code entered
// by the user, looking it up by item code, multi-price code, variant barcode, batch and unit
// barcode, and then updates the state. Members used here but declared in other parts:
//   private val barangRepository: BarangRepository
//   private val sumberStok: SumberDataStok
//   val state: ReturJualState
//   fun setState(state: ReturJualState)
//   fun addItem()
//   fun openFindBarang()
class ReturJualViewModel(
    private val scope: CoroutineScope,
) {

    // ── checkBarang ───────────────────────────────────────────────────────
    // Kasus 1–6: cari barang via v_BarangModel (ketemu/tidak)
    // Kasus 7  : ketemu di barang_unit (status TERSEDIA) → optional dialog pilih unit
    /**
     * Urutan cari barang mengikuti hierarki:
     *
     * 1) v_BarangModel.kode (lokasi terpilih diutamakan)
     * 2) barcode multi harga
     * 3) BarangVarianEntity.barcode
     * 4) nomor batch (BatchStockEntity)
     * 5) BarangUnitEntity.barcode
     */
    fun checkBarang(kode: String? = null) {
        // An explicit argument takes precedence over the typed input; a blank code opens the item
        // search instead of running a lookup.
        val searchKode = kode ?: state.inputKodeBrg
        if (searchKode.isBlank()) {
            openFindBarang()
            return
        }

        scope.launch {
            try {
                var barangFound: v_BarangModel? = null
                var satuanShort = ""
                var varianFound: BarangVarianEntity? = null
                var unitFound: BarangUnitEntity? = null

                // ── 1) v_BarangModel.kode ────────────────────────
                barangFound = barangRepository.getVBarangByKodePreferLokasi(
                    searchKode,
                    state.selectedLokasi
                )

                // ── 2) Multi barcode -> BarangMultiPriceModel ────
                if (barangFound == null) {
                    val multi = barangRepository
                        .getMultiPriceByBarcode(searchKode)
                        .firstOrNull()

                    if (multi != null) {
                        barangFound = multi.kode?.let {
                            barangRepository.getVBarangByKodePreferLokasi(
                                it,
                                state.selectedLokasi
                            )
                        }
                        // The multi-price unit is kept even if the item lookup fails; it only
                        // takes effect when the item is found at this step, since later steps
                        // never clear it.
                        satuanShort = multi.satuan.toString()
                    }
                }

                // ── 3) BarangVarianEntity.barcode ────────────────
                if (barangFound == null) {
                    // A failure in the variant lookup is treated as no match, so the search falls
                    // through to batch and unit barcode instead of ending in the outer error
                    // alert.
                    varianFound =
                        try { sumberStok.varianBarcode(searchKode) } catch (e: Exception) { null }

                    varianFound?.kodeBarang?.let {
                        barangFound = barangRepository
                            .getVBarangByKodePreferLokasi(
                                it,
                                state.selectedLokasi
                            )
                    }
                }

                // ── 4) Nomor batch ───────────────────────────────
                if (barangFound == null) {
                    try {
                        val batchExpFound = sumberStok.batchNoBatch(searchKode)

                        batchExpFound?.kodeBarang?.let {
                            barangFound = barangRepository
                                .getVBarangByKodePreferLokasi(
                                    it,
                                    state.selectedLokasi
                                )
                        }
                    } catch (e: Exception) {
                        // gagal cari via batch → lanjut cari via barcode unit
                    }
                }

                // ── 5) BarangUnitEntity.barcode ──────────────────
                if (barangFound == null) {
                    unitFound =
                        try { sumberStok.unitBarcode(searchKode) } catch (e: Exception) { null }

                    // A unit barcode only counts as found when its kodeBarang resolves to an item;
                    // unitFound stays set either way, so a later branch can read it.
                    unitFound?.kodeBarang?.let {
                        barangFound = barangRepository
                            .getVBarangByKodePreferLokasi(
                                it,
                                state.selectedLokasi
                            )
                    }
                }


                // ── Kasus 1: Tidak ketemu ─────────────────────────
                if (barangFound == null) {
                    setState(state.copy(
                        alertText  = "Barang tidak ditemukan",
                        alertLevel = ToastLevel.Warning
                    ))
                    openFindBarang()
                    return@launch
                }

                // From here b is non-null; copying the var into a val lets the compiler smart-cast
                // it.
                val b          = barangFound
                val vMasterPrice = barangRepository.getMultiPriceByBarang(b.kode)

                when {
                    // ── Kasus 7b: qty barang di identifikasi otomatis dari barang_unit ────
                    unitFound != null -> {
                        // The unit price comes first, then the item price, then 0.0. Qty is the
                        // unit's stok rather than 1, and addItem runs at once with no dialog.
                        val unitHarga = unitFound.harga ?: b.harga ?: 0.0
                        setState(state.copy(
                            scannedKodeUnit     = unitFound.id,
                            lastScannedSnVal    = unitFound.nama ?: unitFound.barcode ?: "",
                            inputKodeBrg        = b.kode,
                            inputQtyBrg         = unitFound.stok,
                            inputHargaBrg       = unitHarga,
                            selectedBarang      = b,
                            listMultiPrice      = vMasterPrice,
                            inputSatuan         = b.satuan ?: "",
                            inputKonversi       = 1.0
                        ))
                        addItem()
                    }


                    // ── Barang ketemu tanpa barcode unit ────
                    else -> {
                        // ── Kasus 7: ada unit berstatus TERSEDIA → buka dialog pilih unit ────
                        val listUnit = try {
                            // Any error while listing available units yields an empty list, so a
                            // scan never fails just because the unit source errors.
                            sumberStok.unitBarangStatus(b.kode, "TERSEDIA")
                        } catch (e: Exception) {
                            emptyList()
                        }

                        // When available units exist, the user picks one in a dialog; the
                        // scanned-unit fields are reset so an earlier scan does not carry over.
                        if (listUnit.isNotEmpty()) {
                            setState(state.copy(
                                inputKodeBrg     = b.kode,
                                inputQtyBrg      = 1.0,
                                inputHargaBrg    = b.harga ?: 0.0,
                                selectedBarang   = b,
                                listMultiPrice   = vMasterPrice,
                                inputKonversi    = 1.0,
                                inputSatuan      = b.satuan ?: "",
                                showDialogUnit   = true,
                                listUnitTersedia = listUnit,
                                scannedKodeUnit  = null,
                                lastScannedSnVal = ""
                            ))
                            // Returning here skips the unit and variant handling below, so the
                            // dialog fully owns how the item gets added.
                            return@launch
                        }

                        // Tentukan satuan efektif
                        val inputSatuan    = satuanShort.ifBlank { b.satuan ?: "" }
                        // Conversion applies only when the effective unit differs from the base
                        // unit; a unit missing from vMasterPrice falls back to 1.0. Example: base
                        // price 5000 with a unit of qty 12 gives a price of 60000.
                        val inputKonversi  = if (inputSatuan != b.satuan) {
                            vMasterPrice.find { it.satuan == inputSatuan }?.qty ?: 1.0
                        } else 1.0
                        val inputHarga     = if (inputSatuan != b.satuan) {
                            (b.harga ?: 0.0) * inputKonversi
                        } else b.harga ?: 0.0

                        // ── Cek multi-variasi ─────────────────────────────────────────
                        // Varian harus dipilih bila:
                        //   - barang ini punya varian
                        //   - hasil scan BUKAN dari barcode spesifik varian (varianFound == null)
                        val listVb = try {
                            sumberStok.varianBarang(b.kode)
                        } catch (e: Exception) {
                            emptyList()
                        }

                        // A scan of a specific variant barcode already picks the variant, so the
                        // picker flag set below is raised only when the item has variants and none
                        // was scanned.
                        val userAdaDiListVarian = varianFound != null

                        // Focus goes to the variant barcode first, then to the unit when
                        // multi-prices exist, otherwise to qty.
                        setState(state.copy(
                            inputKodeBrg         = b.kode,
                            inputQtyBrg          = 1.0,
                            inputHargaBrg        = inputHarga,
                            selectedBarang       = b,
                            listMultiPrice       = vMasterPrice,
                            inputKonversi        = inputKonversi,
                            inputSatuan          = inputSatuan,
                            subFocusTarget       = if (listVb.isNotEmpty()) ReturJualState.FocusTarget.Barcode else if (vMasterPrice.isNotEmpty()) ReturJualState.FocusTarget.Satuan else ReturJualState.FocusTarget.Qty,
                            scannedVarian        = listVb.isNotEmpty() && !userAdaDiListVarian,
                            listKeteranganVarian = if (listVb.isNotEmpty()) listVb else emptyList(),
                            selectedVarianId     = varianFound?.id,
                            selectedVarian       = varianFound?.let { v ->
                                buildString {
                                    // The variant label is nilai1, followed by " / nilai2" when
                                    // nilai2 is present; a null nilai1 gives an empty start.
                                    append(v.nilai1 ?: "")
                                    if (v.nilai2 != null) append(" / ${v.nilai2}")
                                }
                            } ?: ""
                        ))
                    }
                }

            } catch (e: Exception) {
                // Any other failure in the lookup chain ends as a Danger alert showing the
                // exception message, and no item state is changed.
                setState(state.copy(
                    alertText  = "Error: ${e.message}",
                    alertLevel = ToastLevel.Danger
                ))
            }
        }
    }

}
