/*
 * Extension functions on PembelianViewModel import textile units into a purchase transaction, from
 * an Excel/CSV file or from pasted Excel cells. Each step replaces the shared `state` with a copy
 * that changes a few flags. The picker opens first, then the file picker or the paste path. Parsed
 * data is stored in textileImportData for a preview. applyUnitImport then merges that data into
 * one cart line and builds one unit entity per barcode, attached to that line. Template export and
 * its path reset are separate and only touch toast and path fields.
 */
package snr.keikopos.feature.transaksi.pembelian

import java.text.SimpleDateFormat
import java.util.Date
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.siapkanUnitUntukDisimpan
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.feature.transaksi.pembelian.unit.generateUnitTemplate
import snr.keikopos.feature.transaksi.pembelian.unit.parseUnitImportFile
import snr.keikopos.feature.transaksi.pembelian.unit.parseUnitPaste
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.toModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.DateTimeUtils

/**
 * Aksi impor unit tekstil untuk [PembelianViewModel] (extension function).
 */

fun PembelianViewModel.startUnitImport() {
    // Opens the source choice dialog. From there the user continues with pilihFileUnitImport
    // (file) or onUnitPasteText (clipboard).
    state = state.copy(
        showUnitImportPicker = true
    )
}

fun PembelianViewModel.pilihFileUnitImport() {
    // Both flags change in one copy, so the source picker is hidden in the same state that shows
    // the file picker.
    state = state.copy(showFilePicker = true, showUnitImportPicker = false)
}
fun PembelianViewModel.tutupPilihanUnitImport() {
    state = state.copy(showUnitImportPicker = false)
}

/**
 * Dismisses the file picker without a selection. The source picker was already hidden when the
 * file picker opened.
 */
fun PembelianViewModel.closeUnitImportPicker() {
    state = state.copy(showFilePicker = false)
}

fun PembelianViewModel.onUnitFilePicked(filePath: String) {
    // The loading flag is set before the coroutine starts, so the UI shows progress while the file
    // is parsed.
    state = state.copy(
        isLoadingUnitImport = true,
        showFilePicker = false
    )
    // If parsing throws, the loading flag is cleared and the message is shown as a Danger toast.
    // Any earlier textileImportData is left as it was, and no preview opens.
    scope.launch {
        try {
            val data = parseUnitImportFile(filePath)
            state = state.copy(
                isLoadingUnitImport = false,
                textileImportData = data,
                showUnitImportPreview = true
            )
        } catch (e: Exception) {
            println("[UnitImport] Error parsing file: ${e.message}")
            e.printStackTrace()
            state = state.copy(
                toastMessage = "Gagal parsing file textile: ${e.message}",
                toastLevel = ToastLevel.Danger,
                isLoadingUnitImport = false
            )
        }
    }
}

// region Excel paste preview

/**
 * Parse teks hasil paste dari Excel lalu tampilkan preview (sama dgn alur
 * yang dipakai untuk file Excel/CSV).
 *
 * Kalau Kode Barang belum kebawa (user ngeblok dari baris ke-2 dst.), baru
 * pakai barang yang lagi dipilih di form.
 */
