package snr.keikopos.feature.transaksi.returbeli

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.toModel

class ReturBeliViewModel(
    private val scope: CoroutineScope
) {

    /**
     * A null kode falls back to the typed input. A blank code opens the search dialog instead of
     * running any lookup.
     */
    fun checkBarang(kode: String?) {
        val searchKode = kode ?: state.inputKodeBrg
        if (searchKode.isBlank()) {
            openFindBarang()
            return
        }
        scope.launch {
            try {
                // 1. Try by master kode_brg (lokasi-scoped)
                var found = barangRepository.getVBarangByKodePreferLokasi(
                    kode = searchKode,
                    lokasiKode = state.selectedLokasi
                )
                // 2. Try multi-price barcode (lookup parent then re-resolve at lokasi)
                var multiSatuan = ""
                // Each later lookup runs only while found is still null, so the first match in
                // this order wins.
                if (found == null) {
                    val mp = barangRepository.getMultiPriceByBarcode(searchKode).firstOrNull()
                    if (mp != null) {
                        found = barangRepository.getVBarangByKodePreferLokasi(
                            kode = mp.kode ?: "",
                            lokasiKode = state.selectedLokasi
                        )
                        // This is kept only when the multi-price step matched. It later selects
                        // the satuan used to compute konversi.
                        multiSatuan = mp.satuan ?: ""
                    }
                }
                // 3. Try varian barcode
                var foundVarian: BarangVarianEntity? = null
                if (found == null) {
                    // A failing varian lookup counts as "not found", so the remaining barcode
                    // kinds are still tried.
                    foundVarian = try {
                        sumberStok.varianBarcode(searchKode)
                    } catch (e: Exception) {
                        null
                    }
                    if (foundVarian != null) {
                        found = barangRepository.getVBarangByKodePreferLokasi(
                            kode = foundVarian.kodeBarang,
                            lokasiKode = state.selectedLokasi
                        )
                    }
                }
                // 4. Try batch (batch_no) barcode; a failing batch lookup is skipped
                if (found == null) {
                    try {
                        val packetBarang = sumberStok.batchNoBatch(searchKode)
                        if (packetBarang != null) {
                            found = barangRepository.getVBarangByKodePreferLokasi(
                                kode = packetBarang.kodeBarang,
                                lokasiKode = state.selectedLokasi
                            )
                        }
                    } catch (e: Exception) {
                    }
                }
                // 5. Try unit barcode
                var foundUnit: BarangUnitEntity? = null
                if (found == null) {
                    foundUnit = try {
                        sumberStok.unitBarcode(searchKode)
                    } catch (e: Exception) {
                        null
                    }
                    if (foundUnit != null) {
                        found = barangRepository.getVBarangByKodePreferLokasi(
                            kode = foundUnit.kodeBarang,
                            lokasiKode = state.selectedLokasi
                        )
                    }
                }

                // Reached only when the master code, multi-price, varian, batch and unit lookups
                // all returned null; the search dialog opens after the warning instead of leaving
                // the input in place.
                val resolvedBarang = found ?: run {
                    state = state.copy(
                        simpleAlertMessage = "Barang tidak ditemukan",
                        simpleAlertLevel = ToastLevel.Warning
                    )
                    openFindBarang()
                    return@launch
                }

                val result = resolvedBarang
                val hpp = result.hpp ?: 0.0

                // Multi-price units of the resolved barang
                val multiPrices =
                    barangRepository.getMultiPriceByBarang(result.kode)
                val baseItem = result.toModel()

                val targetSatuan = multiSatuan.ifBlank { result.satuan ?: "" }
                // Conversion applies only when a multi-price barcode named a satuan different from
                // the base one. If that satuan has no entry in multiPrices, konversi falls back to
                // 1.0 and the base hpp is used.
                val konversi = if (targetSatuan != result.satuan) {
                    multiPrices.find { it.satuan == targetSatuan }?.qty ?: 1.0
                } else 1.0
                // Example: hpp 2,000 with a multi-price satuan of qty 12 gives harga 24,000 for
                // one of that satuan.
                val harga = hpp * konversi


                // Unit barcode matched: fill in the unit and add the item directly
                if (foundUnit != null) {
                    // The unit's own harga takes priority over the barang hpp, and 0.0 is used
                    // when both are null. The multi-price konversi is not applied on this path.
                    val unitHarga = foundUnit.harga ?: result.hpp ?: 0.0
                    val returHead = state.returHead

                    // The supplier on the retur head is replaced only when the unit carries a
                    // non-blank supplier code. The quantity is the unit's stok rather than 1.
                    state = state.copy(
                        returHead = if (!foundUnit.supplierKode.isNullOrBlank()) {
                            returHead.copy(
                                supplierKode = foundUnit.supplierKode,
                                namaSupplier = foundUnit.namaSupplier ?: returHead.namaSupplier
                            )
                        } else returHead,
                        inputKodeBrg = result.kode,
                        qty = foundUnit.stok,
                        hpp = unitHarga,
                        barang = baseItem,
                        selectedUnitId = foundUnit.id,
                        selectedUnitNama = foundUnit.nama ?: foundUnit.barcode ?: "",
                        selectedUnitNoDo = foundUnit.noDo
                    )
                    // A scanned unit barcode identifies one physical unit, so the item is added
                    // without showing any popup.
                    addItem()
                    return@launch
                }

                // A failing status lookup is treated as "no units" so the flow continues to varian
                // handling instead of raising the outer error alert.
                val items = try {
                    sumberStok.unitBarangStatus(
                        result.kode,
                        "TERSEDIA"
                    )
                } catch (e: Exception) {
                    emptyList()
                }
                // The barang has available units, so the user must pick one from the popup.
                // selectedUnitId is reset so that no earlier unit stays selected.
                if (items.isNotEmpty()) {
                    // Munculkan dialog unit selection
                    state = state.copy(
                        inputKodeBrg = result.kode,
                        hpp = harga,
                        barang = baseItem,
                        focusTarget = ReturBeliState.FocusTarget.Barcode,
                        showUnitPopup = true,
                        unitItems = items,
                        selectedUnitId = null,
                        selectedUnitNama = ""
                    )
                    return@launch
                }

                val varianList = try {
                    sumberStok.varianBarang(result.kode)
                } catch (e: Exception) {
                    emptyList()
                }
                // The varian popup is skipped when the scanned barcode already identified a
                // varian, because that varian is prefilled instead.
                val needVarianPopup = varianList.isNotEmpty() && foundVarian == null
                val prefilledVarianList =
                    if (varianList.isNotEmpty()) varianList else emptyList()
                val prefilledVarianId =
                    if (foundVarian != null) foundVarian.id else null
                // This builds the label "nilai1 / nilai2", or only nilai1 when nilai2 is null, and
                // uses an empty string when no varian was scanned.
                val prefilledVarianItem =
                    if (foundVarian != null) (foundVarian.nilai1
                        ?: "") + (if (foundVarian.nilai2 != null) " / ${foundVarian.nilai2}" else "") else ""

                state = state.copy(
                    barang = baseItem,
                    inputKodeBrg = result.kode,
                    qty = 1.0,
                    hpp = harga,
                    konversi = konversi,
                    multiSatuanNama = targetSatuan,
                    showVarianPopup = needVarianPopup,
                    varianList = prefilledVarianList,
                    selectedVarianId = prefilledVarianId,
                    selectedVarianItem = prefilledVarianItem,
                    focusTarget = when {
                        // The order matters here: varian takes precedence over satuan selection,
                        // and Qty gets focus only when neither choice exists.
                        varianList.isNotEmpty() -> ReturBeliState.FocusTarget.Barcode
                        multiPrices.isNotEmpty() -> ReturBeliState.FocusTarget.Satuan
                        else -> ReturBeliState.FocusTarget.Qty
                    },
                    multiPrices = multiPrices
                )

            } catch (e: Exception) {
                // Any other failure, including a repository error, is shown as a danger alert with
                // the exception message, and the state is left otherwise unchanged.
                state = state.copy(
                    simpleAlertMessage = "Error: ${e.message}",
                    simpleAlertLevel = ToastLevel.Danger
                )
            }
        }
    }

}
