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
    private val toko = TokoStokUji()

    @AfterTest
    fun tutup() = toko.tutup()

    @Test
    fun resetMenghapusPenggunaanDanProduksi() {
        toko.pakaiDanProduksi()
        fun data(nama: String) = dataLaporan(nama, filter(todayStr(), todayStr()), toko.switcher)!!
        assertEquals(listOf("BRS", "GLA"), data("Penggunaan Stok").rows.map { it[1] })
        jalankanTutupPesan(toko.host) { resetDataJob(mutableStateOf(false), this, mutableStateOf(ToastLevel.Info), toko.host) }
        assertEquals(emptyList(), data("Penggunaan Stok").rows)
        assertEquals(emptyList(), data("Mutasi Stok").rows)
    }
}