fun PembelianViewModel.onUnitPasteText(teks: String) {
    // Blank or whitespace-only text ends here with a warning, before the parser is called.
    if (teks.isBlank()) {
        state = state.copy(
            toastMessage = "Clipboard kosong — salin dulu sel dari Excel (Ctrl+C).",
            toastLevel = ToastLevel.Warning,
            showUnitImportPicker = false,
        )
        return
    }
    // The result carries the parsed data plus barisDibaca, kolomMaks and an optional catatan.
    // These feed the toasts below.
    val hasil = parseUnitPaste(teks)
    if (hasil.data.units.isEmpty()) {
        // Tampilkan jumlah baris/kolom yang terbaca, bukan isi tabelnya.
        state = state.copy(
            toastMessage = "Tempelan tidak memuat baris unit (${hasil.barisDibaca} baris, " +
                "${hasil.kolomMaks} kolom terbaca)${hasil.catatan?.let { " — $it" }.orEmpty()}",
            toastLevel = ToastLevel.Danger,
            showUnitImportPicker = false,
        )
        return
    }

    // Barang: tempelan kadang cuma bawa kolom unit (tanpa blok "Kode Barang"
    // di atasnya). Pakai barang yang lagi dipilih user di form sebagai default
    // kalau kode-nya kosong dari hasil parse.
    var data = hasil.data
    // Example: parsed harga 0.0 and the selected barang has hpp 12500, so harga becomes 12500. A
    // parsed harga of 9000 is kept. With no barang selected, data is unchanged.
    if (data.kodeBarang.isBlank()) {
        val dipilih = state.selectedBarang
        if (dipilih != null) {
            data = data.copy(
                kodeBarang = dipilih.kode,
                namaBarang = data.namaBarang.ifBlank { dipilih.nama ?: dipilih.kode },
                // Harga dari tempelan sering kosong; pakai HPP barang kalau ada.
                harga = data.harga.takeIf { it > 0.0 } ?: (dipilih.hpp ?: 0.0),
            )
        }
    }
    // Reached with a blank code only when the paste had none and no barang was selected in the
    // form.
    if (data.kodeBarang.isBlank()) {
        state = state.copy(
            toastMessage = "Kode Barang tidak ada di tempelan — salin juga baris 'Kode Barang', atau pilih barangnya dulu di form.",
            toastLevel = ToastLevel.Warning,
            showUnitImportPicker = false,
        )
        return
    }

    // A non-null catatan turns even a successful paste into a Warning toast and appends the note
    // to the unit count.
    state = state.copy(
        showUnitImportPicker = false,
        textileImportData = data,
        showUnitImportPreview = true,
        toastMessage =
            "Tempelan Excel: ${data.units.size} unit terbaca" +
                (hasil.catatan?.let { " ($it)" }.orEmpty()),
        toastLevel = if (hasil.catatan != null) ToastLevel.Warning else ToastLevel.Info,
    )
}

fun PembelianViewModel.closeUnitImportPreview() {
    // Clearing textileImportData means a later applyUnitImport returns at once instead of applying
    // a dismissed preview.
    state = state.copy(showUnitImportPreview = false, textileImportData = null)
}

