/*
 * Applies loaded Sales Order data to the cashier screen, both for editing an order and for turning
 * an order into an invoice, and keeps cart rows consistent when prices or quantities change. Each
 * method writes a changed copy of `state`. The ones that change row amounts recompute `subTotal`
 * from base-unit price, quantity and the stored row discount, and most then call `applyHargaTier`.
 * Rows whose price was set by hand are recorded in `tierHargaManual`, and `reloadCartPricing`
 * skips them when re-pricing for a customer price type.
 */
package snr.keikopos.feature.transaksi.penjualan

import snr.keikopos.db.dao.KontakPelanggan
import snr.keikopos.db.entities.JualOrderDetailEntity
import snr.keikopos.db.entities.JualOrderHeadEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.SuratPesananData
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.shared.repository.JualOrderRepository

// Penerapan hasil muat Sales Order ke layar kasir (mode ORDER dan SO → faktur).

internal fun PenjualanViewModel.getOrderRepository(): JualOrderRepository = orderRepository

/**
 * Stores the salesman options list exactly as given.
 */
internal fun PenjualanViewModel.applySalesmanOptions(rows: List<String>) {
    state = state.copy(soSalesmanOptions = rows)
}

/** Dokumen SO baru bernomor [newNo]: keranjang, pelanggan dan isian SO kosong. */
internal fun PenjualanViewModel.applyNewSalesOrderDocument(newNo: String, today: String) {
    // The order fields are set after `resetTransaction`, so these values stand whatever the reset
    // clears.
    resetTransaction(newNo)
    state = state.copy(soTglOrder = today, soTglKirim = today, soStatus = "OPEN", soReadOnly = false)
}

/** SO tersimpan dibuka di layar SO; [locked] = sudah difakturkan (hanya lihat). */
internal fun PenjualanViewModel.applyLoadedSalesOrder(head: JualOrderHeadEntity, locked: Boolean, details: List<JualOrderDetailEntity>, noOrder: String) {
    // The order number becomes the document number and each detail row is converted with it. Order
    // date keeps only its first ten characters. A null location or blank customer name keeps the
    // current value.
    state = state.copy(
        noTrx = noOrder, cartItems = details.map { it.toCartModel(noOrder) },
        soTglOrder = head.tanggal.take(10), soTglKirim = head.tglKirim.orEmpty(), soSalesman = head.salesman.orEmpty(),
        soCatatan = head.catatan.orEmpty(), soStatus = head.status, soReadOnly = locked,
        selectedLokasi = head.lokasi ?: state.selectedLokasi,
        customerKode = head.customer.orEmpty(), customerNama = head.namaCustomer.ifBlank { state.customerNama },
    )
}

internal fun PenjualanViewModel.applyCustomerToSalesOrder(custRef: String) {
    // Sets only the customer code; name and price type are left unchanged.
    state = state.copy(customerKode = custRef)
}

/** Item SO [noOrder] masuk keranjang kasir untuk difakturkan; nota menaut ke SO itu. */
internal fun PenjualanViewModel.applyOrderToCart(details: List<JualOrderDetailEntity>, head: JualOrderHeadEntity, soCustomer: CustomerModel?, noOrder: String) {
    // Rows take the current invoice number and a fresh random id each, so invoice rows never share
    // ids with the order's rows. `sourceNoOrder` keeps the link back to the order.
    state = state.copy(
        cartItems = details.map { it.toCartModel(state.noTrx).copy(id = java.util.UUID.randomUUID().toString()) },
        sourceNoOrder = noOrder,
        selectedLokasi = head.lokasi ?: state.selectedLokasi,
        customerKode = soCustomer?.kode ?: head.customer.orEmpty(),
        customerNama = soCustomer?.nama ?: head.namaCustomer.ifBlank { state.customerNama },
        customerModel = soCustomer,
        customerSaldo = soCustomer?.saldo ?: 0.0,
        customerTipeHarga = normalTipeHarga(soCustomer?.tipeHarga),
    )
    // A success toast is shown once the rows are in the cart.
    notify("Sales Order $noOrder dimuat ke keranjang", ToastLevel.Success)
}

