/*
 * Keeps the purchase-return entry state in a Compose mutable state property that only this class
 * assigns. Handlers update it for item lookup, variant and unit choice, unit-of-measure and price
 * edits, tax type and supplier. checkBarang is the main lookup path. It records the code first,
 * then in a coroutine tries a barang by code, falls back to a unit by barcode, and otherwise opens
 * an empty new-item form. onBarangSelected sends suggestion picks down the same path. Every update
 * replaces state with a copy, and the coroutine branches read state again after their suspending
 * lookups, so fields changed in the meantime are kept unless a branch overwrites them.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.SupplierRepository

// Handlers that pick a variant, unit, barang, unit of measure, quantity, unit
// price, tax type and supplier and write the result into the screen state.
class ReturBeliViewModel(
    private val returBeliRepository: ReturBeliRepository,
    private val returBeliDetilRepository: ReturBeliDetilRepository,
    private val supplierRepository: SupplierRepository,
    private val barangRepository: BarangRepository,
    private val fakturBeliRepository: FakturBeliRepository,
    private val userManager: UserManager,
    val gudangRepository: GudangRepository,
    private val viewModelScope: CoroutineScope? = null
) {

    /**
     * Without an injected scope, work runs on a private Default-dispatcher scope.
     */
    private val scope: CoroutineScope = viewModelScope ?: CoroutineScope(Dispatchers.Default)

    /**
     * The initial head holds placeholder values: transaction number "PENDING/KSR", supplier name
     * "RESERVED" and all totals at zero. onSupplierChange treats the "RESERVED" name as not yet
     * set.
     */
    var state by mutableStateOf(ReturBeliState(returHead = ReturBeliHeadModel(
        noTrx = "PENDING/KSR",
        tanggal = com.marosxsnr.feature.transaksi.shared.TimestampUtils.getCurrentTimestamp(),
        supplier = "",
        namaSupplier = "RESERVED",
        subtotal = 0.0,
        discFaktur = 0.0,
        total = 0.0,
        ppn = 0.0,
        grandTotal = 0.0,
        idUser = 1L,
        tipePpn = "INCLUDE",
        isPending = false
    )))
        /**
         * Only this class can replace the state. The UI reads it and calls the handlers below to
         * change it.
         */
        private set

    /**
     * kode defaults to null, which takes the blank-code branch and opens an empty new-item form.
     */
    fun checkBarang(
        kode: String? = null
    ) {
        // A blank code opens an empty new-item form and clears any earlier barcode and multi-price
        // data.
        if (kode.isNullOrBlank()) {
            // Fields not listed here, such as newBrgQty and the variant and unit selections, keep
            // their previous values.
            state = state.copy(
                layoutNewBrg = true,
                selectedBarcode = "",
                newBrgKode = "",
                newBrgNama = "",
                newBrgHrg = 0.0,
                newBrgSatuan = "",
                listMultiPrice = emptyList(),
                isShowMultiSatuanSmall = false
            )
            return
        }
        // The barcode is stored before the lookup starts, so the state shows it while the lookup
        // is still running.
        state = state.copy(selectedBarcode = kode)
        // checkBarang returns before this lookup finishes. Callers see only selectedBarcode
        // updated until the coroutine writes its result.
        scope.launch {
            val barang = barangRepository.getBarangByKode(kode)
            
            if (barang != null) {
                // Ambil semua satuan dari detail barang (barang + barang_multi_price)
                val listSatuan = barangRepository.getListSatuanByKode(kode)
                
                // A barang with no unit list goes to the lookup dialog with qty 1 and its hpp as
                // both price and reference price.
                if (listSatuan.isNotEmpty()) {
                    val barangModel = snr.keikopos.models.v_BarangModel(
                        kode = barang.kode,
                        barcode = barang.barcode,
                        nama = barang.nama,
                        satuan = barang.satuan, 
                        harga = barang.hpp,
                        idKategori = barang.idKategori,
                        type = "Barang",
                        img = barang.img
                    )
                    // This branch makes the found barang the selection and sets the conversion
                    // factor to 1. onSatuanChange later scales prices from this barang's hpp.
                    state = state.copy(
                        suggestionHistory = false,
                        selectedBarang = barang,
                        layoutNewBrg = true,
                        newBrgKode = barang.kode,
                        newBrgNama = barang.nama,
                        newBrgHrg = barang.hpp,
                        newBrgSatuan = barang.satuan ?: "",
                        newBrgQty = 1.0,
                        konversiSatuan = 1.0
                    )
                } else {
                    // Unlike the branch above, selectedBarang is left unchanged here.
                    // onSatuanChange and selectUnit therefore keep using whichever barang was
                    // selected before.
                    state = state.copy(
                        layoutNewBrg = true,
                        lookupResultDialog = true,
                        newBrgNama = barang.nama,
                        newBrgKode = barang.kode,
                        newBrgHrg = barang.hpp,
                        newBrgSatuan = barang.satuan ?: "",
                        newBrgQty = 1.0,
                        newPriceReference = barang.hpp
                    )
                }
            } else {
                // Cek apakah hanya barang unit yang ditemukan
                val unitOnly = barangRepository.getBarangUnitByBarcode(kode)
                // No barang matched, but a unit barcode did, so that unit is selected directly.
                if (unitOnly != null) {
                    // selectUnit reads state.selectedBarang for its fallback price and unit name,
                    // and this path does not change that selection.
                    selectUnit(unitOnly)
                } else {
                    // Nothing matched: the form is fully reset for a new item, including variant,
                    // unit and stock fields.
                    state = state.copy(
                        layoutNewBrg = true,
                        newBrgKode = "", 
                        newBrgNama = "",
                        newBrgHrg = 0.0,
                        newBrgSatuan = "",
                        newBrgQty = 1.0,
                        isReadyPlu = kode.all { it.isDigit() },
                        listMultiPrice = emptyList(),
                        listVarian = emptyList(),
                        selectedVarianId = null,
                        selectedVarianLabel = "",
                        listUnit = emptyList(),
                        layoutUnit = false,
                        qtyStok = 0.0,
                        stokPerUnit = 0.0,
                        newCategory = 0L, 
                        isShowMultiSatuanSmall = false
                    )
                    // Runs after the reset, with the unmatched code.
                    checkSerialEnabled(kode)
                }
            }
        }
    }

    /**
     * Closes the variant picker and records the chosen variant's id and label, but keeps
     * listVarian. Focus moves to the unit field when a multi-price list exists, otherwise to
     * quantity.
     */
    fun selectVarian(varian: snr.keikopos.db.entities.BarangVarianEntity) {
        // The label joins the two variant values, e.g. "Merah" and "XL" give "Merah / XL". A null
        // second value gives just the first.
        val label = buildString {
            append(varian.nilai1 ?: "")
            if (varian.nilai2 != null) append(" / ${varian.nilai2}")
        }
        // nextFocus is chosen from the multi-price list as it stands when the variant is picked.
        state = state.copy(
            layoutVarianBrg = false,
            selectedVarianId = varian.id,
            selectedVarianLabel = label,
            nextFocus = if (state.listMultiPrice.isNotEmpty()) {
                snr.keikopos.feature.transaksi.returbeli.ReturBeliState.FocusTarget.Satuan
            } else {
                snr.keikopos.feature.transaksi.returbeli.ReturBeliState.FocusTarget.Qty
            }
        )
    }

    /**
     * Unlike selectVarian, this clears the variant list as well as any earlier selection, so the
     * picker has nothing left to show.
     */
    fun dismissVarian() {
        state = state.copy(
            layoutVarianBrg = false,
            listVarian = emptyList(),
            selectedVarianId = null,
            selectedVarianLabel = ""
        )
    }

    /**
     * Applies a chosen unit to the form: price, quantity, unit id, label and delivery-order
     * number, with the supplier taken from the unit when it has one. It then closes the unit list.
     */
    fun selectUnit(unit: snr.keikopos.db.entities.BarangUnitEntity) {
        // Price comes from the unit first, then the selected barang's hpp, then 0.
        val hppUnit = unit.harga ?: state.selectedBarang?.hpp ?: 0.0
        // A blank supplierKode leaves the head as it is. When a code is present but namaSupplier
        // is null, the code is replaced but the old name is kept.
        val newHead = state.returHead.let { head ->
            if (!unit.supplierKode.isNullOrBlank()) {
                head.copy(
                    supplier = unit.supplierKode,
                    namaSupplier = unit.namaSupplier ?: head.namaSupplier
                )
            } else head
        }
        // The quantity is set to the unit's stok. The label falls back from the unit name to its
        // barcode, then to an empty string.
        state = state.copy(
            layoutUnit = false,
            returHead = newHead,
            newBrgHrg = hppUnit,
            newBrgSatuan = state.selectedBarang?.satuan ?: "",
            newBrgQty = unit.stok,
            nextFocus = snr.keikopos.feature.transaksi.returbeli.ReturBeliState.FocusTarget.Qty,
            selectedUnitId = unit.id,
            selectedUnitLabel = unit.nama ?: unit.barcode ?: "",
            selectedUnitNoDo = unit.noDo,
            listUnit = emptyList()
        )
    }

    /**
     * Clears the unit list and every selected-unit field, including the delivery-order number that
     * selectUnit stores.
     */
    fun dismissUnit() {
        state = state.copy(
            layoutUnit = false,
            listUnit = emptyList(),
            selectedUnitId = null,
            selectedUnitLabel = "",
            selectedUnitNoDo = null
        )
    }

    /**
     * suggestionHistory is cleared at once, before checkBarang begins its asynchronous lookup.
     */
    fun onBarangSelected(
        barang: v_BarangModel
    ) {
        state = state.copy(
            suggestionHistory = false
        )
        checkBarang(barang.kode)
    }

    /**
     * Sets the unit of measure and recomputes newBrgPrice from the selected barang's hpp. Any
     * price typed by hand is overwritten.
     */
    fun onSatuanChange(satuan: String){
        // Changing the unit does nothing until a barang is selected.
        val bRef = state.selectedBarang ?: return
        // A name equal to the barang's own unit counts as the base unit. Any other name must be in
        // listMultiPrice.
        if (satuan != bRef.satuan) {
            // A unit missing from the multi-price list leaves the state unchanged.
            val mPrice = state.listMultiPrice.find { it.satuan == satuan }
            if (mPrice != null) {
                // The price scales by the conversion factor, e.g. hpp 2000 with a unit of qty 12
                // gives 24000. A null qty counts as 1.
                val konversi = mPrice.qty ?: 1.0
                // A null hpp counts as 0, so the scaled price is also 0.
                val hargaDasar = bRef.hpp ?: 0.0
                state = state.copy(
                    newBrgSatuan = satuan,
                    konversiSatuan = konversi,
                    newBrgHrg = hargaDasar * konversi
                )
            }
        } else {
            // The base unit always resets the conversion to 1 and the price to plain hpp.
            val hargaDasar = bRef.hpp ?: 0.0
            state = state.copy(
                newBrgSatuan = satuan,
                konversiSatuan = 1.0,
                newBrgHrg = hargaDasar
            )
        }
    }

    /**
     * A plain setter: it does no validation and does not recompute the price.
     */
    fun onQtyChange(value: Double) { state = state.copy(newBrgQty = value) }
    /**
     * Setting the price here is overwritten by the next onSatuanChange or selectUnit.
     */
    fun onHargaChange(value: Double) { state = state.copy(newBrgHrg = value) }

    /**
     * This stores the tax type in the screen state, not in returHead.tipePpn.
     */
    fun onTipePpnChange(value: String) {
        state = state.copy(tipePpn = value)
    }

    /**
     * Sets the return's supplier and clears the unpaid-invoice list and the selected invoice,
     * because both belong to the previous supplier.
     */
    fun onSupplierChange(kode: String){
        // The match is searched only in the supplier list already loaded into state.
        val supplier = state.listSupplier.find { it.kode == kode }
        if (supplier != null){
             state = state.copy(
                 returHead = state.returHead.copy(supplier = kode, namaSupplier = supplier.nama),
                 listFakturBelumLunas = emptyList(),
                 selectedFaktur = null
             )
        } else {
             // The code is unknown in the loaded list: store it now and resolve the name in the
             // background.
             state = state.copy(
                 returHead = state.returHead.copy(supplier = kode),
                 listFakturBelumLunas = emptyList(),
                 selectedFaktur = null
             )
             // Runs on scope. Meanwhile the head keeps its previous supplier name until the lookup
             // result is applied.
             scope.launch {
                  val dbSup = supplierRepository.getSupplierByKode(kode)
                 val name = dbSup?.nama
                  // Apply the looked-up name only if the supplier code still matches, so a slow
                  // lookup for an earlier code cannot overwrite a later selection.
                  if (!name.isNullOrBlank() && state.returHead.supplier == kode) {
                      state = state.copy(returHead = state.returHead.copy(namaSupplier = name))
                  } else if (state.returHead.namaSupplier.isNullOrBlank() || state.returHead.namaSupplier == "RESERVED") {
                      // This branch runs when no name was found or the code has changed since the
                      // lookup began. The code is used as the display name only while the current
                      // name is blank or still the "RESERVED" placeholder.
                      state = state.copy(returHead = state.returHead.copy(namaSupplier = kode))
                  }
             }
        }
        // This runs right after the invoice list and selected invoice are cleared, without waiting
        // for the name lookup, so unpaid invoices are reloaded for the new supplier code.
        muatFakturBelumLunas()
    }

}
