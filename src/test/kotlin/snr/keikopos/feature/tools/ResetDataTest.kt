/*
 * Runs resetDataJob on the TokoStokUji shop after stock usage and production. It checks through
 * dataLaporan that today's Penggunaan Stok and Mutasi Stok reports go from filled to empty.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.mutableStateOf
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import snr.keikopos.feature.laporan.filter
import snr.keikopos.feature.laporan.helper.todayStr
import snr.keikopos.feature.sections.dataLaporan
import snr.keikopos.feature.transaksi.penjualan.jalankanTutupPesan
import snr.keikopos.feature.transaksi.transfer_stock.TokoStokUji
import snr.keikopos.global.ToastLevel

/** Reset transaksi dari Kelola Database: penggunaan stok dan SPK ikut terhapus dari laporan stok. */
class ResetDataTest {
    /**
     * TokoStokUji supplies the database, the report switcher and the message host used below.
     */
    private val toko = TokoStokUji()

    @AfterTest
    fun tutup() = toko.tutup()

    @Test
    fun resetMenghapusPenggunaanDanProduksi() {
        toko.pakaiDanProduksi()
        // Today-only filter; the !! requires dataLaporan to know the report name.
        fun data(nama: String) = dataLaporan(nama, filter(todayStr(), todayStr()), toko.switcher)!!
        // Bahan SPK yang dibatalkan sudah kembali: BRS keluar 1 (SPK selesai), stok awal 20.
        assertEquals(listOf("BRS" to "1", "GLA" to "3"), data("Penggunaan Stok").rows.map { it[1] to it[4] })
        // The BRS row reads 20, 1 and 19, that is, 20 minus the 1 taken out.
        assertEquals(listOf("20", "1", "19"), data("Mutasi Stok").rows.first { it[0] == "BRS" }.let { listOf(it[3], it[5], it[6]) })
        // resetDataJob gets the block's receiver as its scope and toko.host as its snackbar host.
        jalankanTutupPesan(toko.host) { resetDataJob(mutableStateOf(false), this, mutableStateOf(ToastLevel.Info), toko.host) }
        assertEquals(emptyList(), data("Penggunaan Stok").rows)
        assertEquals(emptyList(), data("Mutasi Stok").rows)
    }
}
