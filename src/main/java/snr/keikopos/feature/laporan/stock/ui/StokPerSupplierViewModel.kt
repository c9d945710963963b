/*
 * Holds the Compose state for the stock-per-supplier and purchase-order screen. The caller loads
 * the supplier list, picks a supplier, and then calls muat, which combines period sales with the
 * item list into `baris`. The table reads `barisUrut`, which re-sorts `baris` by the current
 * column and direction on every read. Each edit to `order` replaces it with a fresh LinkedHashMap,
 * so the state sees a new reference and insertion order is kept for PO numbering. `htmlPo` prices
 * that map with the HPP of the loaded rows, and picking another supplier empties the order.
 */
package snr.keikopos.feature.laporan.stock.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.helper.todayStr
import snr.keikopos.feature.laporan.html_builder.buildReportHtml
import snr.keikopos.feature.laporan.stock.StokPerSupplierBaris
import snr.keikopos.feature.laporan.stock.hitungStokPerSupplier
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.SupplierModel
import snr.keikopos.shared.repository.RepositorySwitcher
import java.util.concurrent.atomic.AtomicInteger

/** Kolom urutan tabel stok per pemasok. */
enum class StokUrut { NAMA, TERJUAL, STOK, NILAI }

/**
 * Keadaan layar stok per pemasok / purchase order: pemasok dan periode terpilih, baris barangnya
 * (terjual pada periode, stok, nilai), urutan tabel dan daftar pesanan (qty per kode barang).
 */
class StokPerSupplierViewModel(private val switcher: RepositorySwitcher) {
    var suppliers by mutableStateOf(emptyList<SupplierModel>()); private set
    var supplier by mutableStateOf<SupplierModel?>(null); private set
    /**
     * Starts the period on the first day of the current month. It keeps the first eight characters
     * of todayStr and appends "01", which relies on todayStr starting with a year-month-day date.
     */
    var dari by mutableStateOf(todayStr().take(8) + "01")
    var sampai by mutableStateOf(todayStr())
    var baris by mutableStateOf(emptyList<StokPerSupplierBaris>()); private set
    var urut by mutableStateOf(StokUrut.NAMA); private set
    var menurun by mutableStateOf(false); private set
    /** Pesanan: kode barang → teks qty. */
    var order by mutableStateOf(linkedMapOf<String, String>()); private set
    var pesan by mutableStateOf<String?>(null)
    /**
     * Each muat call increments this counter, and a result is published only if no later call has
     * started since.
     */
    private val muatVersi = AtomicInteger()

    /** Muat daftar pemasok (dipanggil di luar thread tampilan). */
    fun muatSupplier() { suppliers = switcher.supplierRepository.getSupplierList() }

    fun pilihSupplier(s: SupplierModel) { supplier = s; order = linkedMapOf() }

    /** Hitung ulang baris barang pemasok terpilih untuk periode terpilih. */
    fun muat() {
        val s = supplier ?: return
        // Taking the version before the slow queries allows the check in the last step to drop
        // results from an older load.
        val versi = muatVersi.incrementAndGet()
        // Sold quantities are summed per item code as qty × konversi, so they are in base units.
        // Details with a null code all fall under the empty-string key.
        val terjual = switcher.sumberDataLaporan.jualDetailsPeriode(dari.take(10), sampai.take(10))
            .groupBy { it.kodeBarang.orEmpty() }.mapValues { (_, d) -> d.sumOf { it.qty * it.konversi } }
        val hasil = hitungStokPerSupplier(switcher.barangRepository.getVBarangList(), terjual, s.kode)
        // The rows are published only if this is still the newest load and the same supplier
        // object is still selected. A superseded or re-targeted load therefore never overwrites
        // newer rows.
        if (versi == muatVersi.get() && supplier === s) baris = hasil
    }

    /** Baris dalam urutan tabel saat ini. */
    val barisUrut: List<StokPerSupplierBaris>
        get() {
            val naik = when (urut) {
                StokUrut.NAMA -> baris.sortedBy { it.nama }
                StokUrut.TERJUAL -> baris.sortedBy { it.terjual }
                StokUrut.STOK -> baris.sortedBy { it.stok }
                StokUrut.NILAI -> baris.sortedBy { it.nilaiStok }
            }
            // Descending order is the ascending list reversed, so rows with equal keys also swap
            // their relative order.
            return if (menurun) naik.reversed() else naik
        }

    /** Klik kolom yang sama membalik arah; kolom lain mulai menurun (terbesar dulu), kecuali nama. */
    fun toggleUrut(kolom: StokUrut) {
        // Example: from NAMA ascending, clicking STOK sets urut to STOK with menurun true.
        // Clicking STOK again switches it to ascending. Clicking NAMA from any other column starts
        // ascending.
        if (kolom == urut) menurun = !menurun else { urut = kolom; menurun = kolom != StokUrut.NAMA }
    }

    /** Tambah barang ke pesanan dengan usulan qty = terjual − stok (paling sedikit 1). */
    fun addToPo(b: StokPerSupplierBaris) {
        // An item already in the order keeps its edited qty, and no message is set.
        if (b.kode in order) return
        // Example: terjual 10 and stok 4 suggest 6. Terjual 2 and stok 5 give −3, which is raised
        // to the minimum of 1.
        order = LinkedHashMap(order).apply { put(b.kode, formatReportNumber(maxOf(1.0, b.terjual - b.stok))) }
        pesan = "${b.nama} ditambahkan ke PO"
    }

    /**
     * Stores the raw typed text, which is parsed only when the PO is printed. A code that is not
     * yet present is added.
     */
    fun onEditOrder(kode: String, qty: String) { order = LinkedHashMap(order).apply { put(kode, qty) } }

    fun hapusDariPo(kode: String) { order = LinkedHashMap(order).apply { remove(kode) } }

    /** Dokumen purchase order HTML untuk dicetak. */
    fun htmlPo(namaToko: String, alamat: String, telepon: String): String {
        // HPP, name and unit come from the current `baris`. An ordered code missing from it prints
        // with a blank name and unit and an HPP of 0, so its subtotal is 0.
        val perKode = baris.associateBy { it.kode }
        val f = ::formatReportNumber
        val rows = order.entries.mapIndexed { i, (kode, qty) ->
            val b = perKode[kode]
            // Commas are stripped before parsing, so a typed "1,500" is read as 1500.
            val q = toDoubleLocale(qty.replace(",", ""))
            "<tr><td>${i + 1}</td><td>$kode</td><td>${b?.nama.orEmpty()}</td><td class=\"n\">${f(q)}</td><td>${b?.satuan.orEmpty()}</td>" +
                "<td class=\"n\">${f(b?.hpp ?: 0.0)}</td><td class=\"n\">${f(q * (b?.hpp ?: 0.0))}</td></tr>"
        }
        // The total repeats the per-row qty × HPP computation, so it always equals the sum of the
        // printed subtotals before formatting.
        val total = order.entries.sumOf { (k, q) -> toDoubleLocale(q.replace(",", "")) * (perKode[k]?.hpp ?: 0.0) }
        val tabel = "<table><tr><th>#</th><th>Kode</th><th>Nama</th><th>Qty</th><th>Satuan</th><th>HPP</th><th>Subtotal</th></tr>" +
            rows.joinToString("") + "<tr class=\"total\"><td></td><td></td><td>TOTAL</td><td></td><td></td><td></td><td class=\"n\">${f(total)}</td></tr></table>"
        return buildReportHtml("PURCHASE ORDER", "Supplier: ${supplier?.nama.orEmpty()} · Tanggal: ${todayStr()}", tabel, namaToko, alamat, telepon)
    }
}
