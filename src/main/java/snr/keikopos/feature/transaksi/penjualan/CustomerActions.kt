/*
 * `PenjualanViewModel` extensions that set the customer of the cashier note. A typed code is
 * looked up through the repository, and a found customer is applied to `state`. The cart is then
 * repriced in a coroutine using the customer's price type. The find and add dialogs are toggled
 * through visibility flags.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlinx.coroutines.launch
import snr.keikopos.feature.transaksi.penjualan.PenjualanState.FocusTarget
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.CustomerModel

// Pelanggan nota kasir.

/** Tipe harga pelanggan yang dipakai mencari harga khusus: huruf besar, kosong = tidak ada. */
internal fun normalTipeHarga(tipe: String?): String? = tipe?.trim()?.uppercase()?.ifBlank { null }

/** Pasang [customer] ke nota (null = pelanggan umum); harga keranjang menyesuaikan tipe harganya. */
fun PenjualanViewModel.pilihCustomer(customer: CustomerModel?) {
    state = state.copy(
        customerKode = customer?.kode ?: "",
        customerNama = customer?.nama ?: PenjualanState().customerNama,
        customerModel = customer,
        customerSaldo = customer?.saldo ?: 0.0,
        customerTipeHarga = normalTipeHarga(customer?.tipeHarga),
        isFindCustomerVisible = false,
    )
    // Repricing runs after `state` is already updated, and "STANDARD" is used when the customer
    // has no price type.
    scope.launch { reloadCartPricing(state.customerTipeHarga ?: "STANDARD") }
    // Focus returns to the item code input after choosing.
    updateFocusTarget(FocusTarget.Kode)
}

/** Cari pelanggan dari kode yang diketik; kode kosong = pelanggan umum, tak ditemukan = buka cari. */
fun PenjualanViewModel.addCustomerFromKodeInput() {
    val kode = state.customerKode.trim()
    // "000" is treated like an empty code and selects the general customer.
    if (kode.isEmpty() || kode == "000") { pilihCustomer(null); return }
    scope.launch {
        // A failed lookup is handled the same as a customer that was not found.
        val c = runCatching { customerRepository.getCustomerByKode(kode) }.getOrNull()
        if (c != null) pilihCustomer(c)
        else {
            notify("Pelanggan '$kode' tidak ditemukan", ToastLevel.Warning)
            openFindCustomer()
        }
    }
}

/**
 * A separate JVM name keeps this function from clashing with the extension, which compiles to the
 * same static signature.
 */
@JvmName("addCustomerFromKodeInputVm")
fun addCustomerFromKodeInput(viewModel: PenjualanViewModel) = viewModel.addCustomerFromKodeInput()

fun PenjualanViewModel.openFindCustomer() { state = state.copy(isFindCustomerVisible = true) }
fun PenjualanViewModel.closeFindCustomer() { state = state.copy(isFindCustomerVisible = false) }

fun PenjualanViewModel.closeCustomerSheet() { state = state.copy(isAddCustomerVisible = false) }