@OptIn(ExperimentalTime::class)
fun PembelianViewModel.applyUnitImport() {
    // Without preview data or a transaction number, the function returns silently and leaves the
    // preview state as it is.
    val data = state.textileImportData ?: return
    DateTimeUtils.getCurrentDateTimeString()
    val noTrx = state.beliHead.noTrx ?: return

    // Tolak file tanpa baris unit (barcode) sebelum state apa pun diubah.
    if (data.units.none { it.barcode.isNotBlank() }) {
        // The preview is closed and its data dropped, so nothing from this import reaches the cart
        // or the header.
        state = state.copy(
            textileImportData = null,
            showUnitImportPreview = false,
            toastMessage = "File tidak berisi baris unit — isi minimal satu Barcode (baris ke-5 dst.)",
            toastLevel = ToastLevel.Warning
        )
        return
    }

    // Apply supplier from import if provided
    if (data.supplier.isNotBlank()) {
        val supplierName = data.supplier.lowercase()
        // Example: an imported "sinar jaya" matches "PT Sinar Jaya" because the list name contains
        // it. A listed name "Jaya" would also match, because the imported text contains it.
        val matchedSupplier = state.listSupplier.find {
            val sLow = it.nama?.lowercase() ?: ""
            // Matching is case-insensitive in both directions, and the first supplier in the list
            // wins. A supplier with a null or blank name never matches.
            sLow.isNotBlank() && (sLow.contains(supplierName) || supplierName.contains(sLow))
        }
        if (matchedSupplier != null) {
            state = state.copy(
                beliHead = state.beliHead.copy(
                    supplier = matchedSupplier.kode,
                    namaSupplier = matchedSupplier.nama
                )
            )
        }
    }

    // Apply No.DO
    if (data.noDo.isNotBlank()) {
        // This must be set before the unit entities are built, because they read noDo from
        // state.inputNoDo rather than from data.
        state = state.copy(inputNoDo = data.noDo)
    }

    // Apply kode produksi
    if (data.kodeProduksi.isNotBlank()) {
        state = state.copy(inputKodeProduksi = data.kodeProduksi)
    }

    // Step 1: satu entri cart untuk total qty semua unit
    val totalQty = data.units.sumOf { it.qty }
    var hppPerUnit = data.harga
    var matchedBarang: v_BarangModel? = null

    // The header harga wins when positive. Otherwise the barang's hpp is used. If the lookup
    // throws, hppPerUnit keeps the imported value and matchedBarang stays null, so bkp falls back
    // to 1.
    try {
        val barang = runBlocking {
            DatabaseHelper.getDatabase().barangDao().selectByKode(data.kodeBarang)
        }
        matchedBarang = barang
        if (hppPerUnit <= 0.0 && barang != null) {
            hppPerUnit = barang.hpp ?: 0.0
        }
    } catch (e: Exception) {}

    val idUser = sessionManager.id.orEmpty()
    // Example: user "U1", noTrx "PB001" and two cart items give "U1PB001-3". noUrut uses the same
    // count.
    val detailId = "${idUser}$noTrx-${state.cartItems.size + 1}"

    // Diskon dibagi rata per qty
    val diskonH = maxOf(data.diskon, 0.0)
    // Example: diskon 5000 over totalQty 20 gives 250 per qty. A negative diskon allocates 0,
    // while subDiscount still stores the raw data.diskon.
    val alokasiDiskon = if (totalQty > 0) diskonH / totalQty else 0.0

    val detail = BeliDetailModel(
        id = detailId,
        noTrx = noTrx,
        noUrut = state.cartItems.size + 1,
        kodeBarang = data.kodeBarang,
        namaBarang = data.namaBarang.ifBlank { data.kodeBarang },
        hpp = hppPerUnit,
        subTotalDiscount = alokasiDiskon,
        qty = totalQty,
        satuan = "",
        jumlah = hppPerUnit * totalQty,
        subDiscount = data.diskon,
        bkp = matchedBarang?.bkp ?: 1,
        nomorFaktur = "",
        isiKonversi = 1.0,
        lokasi = state.selectedLokasi
    )

    // A cart line with the same kodeBarang absorbs the import. Example: existing qty 10,
    // subDiscount 1000 plus import qty 20, diskon 500 gives qty 30, subDiscount 1500 and
    // allocation 50. jumlah is recomputed with the existing line's hpp, so the imported hpp is not
    // used.
    val existingIndex = state.cartItems.indexOfFirst { it.kodeBarang == detail.kodeBarang }
    var newCartItems = state.cartItems.toMutableList()
    if (existingIndex == -1) {
        newCartItems = (newCartItems + detail).toMutableList()
    } else {
        val existing = newCartItems[existingIndex]
        val newQty = (existing.qty ?: 0.0) + (detail.qty ?: 0.0)
        val newSubDisc = (existing.subDiscount ?: 0.0) + (detail.subDiscount ?: 0.0)
        val newAlloc = if (newQty > 0) newSubDisc / newQty else 0.0
        newCartItems[existingIndex] = existing.copy(
            qty = newQty,
            jumlah = (existing.hpp ?: 0.0) * newQty,
            subDiscount = newSubDisc,
            subTotalDiscount = newAlloc
        )
    }

    // This re-reads the barang on the calling thread so the form's selectedBarang reflects the
    // stored record.
    val updatedBarang = runBlocking {
        DatabaseHelper.getDatabase().barangDao().selectByKode(data.kodeBarang)
    }

    // The cart is committed and the preview closed before any unit is built, so the line exists
    // even if every barcode is later skipped.
    state = state.copy(
        cartItems = newCartItems.toList(),
        selectedBarang = updatedBarang?.toModel(),
        showUnitImportPreview = false,
        textileImportData = null
    )

    // Step 3: siapkan entitas unit per barcode
    val timestamp = Clock.System.now().toEpochMilliseconds()
    // All units of one import share this epoch timestamp and this local date-time string.
    val tanggalTextile = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

    // Barcode yang sudah ada di cart, atau kembar dengan baris sebelumnya di
    // file ini, dilewati.
    val unitImportEntries = data.units.filter { it.barcode.isNotBlank() }
    // The set is built from textileUnits and every list in cartUnits. barcodeSesiIni then grows as
    // rows are accepted, so add() returns false for a repeat.
    val barcodeYangUdahAda = (
        state.textileUnits + state.cartUnits.values.flatten()
        ).mapNotNull { it.barcode }.toSet()
    val barcodeSesiIni = barcodeYangUdahAda.toMutableSet()

    var skippedDiFile = 0  // barcode sama sesama baris di file ini sendiri
    var skippedAktif = 0   // udah ada aktif di DB

    val newUnits = runBlocking {
        val unitDao = DatabaseHelper.getDatabase().barangUnitDao()
        unitImportEntries.mapIndexedNotNull { index, unit ->
            if (!barcodeSesiIni.add(unit.barcode)) {
                skippedDiFile++
                return@mapIndexedNotNull null
            }
            // A unit without its own harga takes the header harga from data, not the hpp fallback
            // used for the cart line.
            val unitHarga = unit.harga ?: data.harga
            // ID includes index to guarantee uniqueness
            val unitId = "BU-${data.kodeBarang}-${unit.barcode}-$timestamp-$index"
            val unitEntity = BarangUnitEntity(
                id = unitId,
                kodeBarang = data.kodeBarang,
                barcode = unit.barcode,
                namaBarang = if (unit.namaUnit.isBlank()) data.namaBarang else unit.namaUnit,
                quantity = unit.qty,
                hargaBeli = unitHarga,
                lokasi = state.selectedLokasi,
                status = "TERSEDIA",
                kodeProduksi = data.kodeProduksi.ifBlank { null },
                noDo = state.inputNoDo.ifBlank { null },
                supplier = state.beliHead.supplier,
                namaSupplier = state.beliHead.namaSupplier,
                tanggalMasuk = tanggalTextile,
                timestamp = timestamp
            )
            // A null result drops the row and counts it in skippedAktif. A non-null entity is what
            // gets kept.
            val entity = siapkanUnitUntukDisimpan(unitDao, unitEntity)
            if (entity == null) {
                skippedAktif++
            }
            entity
        }
    }
    val skippedCount = skippedDiFile + skippedAktif

    // Step 5: Add to state + per-line units
    val rowIdx = newCartItems.indexOfFirst { it.kodeBarang == detail.kodeBarang }.takeIf { it >= 0 } ?: newCartItems.lastIndex

    // Units are keyed by cart row index and appended to any units that row already had. The
    // lastIndex fallback applies only if no row carries the kodeBarang.
    state = state.copy(
        textileUnits = state.textileUnits + newUnits,
        cartUnits = state.cartUnits + (rowIdx to (state.cartUnits[rowIdx] ?: emptyList()) + newUnits)
    )

    val unitCount = newUnits.size
    // Example: 3 added with 1 in-file duplicate gives "3 unit ditambahkan, 1 dilewati (barcode
    // sudah ada / kembar di file)" as a Warning. With no skips, the toast is Info.
    state = state.copy(
        toastMessage = buildString {
            if (unitCount == 0 && skippedCount > 0) {
                append("Unit import: 0 unit ditambahkan — $skippedCount dilewati (barcode sudah ada / kembar)")
            } else if (skippedCount > 0) {
                append("Unit import: $unitCount unit ditambahkan, $skippedCount dilewati (barcode sudah ada")
                if (skippedDiFile > 0) append(" / kembar di file)")
                else append(")")
            } else {
                append("Unit import berhasil! $unitCount unit ditambahkan ke cart.")
            }
        },
        toastLevel = if (skippedCount > 0) ToastLevel.Warning else ToastLevel.Info
    )

}

fun PembelianViewModel.exportUnitTemplate() {
    // UnsupportedOperationException is caught before the general handler, so platforms without
    // template export get a Warning rather than a Danger toast.
    scope.launch {
        try {
            val path = generateUnitTemplate()
            state = state.copy(
                templateExportedPath = path,
                toastMessage = "Template disimpan ke: $path",
                toastLevel = ToastLevel.Info
            )
        } catch (e: UnsupportedOperationException) {
            state = state.copy(
                toastMessage = "Export template hanya tersedia di Desktop",
                toastLevel = ToastLevel.Warning
            )
        } catch (e: Exception) {
            println("[UnitExport] Error: ${e.message}")
            state = state.copy(
                toastMessage = "Gagal export template: ${e.message}",
                toastLevel = ToastLevel.Danger
            )
        }
    }
}

fun PembelianViewModel.clearTemplateExportedPath() {
    // Clears the exported path so the UI can stop showing it once handled.
    state = state.copy(templateExportedPath = null)
}

// endregion
