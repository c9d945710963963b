/*
 * Builds the product-list report. It reads local product rows from the barang repository, sorts
 * them with ResepPecahStock and narrows them using the three UI selections. Multi-price rows,
 * per-customer-type prices and, for APOTEK companies, pharmacy data are turned into lookup maps
 * keyed by product code. Each remaining product becomes one LaporanProdukReport, and the list is
 * written as HTML or XLSX depending on type. Any exception is logged and reported rather than
 * rethrown, so the caller always sees a normal return.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.generator.LaporanProdukGenerator
import snr.keikopos.feature.laporan.generator.LaporanProdukReport
import snr.keikopos.feature.laporan.generator.defaultReportDir
import snr.keikopos.feature.laporan.tempDir
import snr.keikopos.models.toModel
import snr.keikopos.services.FileDownloader
import snr.keikopos.shared.pecah.ResepPecahStock
import snr.keikopos.shared.repository.AppErrorLog
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.logToFile

/**
 * Generate laporan Daftar Produk dari data barang lokal (filter jenis/supplier/barang dari state UI),
 * digabung dengan multi-price, harga per tipe customer, dan data farmasi (khusus APOTEK).
 *
 *   - TAMPILKAN: HTML di [defaultReportDir], lalu dibuka di viewer.
 *   - EXCEL: XLSX di [tempDir], lalu dibuka lewat [FileDownloader.openLocalFile].
 */
internal suspend fun laporanProdukJob(
    repositorySwitcher: RepositorySwitcher,
    sessionManager: SessionManager,
    type: String,
    fileName: String,
    fileDownloader: FileDownloader,
    selectedJenis: MutableState<String>,
    selectedSupplier: MutableState<String>,
    selectedBarang: MutableState<String>,
    selectedReport: MutableState<String>,
    reportUrl: MutableState<String>,
    showViewer: MutableState<Boolean>,
) {
    try {
        val barangRepo = repositorySwitcher.barangRepository
        val db = DatabaseHelper.getDatabase()
        val stock = ResepPecahStock

        // Rows are sorted first and then filtered, so the report keeps urutkanProduk's order. Only
        // rows with isDeleted == 0 survive.
        val all = stock.urutkanProduk(barangRepo.getVBarangList())
            .filter { it.isDeleted == 0 }

        // Filter kosong = tidak disaring.
        val filtered = all.filter { prod ->
            (selectedJenis.value.isEmpty() || prod.jenis == selectedJenis.value) &&
                (selectedSupplier.value.isEmpty() || prod.supplier == selectedSupplier.value) &&
                (selectedBarang.value.isEmpty() || prod.kode == selectedBarang.value)
        }

        val customerTypes = db.customerTypeDao().selectAllActive()
        val allBhc = db.barangHargaCustomerDao().selectAll()

        // With associate, a later customer type that repeats an id overwrites the earlier one.
        // Types with a null name are left out of ctNamaSet.
        val ctIdToNama = customerTypes.associate { ct -> ct.id to ct.nama }
        val ctNamaSet = customerTypes.mapNotNull { it.nama }.toSet()
        val bhcByBarang = allBhc.groupBy { it.kodeBarang }

        // Multi-price aktif, dikelompokkan per kode barang (di-trim).
        val multiPriceByKode = db.barangMultiPriceDao().selectAll()
            .filter { it.isDeleted == 0 }
            .groupBy { it.kode?.trim() ?: "" }
            .mapValues { entry -> entry.value.map { it.toModel() } }

        val tipeUsaha = sessionManager.currentPerusahaan?.tipeUsaha
        // Pharmacy data is loaded only for APOTEK. If that query fails, an empty map is used, so
        // the report is still produced without pharmacy columns.
        val farmasiMap = if (tipeUsaha == "APOTEK") {
            try {
                db.barangFarmasiDao().selectAll().associateBy { it.kodeBarang }
            } catch (e: Exception) {
                emptyMap()
            }
        } else {
            emptyMap()
        }

        val data = filtered.map { prod ->
            val mp = multiPriceByKode[prod.kode] ?: emptyList()
            val bhcList = bhcByBarang[prod.kode] ?: emptyList()
            // hargaMap maps customer-type names to prices. For example, if type id 2 is named
            // Grosir, a row with customerTypeId 2 and harga 5000 gives Grosir=5000.
            val hargaMap = mutableMapOf<String, Double>()
            bhcList.forEach { bhc ->
                // customerTypeId bisa berisi id atau langsung nama tipe customer.
                val ctNama = ctIdToNama[bhc.customerTypeId]
                    ?: if (bhc.customerTypeId in ctNamaSet) bhc.customerTypeId else null
                // Rows whose type cannot be resolved are skipped, as are rows with a price of zero
                // or less. When several rows resolve to the same name, the last one wins.
                if (ctNama != null && bhc.harga > 0.0) {
                    hargaMap[ctNama] = bhc.harga
                }
            }
            // The pharmacy entry is null when the company is not APOTEK or the product has no
            // pharmacy row.
            LaporanProdukReport(prod, mp, hargaMap, farmasiMap[prod.kode])
        }

        val pdfOutDir = defaultReportDir
        val xlsOutDir = tempDir
        logToFile("LaporanSection", "${selectedReport.value} type=$type mulai generate, fileName=$fileName")

        // Any type other than TAMPILKAN or EXCEL writes no file and leaves the viewer state
        // untouched.
        when (type) {
            "TAMPILKAN" -> {
                val outPath = "$pdfOutDir/$fileName.html"
                LaporanProdukGenerator().generateHtml(data, outPath)
                // The path is stored before showViewer is set to true, so the viewer already has
                // the new file when it opens.
                reportUrl.value = outPath
                showViewer.value = true
                logToFile("LaporanSection", "${selectedReport.value} TAMPILKAN selesai: $outPath")
            }
            "EXCEL" -> {
                val outPath = "$xlsOutDir/$fileName.xlsx"
                LaporanProdukGenerator().generateXlsx(data, outPath)
                fileDownloader.openLocalFile(outPath)
                logToFile("LaporanSection", "${selectedReport.value} EXCEL selesai: $outPath")
            }
        }
    } catch (e: Exception) {
        logToFile(
            "LaporanSection",
            "Gagal generate ${selectedReport.value} (Daftar Produk): ${e.message}",
        )
        AppErrorLog.lapor(
            "LAPORAN",
            selectedReport.value,
            "gagal generate ${selectedReport.value} (Daftar Produk): ${e.message}",
            e::class.simpleName,
        )
        e.printStackTrace()
    }
}
