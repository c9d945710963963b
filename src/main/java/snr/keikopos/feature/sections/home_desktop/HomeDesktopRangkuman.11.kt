package snr.keikopos.feature.sections.home_desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import kotlinx.datetime.LocalDate
import snr.keikopos.models.DashboardModel
import snr.keikopos.shared.repository.DashboardRepository
import snr.keikopos.shared.repository.JualRepository

// State getters and setters for the summary values, a chart point helper,
// a wrapper that forwards the summary arguments to the main composable, and
// a drawing helper for the dashed reference line on the sales card.

@Composable
private fun HomeDesktopRangkumanRestart(
    dashboardRepository: DashboardRepository,
    jualRepository: JualRepository,
    belumSinkron: Int,
    notaPending: Int,
    stokMenipis: Int,
    onBukaDashboard: () -> Unit,
    onTugasTools: () -> Unit,
    onTugasPenjualan: () -> Unit,
    onTugasBarang: () -> Unit,
    onNavigateBagian: (HomeDesktopBagian) -> Unit,
    onHitungKas: () -> Unit,
    onBukaPending: () -> Unit
){
    // Arguments are passed by position, and several share a type (three Ints, many () -> Unit).
    // Reordering the callee's parameters would silently swap them, so keep both lists in the same
    // order.
    HomeDesktopRangkuman(
        dashboardRepository,
        jualRepository,
        belumSinkron,
        notaPending,
        stokMenipis,
        onBukaDashboard,
        onTugasTools,
        onTugasPenjualan,
        onTugasBarang,
        onNavigateBagian,
        onHitungKas,
        onBukaPending
    )
}

/**
 * Each accessor goes through the state's value, so a write here recomposes whatever reads that
 * state.
 */
private fun getHariIni(hariIni: MutableState<DashboardModel>): DashboardModel { return hariIni.value }
private fun setHariIni(hariIni: MutableState<DashboardModel>, _hariIni: DashboardModel) { hariIni.value = _hariIni }
private fun getKemarin(kemarin: MutableState<DashboardModel>): DashboardModel { return kemarin.value }
private fun setKemarin(kemarin: MutableState<DashboardModel>, _kemarin: DashboardModel) { kemarin.value = _kemarin }
private fun getMingguLalu(mingguLalu: MutableState<DashboardModel>): DashboardModel { return mingguLalu.value }
private fun setMingguLalu(mingguLalu: MutableState<DashboardModel>, _mingguLalu: DashboardModel) { mingguLalu.value = _mingguLalu }
private fun getGrafik(grafik: MutableState<List<TitikHari>>): List<TitikHari> { return grafik.value }
private fun setGrafik(grafik: MutableState<List<TitikHari>>, _terlaris: List<TitikHari>) { grafik.value = _terlaris }
private fun getTerlaris(terlaris: MutableState<List<BarangLaris>>): List<BarangLaris> { return terlaris.value }
private fun setTerlaris(terlaris: MutableState<List<BarangLaris>>, _terlaris: List<BarangLaris>) { terlaris.value = _terlaris }
private fun getPerKasir(perKasir: MutableState<List<KasirRingkas>>): List<KasirRingkas> { return perKasir.value }
private fun setPerKasir(perKasir: MutableState<List<KasirRingkas>>, _perKasir: List<KasirRingkas>) { perKasir.value = _perKasir }
private fun getNotaTerakhir(notaTerakhir: MutableState<List<NotaRingkas>>): List<NotaRingkas> { return notaTerakhir.value }
private fun setNotaTerakhir(notaTerakhir: MutableState<List<NotaRingkas>>, _notaTerakhir: List<NotaRingkas>) { notaTerakhir.value = _notaTerakhir }
/**
 * MutableIntState is read and written through intValue, which keeps the Int unboxed.
 */
private fun getMuatUlang(muatUlang: MutableIntState): Int { return muatUlang.intValue }
private fun setMuatUlang(muatUlang: MutableIntState, _muatUlang: Int) { muatUlang.intValue = _muatUlang }
private fun getSedangMuat(sedangMuat: MutableState<Boolean>): Boolean { return sedangMuat.value }
private fun setSedangMuat(sedangMuat: MutableState<Boolean>, _sedangMuat: Boolean) { sedangMuat.value = _sedangMuat }
private fun getTitikCache(titikCache: MutableState<List<TitikGrafikDB>>): List<TitikGrafikDB> { return titikCache.value }
private fun setTitikCache(titikCache: MutableState<List<TitikGrafikDB>>, _titikCache: List<TitikGrafikDB>) { titikCache.value = _titikCache }
private fun getBatangTerpilih(batangTerpilih: MutableState<Int?>): Int? { return batangTerpilih.value }
private fun setBatangTerpilih(batangTerpilih: MutableState<Int?>, _batangTerpilih: Int?) { batangTerpilih.value = _batangTerpilih }
private fun nilaiTitikGrafik(it: LocalDate): Double { return 0.0 }

// Dashed horizontal line at the height of the average value.
private fun DrawScope.garisRataRata(rata: Double, rasioRata: Float) {
    // No line is drawn when the average is zero or negative.
    if (rata > 0) {
        // Compose's canvas y grows downward, so the ratio is measured up from the bottom edge.
        // With height 200 and ratio 0.25, y = 200 - 50 = 150; ratio 1 lands on the top edge.
        val y = size.height - size.height * rasioRata
        // The dashes are 8 px drawn and 8 px skipped, starting at phase 0. The stroke width is
        // given in dp and converted, so it scales with screen density.
        drawLine(
            color = Color(0xFFB7C6DE).copy(alpha = 0.45f),
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f), 0f),
        )
    }
}

// Tapping the already selected bar clears the selection.
private fun pilihBatang(dipilih: Boolean, i: Int, batangTerpilih: MutableState<Int?>){
    // Passing dipilih = true stores null, so no bar is selected. Otherwise index i replaces any
    // earlier selection.
    setBatangTerpilih(batangTerpilih, if (dipilih) null else i) }
