/*
 * In-memory print models for a POS receipt. ReceiptData holds the header, the totals and the
 * payment, and ReceiptItem holds one line. Neither class is serializable. Each companion adds an
 * invoke overload that takes another set of parameter names, so callers can use either naming and
 * get the same data class.
 */
package snr.keikopos.models

/** Format cetak struk; POS = printer struk (thermal). */
enum class ReceiptFormat { POS }

/** Satu baris struk: [qty] x [harga] = [total] setelah [diskon]; [isFree] = item gratis. */
data class ReceiptItem(
    val no: Int = 0,
    val kodeBarang: String = "",
    val namaBarang: String = "",
    val qty: Int = 0,
    val harga: Double = 0.0,
    val total: Double = 0.0,
    val diskon: Double = 0.0,
    val isFree: Boolean = false,
) {
    /**
     * This overload passes its arguments by position, so subtotal lands in total, and kodeItem and
     * namaItem land in kodeBarang and namaBarang. diskon and isFree keep their defaults when
     * omitted.
     */
    companion object {
        /** Bentuk lain: kodeItem/namaItem = kodeBarang/namaBarang, subtotal = total. */
        operator fun invoke(
            no: Int, kodeItem: String, namaItem: String, qty: Int, harga: Double, subtotal: Double,
            diskon: Double = 0.0, isFree: Boolean = false,
        ) = ReceiptItem(no, kodeItem, namaItem, qty, harga, subtotal, diskon, isFree)
    }
}

/**
 * Isi struk yang dicetak: identitas toko, [items], rincian pajak/biaya dan pembayaran.
 * [grandTotal] = total setelah pajak, [grandTotalAkhir] = yang ditagih.
 */
data class ReceiptData(
    val format: ReceiptFormat = ReceiptFormat.POS,
    val invoiceId: String = "",
    val customerNama: String = "",
    val items: List<ReceiptItem> = emptyList(),
    val subtotal: Double = 0.0,
    val diskonPersen: Double = 0.0,
    val diskon: Double = 0.0,
    val subtotalSetelahDisc: Double = 0.0,
    val dpp: Double = 0.0,
    val pajakDaerah: Double = 0.0,
    val service: Double = 0.0,
    val grandTotal: Double = 0.0,
    val grandTotalAkhir: Double = 0.0,
    val tunai: Double = 0.0,
    val kartu: Double = 0.0,
    val kembalian: Double = 0.0,
    val kasir: String = "",
    val isReprint: Boolean = false,
    val storeName: String = "",
    val storeAddress: String = "",
    val storePhone: String = "",
    val storeNpwp: String = "",
    val tanggal: String = "",
    val isCompanyPkp: Boolean = false,
) {
    /**
     * This overload is the only place that derives subtotalSetelahDisc, as subtotal minus diskon;
     * diskonPersen plays no part. So subtotal 100,000 and diskon 10,000 give 90,000. totalTagihan
     * becomes grandTotalAkhir, grandTotal is kept as passed, and isReprint stays false, so a
     * reprint has to be built with the primary constructor.
     */
    companion object {
        /** Bentuk lain: printerFormat, noTransaksi, pelangganNama, totalTagihan, pkpAktif. */
        operator fun invoke(
            printerFormat: ReceiptFormat, noTransaksi: String, pelangganNama: String, items: List<ReceiptItem>,
            subtotal: Double, diskonPersen: Double, diskon: Double, dpp: Double, pajakDaerah: Double,
            service: Double, totalTagihan: Double, grandTotal: Double, tunai: Double, kartu: Double,
            kembalian: Double, kasir: String, storeName: String, storeAddress: String, storePhone: String,
            storeNpwp: String, tanggal: String, pkpAktif: Boolean,
        ) = ReceiptData(
            format = printerFormat, invoiceId = noTransaksi, customerNama = pelangganNama, items = items,
            subtotal = subtotal, diskonPersen = diskonPersen, diskon = diskon, subtotalSetelahDisc = subtotal - diskon,
            dpp = dpp, pajakDaerah = pajakDaerah, service = service, grandTotal = grandTotal,
            grandTotalAkhir = totalTagihan, tunai = tunai, kartu = kartu, kembalian = kembalian, kasir = kasir,
            storeName = storeName, storeAddress = storeAddress, storePhone = storePhone, storeNpwp = storeNpwp,
            tanggal = tanggal, isCompanyPkp = pkpAktif,
        )
    }
}
