/*
 * Typed access to the settings store for printing, labels and other per-key options. Every
 * property delegates to PenyimpanPengaturan through bulat, teks or teksNull, so each read hits the
 * shared in-memory Properties and each write rewrites the settings file. Printer name, printer
 * width and store name use the same K_ keys that SessionManager writes, so both classes always see
 * one value.
 */
package snr.keikopos.data

import kotlinx.serialization.json.Json
import snr.keikopos.hardware.PriceLabelLayoutSettings

/**
 * Pengaturan aplikasi per kunci (tata letak kolom, struk, label harga, PPN, ...). Berkas
 * penyimpannya sama dengan [SessionManager]: printer, lebar kertas dan nama toko dibaca dari
 * kunci yang sama yang ditulis layar pengaturan.
 */
class AppSettingService {
    /**
     * Raw access by key; getItem returns null for an unknown key.
     */
    fun getItem(key: String): String? = PenyimpanPengaturan.ambil(key)
    fun setItem(key: String, value: String) = PenyimpanPengaturan.simpan(key, value)

    /** Menghapus semua pengaturan tersimpan. */
    fun clearAll() = PenyimpanPengaturan.hapusSemua()

    // Struk: kolom per baris, panjang nama, item per halaman dan baris kosong (line feed).
    var mediumCpl: Int by bulat("medium_cpl", 84)
    /**
     * bulat trims and parses the stored text; a missing or non-numeric value such as "abc" yields
     * the default, here 30.
     */
    var mediumLenNama: Int by bulat("medium_len_nama", 30)
    var mediumIpp: Int by bulat("medium_ipp", 10)
    var posLf: Int by bulat("pos_lf", 1)
    var mediumLf: Int by bulat("medium_lf", 1)
    var wartelCpl: Int by bulat("wartel_cpl", 42)
    var wartelLenNama: Int by bulat("wartel_len_nama", 18)
    var wartelIpp: Int by bulat("wartel_ipp", 15)
    var wartelLf: Int by bulat("wartel_lf", 1)
    var kitchenLf: Int by bulat("kitchen_lf", 1)
    var etiketLf: Int by bulat("etiket_lf", 2)
    var promoText: String by teks("promo_text")
    var kreditNotaTitle: String by teks("kredit_nota_title")
    var kitchenPrinterName: String by teks("kitchen_printer_name")

    fun getPrinterName(): String? = PenyimpanPengaturan.ambil(K_PRINTER_NAME)
    /**
     * Parsed by hand with the same fallback: a stored " 80 " gives 80, and an unparseable value
     * gives 58. SessionManager keeps this key as text.
     */
    fun getPrinterWidth(): Int = PenyimpanPengaturan.ambil(K_PRINTER_WIDTH)?.trim()?.toIntOrNull() ?: 58
    fun getStoreName(): String = PenyimpanPengaturan.ambil(K_STORE_NAME).orEmpty()

    // Printer barcode: nama printer ("type") dan lebarnya sama dengan yang di layar pengaturan.
    @get:JvmName("barcodePrinterTypeValue")
    var barcodePrinterType: String? by teksNull(K_BARCODE_PRINTER_NAME)
    /**
     * The property getter carries the JVM name barcodePrinterTypeValue, so this explicit getter
     * can keep the name getBarcodePrinterType without a signature clash.
     */
    fun getBarcodePrinterType(): String? = barcodePrinterType
    /**
     * Shares K_BARCODE_PRINTER_WIDTH with SessionManager.barcodePrinterWidth, which stores it as
     * text; this side reads it as an Int with 58 as the fallback.
     */
    var barcodePrinterWidth: Int by bulat(K_BARCODE_PRINTER_WIDTH, 58)
    var barcodePrinterMode: String by teks("barcode_printer_mode")

    // Label harga.
    fun getPriceLabelPaperMm(): Int = PenyimpanPengaturan.ambil("price_label_paper_mm")?.toIntOrNull() ?: 58
    fun setPriceLabelPaperMm(mm: Int) = PenyimpanPengaturan.simpan("price_label_paper_mm", mm.toString())
    fun getPriceLabelPrintMethod(): String = PenyimpanPengaturan.ambil("price_label_print_method") ?: "ESCPOS"
    fun setPriceLabelPrintMethod(value: String) = PenyimpanPengaturan.simpan("price_label_print_method", value)
    /**
     * Missing JSON, or JSON that fails to decode, falls back to a default
     * PriceLabelLayoutSettings. Unknown keys are ignored rather than causing a failure.
     */
    fun getPriceLabelLayout(): PriceLabelLayoutSettings =
        PenyimpanPengaturan.ambil("price_label_layout")
            ?.let { runCatching { json.decodeFromString<PriceLabelLayoutSettings>(it) }.getOrNull() }
            ?: PriceLabelLayoutSettings()
    fun setPriceLabelLayout(value: PriceLabelLayoutSettings) =
        PenyimpanPengaturan.simpan("price_label_layout", json.encodeToString(value))

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}