/**
 * Harga baris keranjang ikut harga master untuk tipe harga pelanggan [tipeHarga]; baris yang
 * harganya diubah manual tidak disentuh.
 */
internal suspend fun PenjualanViewModel.reloadCartPricing(tipeHarga: String) {
    // An empty cart returns before any repository call.
    if (state.cartItems.isEmpty()) return
    val baru = state.cartItems.map { row ->
        val kode = row.kodeBarang ?: return@map row
        // Manually priced rows and single-unit rows keep their price.
        if (row.id in tierHargaManual || row.unitId != null) return@map row
        val barang = barangRepository.getVBarangByKode(kode) ?: return@map row
        val mp = barangRepository.getMultiPriceByBarang(kode)
        // A multi price for the row's unit is used only when the conversion is not 1.0. Example:
        // `hargaGab` 24000 with conversion 12 gives 2000 per base unit. Otherwise the customer's
        // best price is used.
        val harga = mp.firstOrNull { it.satuan == row.satuan && row.konversi != 1.0 }?.let { (it.hargaGab ?: 0.0) / row.konversi }
            ?.takeIf { it > 0.0 } ?: getBestPriceForCustomer(barang, mp)
        // Drops any stored entry for this row id in `tierHargaSebelum` before the new price is
        // applied.
        tierHargaSebelum.remove(row.id)
        // The row discount total is kept and only the line total is recomputed from the new price.
        row.copy(harga = harga, subTotal = harga * row.qty - row.subDiscount)
    }
    state = state.copy(cartItems = baru)
    applyHargaTier()
}

/** Tautan SO ke faktur gagal/berhasil: dikabarkan ke kasir. */
internal fun PenjualanViewModel.markSalesOrderLinked(message: String, isError: Boolean) {
    // Only reports the outcome as a toast; state is not changed.
    notify(message, if (isError) ToastLevel.Danger else ToastLevel.Success)
}

/** Qty baris keranjang per id diganti (qty satuan dasar). */
internal fun PenjualanViewModel.applyItemQuantities(items: Map<String, Double>) {
    // Rows whose id is not in the map are left unchanged. Line total and cost are recomputed from
    // the new base quantity.
    state = state.copy(cartItems = state.cartItems.map { r ->
        items[r.id]?.let { q -> r.copy(qty = q, subTotal = r.harga * q - r.subDiscount, subHpp = r.hpp * q) } ?: r
    })
    applyHargaTier()
}

/** Harga baris keranjang per id diganti (harga satuan dasar); dianggap harga manual. */
internal fun PenjualanViewModel.applyItemPrices(items: Map<String, Double>) {
    // Each changed row id is added to `tierHargaManual`, so `reloadCartPricing` will not overwrite
    // it. Unlike quantity changes, no `applyHargaTier` call follows.
    state = state.copy(cartItems = state.cartItems.map { r ->
        items[r.id]?.let { h -> tierHargaManual += r.id; r.copy(harga = h, subTotal = h * r.qty - r.subDiscount) } ?: r
    })
}

/** Berat tiap baris: berat per satuan dasar kode barangnya x qty; tanpa berat = 0. */
internal fun hitungBeratPerBaris(items: List<JualDetailModel>, beratPerKode: Map<String, Double>): List<Double> =
    items.map { (beratPerKode[it.kodeBarang.orEmpty()] ?: 0.0) * it.qty }

/** Bentuk lain [toSuratPesananData] dengan nama argumen daftar SO. */
internal fun JualOrderHeadEntity.toSuratPesananData(
    items: List<JualDetailModel>,
    judulDokumen: String,
    bundleSizeMap: Map<String, Double>,
    dokumenPelanggan: KontakPelanggan,
    namaPegawai: String?,
    tipePpn: String,
): SuratPesananData = toSuratPesananData(this, items, judulDokumen, bundleSizeMap, dokumenPelanggan, namaPegawai, tipePpn)

/**
 * Plain-function form for callers passing the view model, with a distinct JVM name.
 */
@JvmName("requestLeaveSalesOrderVm")
internal fun requestLeaveSalesOrder(viewModel: PenjualanViewModel) = viewModel.requestLeaveSalesOrder()
