package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.time.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.todayIn
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.NavigationItem
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.models.DashboardModel
import snr.keikopos.shared.repository.DashboardRepository
import snr.keikopos.shared.repository.JualRepository

@Composable
fun HomeDesktopRangkuman(
    dashboardRepository: DashboardRepository,
    jualRepository: JualRepository,
    belumSinkron: Int,
    notaPending: Int,
    stokMenipis: Int,
    onBukaDashboard: () -> Unit,
    onTugasTools: () -> Unit,
    onTugasPenjualan: () -> Unit,
    onTugasBarang: () -> Unit,
    onNavigateBagian: (NavigationItem) -> Unit,
    onHitungKas: () -> Unit,
    onBukaPending: (() -> Unit)? = {}
) {
    // This stays null until the first load finishes, and it is null again whenever that day's
    // fetch fails. The cards receive null in both cases.
    var hariIni by remember { mutableStateOf<DashboardModel?>(null) }
    var kemarin by remember { mutableStateOf<DashboardModel?>(null) }
    var mingguLalu by remember { mutableStateOf<DashboardModel?>(null) }
    var grafik by remember { mutableStateOf<List<TitikHari>>(emptyList()) }
    var terlaris by remember { mutableStateOf<List<BarangLaris>>(emptyList()) }
    var perKasir by remember { mutableStateOf<List<KasirRingkas>>(emptyList()) }
    var notaTerakhir by remember { mutableStateOf<List<NotaRingkas>>(emptyList()) }
    // Only changes to this counter matter. Each increment from `onMuatUlang` restarts the
    // LaunchedEffect below.
    var muatUlang by remember { mutableIntStateOf(0) }
    var sedangMuat by remember { mutableStateOf(true) }
    // This holds the last raw points so a reload with identical data skips rebuilding `grafik`.
    var titikCache by remember { mutableStateOf<List<TitikGrafikDB>>(emptyList()) }

    // Muat data saat pertama tampil dan setiap kali `muatUlang` bertambah.
    LaunchedEffect(muatUlang) {
        sedangMuat = true
        val tz = TimeZone.currentSystemDefault()
        val hari = Clock.System.todayIn(tz)

        // Tiga snapshot ringkas: hari ini, kemarin, dan hari yang sama minggu lalu.
        // Kegagalan satu panggilan tidak menghentikan yang lain.
        hariIni = ambilDashboard(dashboardRepository, hari)
        kemarin = ambilDashboard(dashboardRepository, hari.minus(1, DateTimeUnit.DAY))
        mingguLalu = ambilDashboard(dashboardRepository, hari.minus(7, DateTimeUnit.DAY))

        // Grafik 30 hari: agregat per hari dari JualDao (penjualan + nota), lalu dipetakan
        // jadi titik per hari. Agregat yang gagal dianggap kosong.
        val rentang = rentangGrafik(hari, 30)
        // The range is turned into date strings so whole days can be bracketed with 00:00:00 and
        // 23:59:59 below.
        val dari = rentang.first().toString()
        val sampai = rentang.last().toString()
        // This outer catch covers getting the DAO and building the points. The inner catches turn
        // a failed half into an empty list, so the chart can still be built from the other
        // aggregate.
        val titikBaru = try {
            val jualDao = DatabaseHelper.database.jualDao()
            val penjualan = try {
                jualDao.selectPenjualanPerTanggal("$dari 00:00:00", "$sampai 23:59:59")
            } catch (e: Throwable) {
                println("[HomeDesktop] agregat penjualan gagal: ${e.message}")
                emptyList()
            }
            val nota = try {
                jualDao.selectNotaPerTanggal("$dari 00:00:00", "$sampai 23:59:59")
            } catch (e: Throwable) {
                println("[HomeDesktop] agregat nota gagal: ${e.message}")
                emptyList()
            }
            titikGrafikDari(penjualan, nota, rentang)
        } catch (e: Throwable) {
            println("[HomeDesktop] agregat grafik gagal: ${e.message}")
            emptyList()
        }
        // Grafik hanya diganti bila ada titik baru yang berbeda dari cache.
        if (titikBaru.isNotEmpty() && titikBaru != titikCache) {
            // An empty result means every aggregate failed or nothing came back. In that case the
            // previous chart stays on screen instead of being cleared.
            titikCache = titikBaru
            grafik = titikBaru.map { t ->
                TitikHari(
                    label = labelTitikGrafik(t.tanggal, hari, 30),
                    total = t.penjualan,
                    isHariIni = t.tanggal == hari,
                    tanggal = t.tanggal.toString(),
                    labaKotor = t.labaKotor
                )
            }
        }

        // hari ini 00:00:00 .. 23:59:59
        val detail = "${hari} 00:00:00"
        val detailSampai = "${hari} 23:59:59"

        // Barang terlaris: 5 teratas menurut nilai.
        terlaris = try {
            DatabaseHelper.database.jualDao()
                .selectTopProductsByValue(detail, detailSampai, 5)
                .map {
                    // A null or blank product name falls back to the product code.
                    val nama = it.namaBarang?.takeIf { n -> n.isNotBlank() } ?: it.kodeBarang
                    BarangLaris(nama = nama, qty = it.totalQty, total = it.totalNilai)
                }
        } catch (e: Throwable) {
            println("[HomeDesktop] selectTopProductsByValue gagal: ${e.message}")
            emptyList()
        }

        // Penjualan per kasir: header nota hari ini dikelompokkan per user, lalu diurutkan menurun.
        perKasir = try {
            DatabaseHelper.database.jualDao()
                .selectHeadsByPeriod(detail, detailSampai)
                .groupBy { it.userId?.takeIf { u -> u.isNotBlank() } ?: "-" }
                .map { (userId, heads) ->
                    KasirRingkas(
                        userId = userId,
                        jumlahNota = heads.size,
                        total = heads.sumOf { it.total },
                        tunai = heads.sumOf { it.tunai ?: 0.0 }
                    )
                }
                .sortedByDescending { it.total }
        } catch (e: Throwable) {
            println("[HomeDesktop] selectHeadsByPeriod gagal: ${e.message}")
            emptyList()
        }

        // Nota terakhir: 5 nota terbaru dalam 30 hari terakhir.
        notaTerakhir = try {
            // The start is 30 days before today and the end is today's last second, so the window
            // covers 31 calendar days.
            val dariNota = "${hari.minus(30, DateTimeUnit.DAY)} 00:00:00"
            jualRepository.getRecentSales(1, 5, dari = dariNota, sampai = detailSampai)
                ?.items
                ?.map {
                    NotaRingkas(
                        noTrx = it.noTrx,
                        customer = it.namaCustomer?.takeIf { c -> c.isNotBlank() } ?: "Umum",
                        jam = it.tanggal?.takeIf { t -> t.length >= 16 }?.substring(11, 16) ?: "",
                        total = it.total ?: 0.0,
                        lunas = it.lunas == true
                    )
                }
                ?: emptyList()
        } catch (e: Throwable) {
            println("[HomeDesktop] getRecentSales gagal: ${e.message}")
            emptyList()
        }

        sedangMuat = false
    }

    val wide = CommonUiDimens.isWideScreen()
    val tz = TimeZone.currentSystemDefault()
    // This date is recomputed on every recomposition, but `hari` is fixed when a load starts.
    // After midnight the header can show the new day while the chart and cards still show the old
    // one, until `muatUlang` changes.
    val tanggal = labelTanggalPanjang(Clock.System.now().toLocalDateTime(tz).date)

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
    ) {
        if (wide) {
            // ───── Desktop lebar: baris atas = kartu penjualan (lebar) + KPI dan tugas (sempit) ─────
            val rowHeight = 430.dp
            // The fixed height gives `fillMaxHeight` and the `weight(1f)` on DeskPerluDikerjakan a
            // bounded height to divide. Without it the task card could not fill the space below
            // the KPI column.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(rowHeight),
                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                verticalAlignment = Alignment.Top
            ) {
                // Weights 2f and 1f split the width left after spacing into two thirds for the
                // sales card and one third for the side column.
                Box(
                    modifier = Modifier
                        .weight(2f)
                        .fillMaxHeight()
                ) {
                    KartuPenjualanHariIni(
                        hariIni = hariIni,
                        kemarin = kemarin,
                        mingguLalu = mingguLalu,
                        grafik = grafik,
                        notaPending = notaPending,
                        tanggal = tanggal,
                        onBukaDashboard = onBukaDashboard,
                        onMuatUlang = { muatUlang++ },
                        sedangMuat = sedangMuat,
                        modifier = Modifier
                            .fillMaxWidth()
                            .fillMaxHeight()
                    )
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                ) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .fillMaxHeight(),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
                    ) {
                        KolomKpi(hariIni)
                        // Perlu dikerjakan mengisi sisa tinggi kolom di bawah KPI.
                        DeskPerluDikerjakan(
                            belumSinkron = belumSinkron,
                            notaPending = notaPending,
                            stokMenipis = stokMenipis,
                            onTugasTools = onTugasTools,
                            onTugasPenjualan = onTugasPenjualan,
                            onTugasBarang = onTugasBarang,
                            onBukaPending = onBukaPending,
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth()
                        )
                    }
                }
            }
        } else {
            // ───── Jendela sempit: susun vertikal ─────
            KartuPenjualanHariIni(
                hariIni = hariIni,
                kemarin = kemarin,
                mingguLalu = mingguLalu,
                grafik = grafik,
                notaPending = notaPending,
                tanggal = tanggal,
                onBukaDashboard = onBukaDashboard,
                onMuatUlang = { muatUlang++ },
                sedangMuat = sedangMuat
            )
            KolomKpi(hariIni)
            // There is no weight here, because the vertical stack has no bounded height to share
            // out.
            DeskPerluDikerjakan(
                belumSinkron = belumSinkron,
                notaPending = notaPending,
                stokMenipis = stokMenipis,
                onTugasTools = onTugasTools,
                onTugasPenjualan = onTugasPenjualan,
                onTugasBarang = onTugasBarang,
                onBukaPending = onBukaPending,
                modifier = Modifier.fillMaxWidth()
            )
        }

        // Kartu ringkasan, selebar penuh.
        KartuRingkasan(hariIni)

        // Shortcut bagian hanya tampil di layar lebar.
        if (wide) {
            DeskShortcutBagian(onNavigateBagian = onNavigateBagian, onHitungKas = onHitungKas)
        }

        // Tiga kartu sejajar dengan tinggi tetap di layar lebar; bertumpuk di layar sempit.
        if (wide) {
            val tinggiBaris = 282.dp
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                verticalAlignment = Alignment.Top
            ) {
                // Equal weights give each card a third of the width. The shared fixed height keeps
                // the three cards level whatever their item count.
                Box(modifier = Modifier.weight(1f).height(tinggiBaris)) {
                    KartuTerlaris(items = terlaris)
                }
                Box(modifier = Modifier.weight(1f).height(tinggiBaris)) {
                    KartuPerKasir(items = perKasir)
                }
                Box(modifier = Modifier.weight(1f).height(tinggiBaris)) {
                    KartuNotaTerakhir(items = notaTerakhir)
                }
            }
        } else {
            KartuTerlaris(items = terlaris)
            KartuPerKasir(items = perKasir)
            KartuNotaTerakhir(items = notaTerakhir)
        }
    }
}

/**
 * Ambil satu snapshot ringkas untuk satu tanggal lewat DashboardRepository.getDashboardData.
 * Best-effort: kembalikan null bila gagal agar satu tanggal tidak menjatuhkan rangkuman.
 */
private suspend fun ambilDashboard(repo: DashboardRepository, tanggal: LocalDate): DashboardModel? =
    try {
        // Range satu hari penuh
        repo.getDashboardData("$tanggal 00:00:00", "$tanggal 23:59:59")
    } catch (e: Throwable) {
        // The failure is only printed. Callers get null and must treat it like "no data" for that
        // date.
        println("[HomeDesktop] getDashboardData($tanggal) gagal: ${e.message}")
        null
    }
