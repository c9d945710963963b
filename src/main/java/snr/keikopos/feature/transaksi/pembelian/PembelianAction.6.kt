package snr.keikopos.feature.transaksi.pembelian

import java.text.SimpleDateFormat
import java.util.Date
import kotlin.time.Clock
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlockingK
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.siapkanUnitUntukDisimpan
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.feature.shared.VarianBaruData
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.AppErrorLog

fun PembelianViewModel.addUnitToCart(cartIndex: Int) {
    if (cartIndex !in state.cartItems.indices) return
    val barcode = state.unitInputBarcode
    if (barcode.isBlank()) return
    // Quantity text that does not parse, or is zero or negative, adds nothing.
    val stok = state.unitInputQty.toDoubleOrNull() ?: return
    if (stok <= 0.0) return

    val item       = state.cartItems[cartIndex]
    val now        = Clock.System.now().toEpochMilliseconds()
    // The id joins item code, barcode and epoch millis, so the same barcode added again later
    // still gets a distinct id.
    val unitId     = "BU-${item.kodeBarang}-${barcode}-$now"
    val hppRaw      = item.hpp ?: 0.0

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
    // Duplicates are checked only within this cart line; barcodes used by other lines or stored
    // units are left to the DAO step.
    if (existingUnits.any { it.barcode == barcode }) {
        state = state.copy(toastMessage = "Barcode $barcode sudah ada", toastLevel = ToastLevel.Warning)
        return
    }
    // Siapkan unit lewat DAO sebelum masuk keranjang; null berarti barcode sudah dipakai unit lain.
    val unitFinal = try {
        // The DAO check runs synchronously so the duplicate-barcode decision is known before the
        // cart state is changed.
        runBlockingK {
            siapkanUnitUntukDisimpan(DatabaseHelper.database.barangUnitDao(), unit)
        }
    } catch (e: Exception) {
        unit  // gagal menyiapkan: pakai unit apa adanya
    }
    if (unitFinal == null) {
        state = state.copy(toastMessage = "Barcode $barcode sudah dipakai unit lain", toastLevel = ToastLevel.Warning)
        return
    }
    val newUnits = existingUnits + unitFinal
    // Quantity is always the sum of unit stock, e.g. units of 2.0 and 3.5 give kuantitas 5.5 and,
    // with hpp 1000, lineTotal 5500.
    val totalStok = newUnits.sumOf { it.stok }

    val newItems = state.cartItems.toMutableList()
    newItems[cartIndex] = item.copy(
        kuantitas = totalStok,
        lineTotal = (item.hpp ?: 0.0) * totalStok
    )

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

fun PembelianViewModel.removeUnitFromCart(cartIndex: Int, unitIndex: Int) {
    val units = state.cartUnits[cartIndex] ?: return
    if (unitIndex !in units.indices) return
    val newUnits = units.toMutableList().apply { removeAt(unitIndex) }
    // This assumes cartIndex is still valid whenever it has units in cartUnits.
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

fun PembelianViewModel.addVarianBaru(data: VarianBaruData) {
    val barang = state.selectedBarang ?: return
    scope.launch {
        addVarianBaruSuspend(barang, data, this@addVarianBaru)
    }
}
