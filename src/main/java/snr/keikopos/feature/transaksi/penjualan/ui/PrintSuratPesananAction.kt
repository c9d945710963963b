/*
 * Starts the print work in a coroutine on the given scope, so invoking the action returns at once.
 * The order's detail rows are loaded and mapped to cart models. They are then joined with the
 * unit-weight map, the customer's documents, the session user name and the active PPN type to
 * build the document data. Print failures come back as a failed Result, while exceptions thrown
 * inside the block are caught separately.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.dao.pelangganDokumen
import snr.keikopos.db.dao.petaBeratSatuan
import snr.keikopos.db.entities.JualOrderHeadEntity
import snr.keikopos.feature.transaksi.penjualan.cetakSuratPesanan
import snr.keikopos.feature.transaksi.penjualan.toCartModel
import snr.keikopos.feature.transaksi.penjualan.toSuratPesananData
import snr.keikopos.feature.transaksi.penjualan.tipePpnAktif
import snr.keikopos.shared.repository.JualOrderRepository

// Cetak Surat Pesanan untuk order ini, lalu tampilkan hasilnya lewat snackbar.
internal class PrintSuratPesananAction(
    private val scope: CoroutineScope,
    private val repository: JualOrderRepository,
    private val order: JualOrderHeadEntity,
    private val sessionManager: SessionManager,
    private val delivered: Boolean,
    private val snackbarHostState: SnackbarHostState,
) : () -> Unit {
    override fun invoke() {
        // Each invocation launches its own coroutine, so repeated taps start separate print jobs.
        scope.launch {
            try {
                val detailList = repository.getDetails(order.noOrder)
                val items = detailList.map { detail ->
                    detail.toCartModel(order.noOrder)
                }
                val bundleSizeMap = petaBeratSatuan()
                val dokumenPelanggan = pelangganDokumen(order.customer)
                // The delivered flag only switches the document title; all other data comes from
                // the same sources.
                val printResult = cetakSuratPesanan(
                    order.toSuratPesananData(
                        items = items,
                        judulDokumen = if (delivered) "SURAT PESANAN (TERKIRIM)" else "SURAT PESANAN",
                        bundleSizeMap = bundleSizeMap,
                        dokumenPelanggan = dokumenPelanggan,
                        namaPegawai = sessionManager.getUserName(),
                        tipePpn = tipePpnAktif(),
                    ),
                )
                // A failed result is logged and shown with its message, or with a default text
                // when the message is null. return@launch then skips the success snackbar.
                printResult.exceptionOrNull()?.let { error ->
                    println("[SalesOrder] Gagal mencetak: ${error.message}")
                    snackbarHostState.showSnackbar(
                        message = error.message ?: "Gagal mencetak Surat Pesanan",
                    )
                    return@launch
                }
                snackbarHostState.showSnackbar(message = "Surat Pesanan ${order.noOrder} dikirim ke printer")
            } catch (ex: Exception) {
                // Exceptions from loading, mapping or printing land here. A null message is shown
                // as the text "null" through the string template.
                println("[SalesOrder] Gagal menyiapkan cetakan: ${ex.message}")
                snackbarHostState.showSnackbar(
                    message = "Gagal menyiapkan cetakan: ${ex.message}",
                )
            }
        }
    }
}
