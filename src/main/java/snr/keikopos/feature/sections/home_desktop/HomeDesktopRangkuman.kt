/*
 * Builds the desktop home summary screen of a point-of-sale app. It shows a daily sales card with
 * a 30-day bar chart, KPI tiles, a to-do card, shortcut cards and three lists: top items,
 * per-cashier totals and recent receipts. HomeDesktopRangkuman holds all loaded data as remembered
 * Compose state and fills it in one LaunchedEffect keyed on a reload counter. That effect calls
 * DashboardRepository, the jualDao and JualRepository in sequence, and each source has its own
 * try, so a failure leaves only that part empty or unchanged. The results flow down as plain
 * parameters into card composables that only read them; the one exception is the chart selection,
 * which the sales card keeps for itself. Top-level helpers turn per-day numbers into chart points,
 * bar heights, label visibility, percentages and date labels, so the drawing code does little
 * arithmetic beyond clamping.
 */
package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.round
import kotlin.time.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.minus
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.NotaPerTanggal
import snr.keikopos.db.dao.PenjualanPerTanggal
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.sections.MenuRequest
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CommonUiDimens.spacingMd
import snr.keikopos.global.CommonUiDimens.spacingSm
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.DesktopMetrics
import snr.keikopos.global.desktop.labelSumbuTerpusat
import snr.keikopos.global.formatNumber
import snr.keikopos.models.DashboardModel
import snr.keikopos.shared.repository.DashboardRepository
import snr.keikopos.shared.repository.JualRepository
import snr.keikopos.theme.ErrorSoft
import snr.keikopos.theme.OrangeMaterial
import snr.keikopos.theme.SuccessSoft
import snr.keikopos.theme.appPrimary
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.garisLembut
import snr.keikopos.theme.garisTegas
import snr.keikopos.theme.isianLembut
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.successSoft
import snr.keikopos.theme.violet

// ============================================================================
// KOMPONEN GRAFIK BERSAMA + FORMAT.
// Mengubah nilai per-hari jadi urutan titik untuk grafik.
// ============================================================================

/** Nama hari ringkas, indeks 0 = Senin (urutan LocalDate.dayOfWeek.ordinal). */
private val LABEL_HARI = listOf("Sen", "Sel", "Rab", "Kam", "Jum", "Sab", "Min")

/** Nama bulan ringkas (Jan-Des), indeks 0 = Januari. */
private val LABEL_BULAN = listOf(
    "Jan", "Feb", "Mar", "Apr", "Mei", "Jun",
    "Jul", "Agu", "Sep", "Okt", "Nov", "Des",
)

/** Lebar jendela grafik bergulir dashboard (~sebulan). */
const val JUMLAH_HARI_DASHBOARD = 30

/** % perubahan [sekarang] vs [sebelumnya]; 0 saat pembanding nol. */
fun persenPerubahan(sekarang: Double, sebelumnya: Double): Double =
    if (sebelumnya > 0) (sekarang - sebelumnya) / sebelumnya * 100.0 else 0.0

/**
 * Tinggi batang grafik = porsi [nilai] thd [puncak] (0..1).
 * Floor kecil agar hari tanpa penjualan tetap tampak, bukan hilang.
 */
fun tinggiBatangPersen(nilai: Double, puncak: Double): Float {
    // A zero or negative peak leaves nothing to scale against, so every bar gets the same minimum
    // height of 6% instead of a division by zero.
    if (puncak <= 0.0) return 0.06f
    // For example, nilai 250 with puncak 500 gives 0.5, and nilai 0 gives the 0.06 floor. A value
    // above the peak is capped at 1.0, so no bar grows past the chart height.
    return (nilai / puncak).coerceIn(0.06, 1.0).toFloat()
}

/** Posisi garis rata-rata (0..1 dari bawah) thd skala [puncak]; 0 bila tak berarti. */
fun rasioGarisRata(rata: Double, puncak: Double): Float =
    if (puncak <= 0.0) 0f else (rata / puncak).coerceIn(0.0, 1.0).toFloat()

/**
 * Membangun urutan [jumlahHari] titik (lama→baru, [hariIni] terakhir) untuk grafik
 * bergulir. Label adaptif: ≤14 hari pakai nama hari ("Sen"…); panjang
 * (>14) pakai angka tanggal — index terakhir tetap "Hari ini".
 * [labaKotor] diisi per hari + tanggal ISO.
 */
fun bangunTitikGrafik(
    hariIni: LocalDate,
    jumlahHari: Int = 7,
    labaKotor: (LocalDate) -> Double = { 0.0 },
    nilai: (LocalDate) -> Double,
): List<TitikHari> {
    // Counts down from jumlahHari - 1 to 0, so the first element is the oldest day and the last is
    // hariIni. With jumlahHari 7 the offsets are 6, 5, … 0.
    return (jumlahHari - 1 downTo 0).map { mundur ->
        val tanggal = hariIni.minus(mundur, DateTimeUnit.DAY)
        // The today check comes first, so the final point is labelled "Hari ini" even on a long
        // chart.
        val label = when {
            mundur == 0 -> "Hari ini"
            // Past 14 points a weekday name would repeat, so the day-of-month number is used. Up
            // to 14 points the label is LABEL_HARI indexed by dayOfWeek.ordinal, which starts at
            // Monday.
            jumlahHari > 14 -> tanggal.day.toString()
            else -> LABEL_HARI[tanggal.dayOfWeek.ordinal]
        }
        // Both callbacks run once per date. tanggal is stored as the ISO string from
        // LocalDate.toString, which labelTanggalDetail later parses back into a readable label.
        TitikHari(
            label = label,
            nilai = nilai(tanggal),
            hariIni = mundur == 0,
            tanggal = tanggal.toString(),
            labaKotor = labaKotor(tanggal),
        )
    }
}

/** Label sumbu X renggang: pojok kiri-kanan + selang-5 saat padat (>14 titik). */
fun tampilkanLabelGrafik(i: Int, jumlah: Int): Boolean {
    // Up to 14 points every label fits, so each one is shown.
    if (jumlah <= 14) return true
    // The first and last labels are always kept, so both ends of the chart are named.
    if (i == jumlah - 1 || i == 0) return true
    // Counting back from the last point, every fifth point gets a label. For 30 points the
    // labelled indexes are 0, 4, 9, 14, 19, 24 and 29.
    return (jumlah - 1 - i) % 5 == 0
}

/** Rata-rata nilai titik; 0 bila kosong. */
fun rataRataGrafik(grafik: List<TitikHari>): Double =
    if (grafik.isEmpty()) 0.0 else grafik.sumOf { it.nilai } / grafik.size

/** Persen margin kotor dari penjualan bruto; 0 saat penjualan nol. */
fun marginPersen(labaKotor: Double, penjualan: Double): Double =
    if (penjualan > 0.0) labaKotor / penjualan * 100.0 else 0.0

/** Tanggal panjang, mis. "Sen, 3 Mar 2025". */
fun labelTanggalPanjang(hari: LocalDate): String =
    "${LABEL_HARI[hari.dayOfWeek.ordinal]}, ${hari.day} ${LABEL_BULAN[hari.month.ordinal]} ${hari.year}"

/** Tanggal ISO (yyyy-mm-dd) jadi label panjang; [iso] apa adanya bila tak valid. */
fun labelTanggalDetail(iso: String): String {
    // Splitting on "-" must give at least three parts. Any part that is not a plain integer, such
    // as a day part that still carries a time, makes the function return the input unchanged.
    val p = iso.split("-")
    if (p.size < 3) return iso
    val thn = p[0].toIntOrNull() ?: return iso
    val bln = p[1].toIntOrNull() ?: return iso
    // A day part like "07" parses to 7, so the output shows the day without a leading zero.
    val tgl = p[2].toIntOrNull() ?: return iso
    return try {
        // The LocalDate constructor rejects out-of-range values such as month 13 or day 31 in a
        // 30-day month, and the catch turns that into the raw string. LABEL_BULAN[bln - 1] is read
        // only after the date is valid, so its index stays within 0..11.
        val hari = LocalDate(thn, bln, tgl)
        "${LABEL_HARI[hari.dayOfWeek.ordinal]}, $tgl ${LABEL_BULAN[bln - 1]} $thn"
    } catch (_: Throwable) {
        iso
    }
}

/**
 * Loads the home summary data and lays it out either as wide rows or as a single stacked column.
 * belumSinkron, notaPending and stokMenipis come from the caller and are only displayed; every
 * other number is fetched here. onBukaPending may be null, and DeskPerluDikerjakan then turns the
 * unsent-transactions row into a no-op click.
 */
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
    // The three snapshots start null, and the cards render them as zeros until the load assigns
    // them.
    var hariIni by remember { mutableStateOf<DashboardModel?>(null) }
    var kemarin by remember { mutableStateOf<DashboardModel?>(null) }
    var mingguLalu by remember { mutableStateOf<DashboardModel?>(null) }
    // grafik starts empty, so the chart shows its seven-bar placeholder until the first non-empty
    // chart result arrives.
    var grafik by remember { mutableStateOf<List<TitikHari>>(emptyList()) }
    var terlaris by remember { mutableStateOf<List<BarangLaris>>(emptyList()) }
    var perKasir by remember { mutableStateOf<List<KasirRingkas>>(emptyList()) }
    var notaTerakhir by remember { mutableStateOf<List<NotaRingkas>>(emptyList()) }
    // muatUlang is the reload counter. It serves only as the LaunchedEffect key, so its value
    // matters only in that it changes.
    var muatUlang by remember { mutableIntStateOf(0) }
    // sedangMuat starts true, so the refresh button shows its loading state from the first frame.
    // The same flag disables the button, so clicks during a load do not start another run.
    var sedangMuat by remember { mutableStateOf(true) }
    // titikCache holds the last raw chart points, so a reload that produces identical points can
    // skip rebuilding grafik.
    var titikCache by remember { mutableStateOf<List<TitikGrafikDB>>(emptyList()) }

    // Muat data saat pertama tampil dan setiap kali `muatUlang` bertambah.
    LaunchedEffect(muatUlang) {
        // The flag is set again on every run because each refresh starts this block from the top.
        sedangMuat = true
        val tz = TimeZone.currentSystemDefault()
        // Today is read once per run in the system time zone. Every range below uses it, so all
        // parts of one load agree on the date even across midnight.
        val hari = Clock.System.todayIn(tz)

        // Tiga snapshot ringkas: hari ini, kemarin, dan hari yang sama minggu lalu.
        // Kegagalan satu panggilan tidak menghentikan yang lain.
        hariIni = ambilDashboard(dashboardRepository, hari)
        // The calls run one after another. ambilDashboard returns null on failure, so a failed day
        // shows as zeros and its comparison chip reads 0%.
        kemarin = ambilDashboard(dashboardRepository, hari.minus(1, DateTimeUnit.DAY))
        // Going seven days back gives the same weekday last week, which feeds the second
        // comparison chip.
        mingguLalu = ambilDashboard(dashboardRepository, hari.minus(7, DateTimeUnit.DAY))

        // Grafik 30 hari: agregat per hari dari JualDao (penjualan + nota), lalu dipetakan
        // jadi titik per hari. Agregat yang gagal dianggap kosong.
        val rentang = rentangGrafik(hari, 30)
        // rentang holds 30 dates, oldest first: the first is 29 days before today and the last is
        // today. Both ends become whole-day timestamp bounds below.
        val dari = rentang.first().toString()
        val sampai = rentang.last().toString()
        val titikBaru = try {
            // Getting the DAO sits inside the outer try, so a database access failure also ends as
            // an empty result instead of stopping the effect.
            val jualDao = DatabaseHelper.database.jualDao()
            val penjualan = try {
                // Each aggregate query has its own try, so one failing query still lets the other
                // result be used.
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
            // titikGrafikDari returns an empty list only when both aggregates are empty. Otherwise
            // it returns one point per date in rentang.
            titikGrafikDari(penjualan, nota, rentang)
        } catch (e: Throwable) {
            println("[HomeDesktop] agregat grafik gagal: ${e.message}")
            emptyList()
        }
        // Grafik hanya diganti bila ada titik baru yang berbeda dari cache.
        if (titikBaru.isNotEmpty() && titikBaru != titikCache) {
            // The cache is updated before grafik, so the next run compares against these raw
            // points.
            titikCache = titikBaru
            // Uses a fixed length of 30, so labelTitikGrafik gives day numbers for every point
            // except today's "Hari ini". The today mark compares LocalDate values, not strings.
            grafik = titikBaru.map { t ->
                TitikHari(
                    label = labelTitikGrafik(t.tanggal, hari, 30),
                    nilai = t.penjualan,
                    hariIni = t.tanggal == hari,
                    tanggal = t.tanggal.toString(),
                    labaKotor = t.labaKotor
                )
            }
        }

        // hari ini 00:00:00 .. 23:59:59
        val detail = "${hari} 00:00:00"
        // Today's whole-day bounds, shared by the top-items and per-cashier queries.
        val detailSampai = "${hari} 23:59:59"

        // Barang terlaris: 5 teratas menurut nilai.
        terlaris = try {
            // Asks for the five items with the highest sales value within today's range.
            DatabaseHelper.database.jualDao()
                .selectTopProductsByValue(detail, detailSampai, 5)
                .map {
                    // A null or blank name falls back to the item code, so every row has some
                    // text.
                    val nama = it.namaBarang?.takeIf { n -> n.isNotBlank() } ?: it.kodeBarang
                    BarangLaris(nama = nama, qty = it.totalQty, total = it.totalNilai)
                }
        } catch (e: Throwable) {
            println("[HomeDesktop] selectTopProductsByValue gagal: ${e.message}")
            emptyList()
        }

        // Penjualan per kasir: header nota hari ini dikelompokkan per user, lalu diurutkan menurun.
        perKasir = try {
            // Today's receipt headers are grouped by userId, and every null or blank id falls into
            // one "-" group. Each group gives its receipt count, its summed total and its summed
            // tunai (null counted as 0), and the groups are sorted by total, highest first.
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
            // This range starts 30 days before today, one day earlier than the chart's first date,
            // and ends at today's 23:59:59.
            val dariNota = "${hari.minus(30, DateTimeUnit.DAY)} 00:00:00"
            // A null result or a null items list becomes an empty list through the elvis at the
            // end.
            jualRepository.getRecentSales(1, 5, dari = dariNota, sampai = detailSampai)
                ?.items
                ?.map {
                    // A blank customer falls back to "Umum". jam is characters 11 to 15 of the
                    // timestamp, which for "yyyy-mm-dd HH:mm:ss" is "HH:mm", and it stays empty
                    // when the string is shorter than 16 characters. A null total becomes 0, and
                    // lunas is true only when the field is exactly true.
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

        // Every section above catches its own errors, so a failure in any one of them does not
        // skip clearing the flag.
        sedangMuat = false
    }

    // The choice between the two layouts is made again on each recomposition, so resizing the
    // window switches between them.
    val wide = CommonUiDimens.isWideScreen()
    val tz = TimeZone.currentSystemDefault()
    // The header date is read from the clock at composition time, separately from the date the
    // load used.
    val tanggal = labelTanggalPanjang(Clock.System.now().toLocalDateTime(tz).date)

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
    ) {
        if (wide) {
            // ───── Desktop lebar: baris atas = kartu penjualan (lebar) + KPI dan tugas (sempit) ─────
            val rowHeight = 430.dp
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(rowHeight),
                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                verticalAlignment = Alignment.Top
            ) {
                // Weights of 2 and 1 give the sales card two thirds of the row width.
                Box(
                    modifier = Modifier
                        .weight(2f)
                        .fillMaxHeight()
                ) {
                    // onMuatUlang increments the counter, which restarts the LaunchedEffect above
                    // and refetches every section.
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
                        // The KPI tiles come first. The to-do card below has weight 1, so it fills
                        // the rest of the 430dp column.
                        KolomKpi(hariIni)
                        // Perlu dikerjakan mengisi sisa tinggi kolom di bawah KPI.
                        DeskPerluDikerjakan(
                            belumSinkron = belumSinkron,
                            notaPending = notaPending,
                            stokMenipis = stokMenipis,
                            onTugasTools = onTugasTools,
                            onTugasPenjualan = onTugasPenjualan,
                            onTugasBarang = onTugasBarang,
                            onTugasPending = onBukaPending,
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
            // In the narrow layout the same cards stack with content-based heights, and no
            // shortcut row is shown.
            KolomKpi(hariIni)
            DeskPerluDikerjakan(
                belumSinkron = belumSinkron,
                notaPending = notaPending,
                stokMenipis = stokMenipis,
                onTugasTools = onTugasTools,
                onTugasPenjualan = onTugasPenjualan,
                onTugasBarang = onTugasBarang,
                onTugasPending = onBukaPending,
                modifier = Modifier.fillMaxWidth()
            )
        }

        // Kartu ringkasan, selebar penuh.
        KartuRingkasan(hariIni)

        // Shortcut bagian hanya tampil di layar lebar.
        if (wide) {
            // No hak is passed here, so DeskShortcutBagian shows every shortcut card.
            DeskShortcutBagian(onNavigate = onNavigateBagian, onHitungKas = onHitungKas)
        }

        // Tiga kartu sejajar dengan tinggi tetap di layar lebar; bertumpuk di layar sempit.
        if (wide) {
            // The three list cards share one fixed height, so their edges align even when their
            // row counts differ.
            val tinggiBaris = 282.dp
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                verticalAlignment = Alignment.Top
            ) {
                Box(modifier = Modifier.weight(1f).height(tinggiBaris)) {
                    KartuTerlaris(daftar = terlaris)
                }
                Box(modifier = Modifier.weight(1f).height(tinggiBaris)) {
                    KartuPerKasir(items = perKasir)
                }
                Box(modifier = Modifier.weight(1f).height(tinggiBaris)) {
                    KartuNotaTerakhir(items = notaTerakhir)
                }
            }
        } else {
            KartuTerlaris(daftar = terlaris)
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
        // The failure is printed to stdout with the date and turned into null, which callers show
        // as zeros.
        println("[HomeDesktop] getDashboardData($tanggal) gagal: ${e.message}")
        null
    }


/**
 * Label sumbu-X grafik:
 *  - hari yang sama dengan [hari] → "Hari ini"
 *  - lebih dari 14 poin → nomor tanggalnya saja
 *  - selain itu → nama hari singkat ("Sen", "Sel", ...)
 */
private fun labelTitikGrafik(tanggal: LocalDate, hari: LocalDate, jumlahHari: Int): String =
    if (tanggal == hari) "Hari ini"
    else if (jumlahHari > 14) "${tanggal.day}"
    else LABEL_HARI[tanggal.dayOfWeek.ordinal]

/** Kartu ringkasan penjualan hari ini. */
@Composable
private fun KartuPenjualanHariIni(
    hariIni: DashboardModel?,
    kemarin: DashboardModel?,
    mingguLalu: DashboardModel?,
    grafik: List<TitikHari>,
    notaPending: Int,
    tanggal: String,
    onBukaDashboard: () -> Unit,
    onMuatUlang: () -> Unit,
    sedangMuat: Boolean,
    modifier: Modifier = Modifier
) {
    // Missing snapshots count as 0, so the hero figure and both delta chips still render.
    val total = hariIni?.totalSales ?: 0.0
    val totalKemarin = kemarin?.totalSales ?: 0.0
    val totalMingguLalu = mingguLalu?.totalSales ?: 0.0
    // Balok terpilih untuk tooltip.
    val titikDipilih = remember { mutableStateOf<TitikHari?>(null) }
    // countSales is the receipt count as a Double. It is shown as the "nota" figure and divides
    // the total for the average: 600,000 over 4 receipts gives 150,000.
    val tkrRataRata = hariIni?.countSales ?: 0.0
    // Avg transaksi (rata‑rata per nota); NOL kalau belum ada nota hari ini.
    val average = if (tkrRataRata > 0) total / tkrRataRata else 0.0
    // Porsi cardSales dari total omzet, dijepit 0–100; penyebut 1 saat omzet 0 agar hasil = 0 (bukan NaN).
    val totalTunai = hariIni?.cardSales ?: 0.0
    // For example, total 2,000,000 with cardSales 500,000 gives 25. A zero total uses denominator
    // 1, so the result stays 0, and the clamp keeps any value inside 0..100.
    val penyebut = if (total > 0) total else 1.0
    val persenNonCash = (totalTunai / penyebut * 100.0).coerceIn(0.0, 100.0)

    // titikDipilih is remembered here as a point rather than an index, so it outlives a new grafik
    // list. IsiKartuPenjualanHariIni converts it to an index.
    CommonSurfaceCard(modifier) {
        // The arguments are positional and must follow IsiKartuPenjualanHariIni's parameter order.
        // countSales and average fill nota and rataNota. totalTunai, the cardSales value, goes
        // last into tunai, which the card prints under the non-cash caption.
        IsiKartuPenjualanHariIni(grafik,tanggal,sedangMuat,onMuatUlang,onBukaDashboard,total,totalKemarin,totalMingguLalu,hariIni,titikDipilih,tkrRataRata,average,notaPending,persenNonCash,totalTunai)
    }
    }
/**
 * Shows a coloured arrow and the percent change against one comparison value, followed by the
 * label and the comparison amount. A zero or positive change counts as up, so a zero comparison
 * (persenPerubahan gives 0) shows a green "▲ 0%". The percent is rounded to one decimal and
 * printed without a sign because the arrow carries the direction: 900,000 against 1,200,000 gives
 * -25, shown as "▼ 25%".
 */
@Composable
private fun DeltaChip(label: String, sekarang: Double, pembanding: Double) {
    val persen = persenPerubahan(sekarang, pembanding)
    val naik = persen >= 0.0
    val warna = if (naik) successSoft else errorSoft
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Panah + persen sebaris
        Text(
            "${if (naik) "▲" else "▼"} ${formatNumber(kotlin.math.abs(kotlin.math.round(persen * 10) / 10))}%",
            color = warna,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.width(4.dp))
        Text(
            "$label (${formatNumber(pembanding)})",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = DesktopMetrics.fsEyebrow,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Body of the daily sales card on the desktop home page: today's sales, gross profit and margin,
// the sales chart and the payment split.
@Composable
private fun kartuPenjualanHariIni(
    grafik: List<TitikHari>,
    tanggal: String,
    sedangMuat: Boolean,
    onRefresh: () -> Unit,
    onBukaDashboard: () -> Unit,
    sekarang: Double,
    sebelumnya: Double,
    pekanLalu: Double,
    tunai: Double,
    hariIni: DashboardModel?,
    batangTerpilih: MutableState<Int?>,
    nota: Double,
    rataNota: Double,
    notaPending: Int,
    persenNonTunai: Double
) {
    // Stacks five rows from top to bottom: the header, the hero figures, the chart with its labels
    // and detail line, the stats strip, and the payment split bar with captions.
    Column(Modifier.fillMaxWidth().padding(spacingMd)) {
        // Baris 1 — eyebrow + tanggal + aksi (refresh, buka Dashboard)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "PENJUALAN HARI INI",
                fontSize = DesktopMetrics.fsEyebrow, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurfaceVariant, letterSpacing = 0.9.sp,
                maxLines = 1, softWrap = false, lineHeight = DesktopMetrics.fsEyebrow
            )
            Spacer(Modifier.width(spacingSm))
            Text(tanggal, fontSize = DesktopMetrics.fsEyebrow, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis, lineHeight = DesktopMetrics.fsEyebrow)
            Spacer(Modifier.weight(1f))
            // The refresh button is disabled and shows a spinner while sedangMuat is true, so this
            // button starts only one load at a time.
            CustomIconButton(
                Icons.Default.Refresh, onRefresh,
                contentDescription = "Refresh data Home", size = 32.dp, enabled = !sedangMuat, loading = sedangMuat,
                tooltip = "Muat ulang angka Home"
            )
            CustomIconButton(
                Icons.AutoMirrored.Filled.ShowChart, onBukaDashboard,
                contentDescription = "Buka Dashboard", size = 32.dp, tooltip = "Buka Dashboard (angka lengkap + periode)"
            )
        }
        Spacer(Modifier.height(spacingSm))

        // Baris 2 — hero: nilai besar + delta kiri, laba kanan
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
            Column(Modifier.weight(1f)) {
                // The hero amount is today's total from the dashboard snapshot, not the value of
                // today's chart point.
                Text(
                    "Rp ${formatNumber(sekarang)}",
                    fontSize = 32.sp, fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(2.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(spacingSm), verticalAlignment = Alignment.Top) {
                    // Each chip compares today's total with one earlier snapshot: yesterday, then
                    // the same weekday last week.
                    DeltaChip("vs kemarin", sekarang, sebelumnya)
                    DeltaChip("vs minggu lalu", sekarang, pekanLalu)
                }
            }
            Spacer(Modifier.width(spacingSm))
            Column(horizontalAlignment = Alignment.End) {
                Text("LABA KOTOR", fontSize = DesktopMetrics.fsEyebrow, fontWeight = FontWeight.Bold, letterSpacing = 0.7.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    softWrap = false, maxLines = 1, lineHeight = DesktopMetrics.fsEyebrow)
                // Gross profit comes from the snapshot and is 0 when no snapshot was loaded.
                val labaKotor = hariIni?.labaKotor ?: 0.0
                Text(
                    "Rp ${formatNumber(labaKotor)}",
                    fontSize = 17.sp, fontWeight = FontWeight.Bold, color = successSoft,
                    softWrap = false, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                // The margin is rounded to one decimal: profit 300,000 on sales 1,200,000 gives
                // 25.0, and zero sales give 0.
                val margin = round(marginPersen(labaKotor, sekarang) * 10) / 10
                Text(
                    "margin ${formatNumber(margin)}%",
                    fontSize = DesktopMetrics.fsEyebrow, color = MaterialTheme.colorScheme.onSurfaceVariant, softWrap = false, maxLines = 1, lineHeight = DesktopMetrics.fsEyebrow,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        Spacer(Modifier.height(spacingSm))

        // Baris 3 — grafik batang + garis rata-rata yang digambar di belakang batang.
        // Puncak minimal 1 supaya tinggi batang tidak dibagi nol.
        val puncak = grafik.maxOfOrNull { it.nilai }?.takeIf { it > 0.0 } ?: 1.0
        // The average covers every point in grafik, zero days included, so days without sales pull
        // it down. The detail line below labels it the 30-day average.
        val rata = rataRataGrafik(grafik)
        // For example, an average of 200 with a peak of 500 gives 0.4, so the line is drawn 60% of
        // the way down the box.
        val rasioRata = rasioGarisRata(rata, puncak)
        Box(
            Modifier
                .fillMaxWidth()
                .height(124.dp)
                .drawBehind {
                    // When the average is 0, no line is drawn.
                    if (rata > 0.0) {
                        // Canvas y counts from the top, so the position uses 1 minus the ratio.
                        val y = size.height * (1f - rasioRata)
                        drawLine(Color.Gray.copy(alpha = 0.5f), Offset(0f, y), Offset(size.width, y), strokeWidth = 1.dp.toPx())
                    }
                },
            contentAlignment = Alignment.TopStart
        ) {
            Row(
                Modifier.fillMaxWidth().fillMaxHeight().padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(spacingSm), verticalAlignment = Alignment.Bottom
            ) {
                // Without data, seven thin placeholder bars of equal weight stand in for the
                // chart.
                if (grafik.isEmpty()) {
                    // Skeleton waktu belum ada data
                    repeat(7) { Box(Modifier.weight(1f).height(8.dp).background(garisTegas(MaterialTheme.colorScheme.outlineVariant), RoundedCornerShape(4.dp))) }
                } else {
                    // Every bar gets equal weight, so bars get narrower as the number of points
                    // grows.
                    grafik.forEachIndexed { i, t ->
                        val dipilih = batangTerpilih.value == i
                        // Batang hari ini + yang diklik = orange; sisanya primary
                        val warna = if (dipilih || t.hariIni) orangeMaterial else MaterialTheme.colorScheme.primary
                        // Clicking a bar selects it, and clicking the selected bar again clears
                        // the selection. The whole column is the click target, not just the filled
                        // part.
                        Box(
                            Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(6.dp)).clickable { batangTerpilih.value = if (dipilih) null else i },
                            contentAlignment = Alignment.BottomCenter
                        ) {
                            // The height is 124dp times the fraction from tinggiBatangPersen, so
                            // 0.5 gives 62dp. The parent is bottom-aligned, so bars grow upward.
                            Box(
                                Modifier.fillMaxWidth()
                                    .height((124 * tinggiBatangPersen(t.nilai, puncak)).dp)
                                    .background(
                                        Brush.verticalGradient(listOf(warna, warna.copy(alpha = 0.28f))),
                                        RoundedCornerShape(6.dp)
                                    )
                            )
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(4.dp))
        // Label sumbu X di bawah batang
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(spacingSm),
            verticalAlignment = Alignment.Top
        ) {
            // With no points, a 14dp spacer keeps the label row at its usual height.
            if (grafik.isEmpty()) {
                Spacer(Modifier.height(14.dp))
            } else {
                grafik.forEachIndexed { i, t ->
                    if (!tampilkanLabelGrafik(i, grafik.size)) { Spacer(Modifier.weight(1f)); return@forEachIndexed }
                    val dipilih = batangTerpilih.value == i
                    Text(
                        t.label,
                        Modifier.weight(1f).labelSumbuTerpusat(),
                        fontSize = DesktopMetrics.fsEyebrow,
                        color = if (dipilih) orangeMaterial else if (t.hariIni) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = if (dipilih || t.hariIni) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Center, maxLines = 1, softWrap = false, lineHeight = DesktopMetrics.fsEyebrow
                    )
                }
            }
        }
        // Baris rata-rata / detail batang terpilih (tinggi tetap, gak melompat)
        Box(
            Modifier.fillMaxWidth().height(34.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // The range check keeps grafik[sel] inside the list before the point is read.
            val sel = batangTerpilih.value
            if (sel != null && sel in grafik.indices) {
                val t = grafik[sel]
                Column {
                    // labelTanggalDetail turns the point's stored ISO date back into a
                    // weekday-and-date label.
                    Text(
                        "${labelTanggalDetail(t.tanggal)} · Penjualan Rp ${formatNumber(t.nilai)}",
                        fontSize = 12.sp, fontWeight = FontWeight.Bold, color = orangeMaterial,
                        maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis, lineHeight = 12.sp
                    )
                    Text(
                        "Laba kotor Rp ${formatNumber(t.labaKotor)}",
                        fontSize = DesktopMetrics.fsEyebrow, fontWeight = FontWeight.SemiBold, color = successSoft,
                        maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis, lineHeight = DesktopMetrics.fsEyebrow
                    )
                }
            } else {
                // Without a selection this row shows the average line's value, or stays blank when
                // the average is 0. Its fixed 34dp height keeps the rows below from shifting.
                if (rata > 0)
                    Text("rata-rata 30 hari · Rp ${formatNumber(rata)}", fontSize = DesktopMetrics.fsEyebrow, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = DesktopMetrics.fsEyebrow, maxLines = 1, softWrap = false)
            }
        }
        HorizontalDivider(color = garisTegas(MaterialTheme.colorScheme.outlineVariant))
        Spacer(Modifier.height(spacingSm))

        // Baris 4 — strip statistik: nota, item terjual, rata-rata per nota, nota pending
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The strip cells are not weighted; each takes its content width plus end padding.
            SelStrip(formatNumber(nota), "nota", MaterialTheme.colorScheme.onSurface)
            SelStrip(formatNumber(hariIni?.itemBarang ?: 0.0), "item terjual", MaterialTheme.colorScheme.onSurface)
            SelStrip(formatNumber(rataNota), "rata-rata / nota", MaterialTheme.colorScheme.onSurface)
            // The pending count turns orange only when it is above zero.
            SelStrip(
                formatNumber(notaPending.toDouble()),
                "nota pending",
                if (notaPending > 0) orangeMaterial else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        Spacer(Modifier.height(spacingSm))

        // Baris 5 — bar komposisi pembayaran: hijau tunai, ungu non-tunai.
        Box(
            Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(99.dp)).background(garisLembut(MaterialTheme.colorScheme.outlineVariant)),
            contentAlignment = Alignment.TopStart
        ) {
            // Two weighted boxes split the width in the ratio (100 - persen) to persen, so 25%
            // non-cash gives 75:25.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Box(
                    Modifier
                        .fillMaxHeight()
                        // Bobot minimal 0.001 karena weight() harus positif
                        .weight((100.0 - persenNonTunai).coerceAtLeast(0.001).toFloat())
                        .background(successSoft)
                )
                // Negative values are raised to 0 and then to 0.001. A fully cash day therefore
                // still gives a near-invisible violet sliver instead of a zero weight.
                Box(
                    Modifier
                        .fillMaxHeight()
                        .weight(persenNonTunai.coerceAtLeast(0.0).toFloat().coerceAtLeast(0.001f))
                        .background(violet)
                )
            }
        }
        Spacer(Modifier.height(4.dp))
        // Caption di bawah bar — nominal tunai / non-tunai.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The cash figure is the total minus the value passed as tunai, and that value is
            // itself shown as non-cash. With a total of 2,000,000 and 500,000, the captions read
            // 1,500,000 and 500,000.
            Text(
                "Tunai · Rp ${formatNumber(sekarang - tunai)}",
                fontSize = DesktopMetrics.fsEyebrow, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = DesktopMetrics.fsEyebrow, maxLines = 1, softWrap = false,
                overflow = TextOverflow.Ellipsis
            )
            // The weighted spacer pushes the second caption to the right edge.
            Spacer(Modifier.weight(1f))
            Text(
                "Non-tunai + EDC · Rp ${formatNumber(tunai)}",
                fontSize = DesktopMetrics.fsEyebrow, color = MaterialTheme.colorScheme.onSurfaceVariant, lineHeight = DesktopMetrics.fsEyebrow, maxLines = 1, softWrap = false,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// Draws a value line above a label line in a column.
@Composable
private fun SelStrip(
    angka: String,
    label: String,
    warnaAngka: Color
) {
    // Only end padding is applied, so consecutive cells sit side by side with a fixed gap.
    Column(
        modifier = Modifier.padding(end = CommonUiDimens.spacingMd),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = angka,
            color = warnaAngka,
            fontSize = DesktopMetrics.fsUi,
            fontWeight = FontWeight.ExtraBold,
            lineHeight = DesktopMetrics.fsUi,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis
        )
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = DesktopMetrics.fsEyebrow,
            lineHeight = DesktopMetrics.fsEyebrow,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis
        )
    }
}

// Lays out the KPI cards in rows of two; a lone card in the last row keeps half the width.
@Composable
private fun KolomKpi(hariIni: DashboardModel?) {
    // Four fixed tiles, each with its own colour. A missing snapshot shows zeros.
    val kpi = listOf(
        Triple("LABA KOTOR", hariIni?.labaKotor ?: 0.0, SuccessSoft),
        Triple("PIUTANG BARU", hariIni?.jualKredit ?: 0.0, OrangeMaterial),
        Triple("DISKON", hariIni?.diskon ?: 0.0, MaterialTheme.colorScheme.onSurface),
        Triple("RETUR JUAL", hariIni?.retur ?: 0.0, ErrorSoft)
    )
    Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        // chunked(2) turns the four tiles into two rows of two.
        kpi.chunked(2).forEach { baris ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                verticalAlignment = Alignment.Top
            ) {
                baris.forEach { (label, nilai, warna) ->
                    Box(modifier = Modifier.weight(1f)) {
                        KartuKpi(label, nilai, warna)
                    }
                }
                // An empty weighted box fills the second slot only when a row holds a single tile,
                // which needs an odd tile count.
                if (baris.size == 1) Box(modifier = Modifier.weight(1f)) {}
            }
        }
    }
}

// Content of one KPI card: a small label above the value formatted as rupiah.
@Composable
private fun KartuKpiContent(label: String, nilai: Double, warna: Color) {
    Column(modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingSm)) {
        Text(
            label,
            fontSize = DesktopMetrics.fsEyebrow,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            letterSpacing = 0.6.sp
        )
        Spacer(Modifier.height(2.dp))
        // The value always carries the "Rp " prefix and stays on one line, ending in an ellipsis
        // if it is too long.
        Text(
            "Rp " + formatNumber(nilai),
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
            color = warna,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false
        )
    }
}

// Best-selling items card: the title, the empty state, and one row per item
// with its rank, name, quantity bar, quantity and value.

@Composable
private fun KartuTerlaris(daftar: List<BarangLaris>) {
    // An empty list gives 0 here, but then no rows are drawn, so nothing is divided by it.
    val puncak = daftar.maxOfOrNull { it.qty } ?: 0.0
    KartuTerlarisIsi(daftar = daftar, puncak = puncak)
}

/**
 * Draws the card body. The header shows "qty" only when there are rows, and each quantity bar is
 * scaled against puncak, the largest quantity.
 */
@Composable
private fun KartuTerlarisIsi(daftar: List<BarangLaris>, puncak: Double) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingSm),
    ) {
        JudulKartu("TERLARIS HARI INI", if (daftar.isEmpty()) "" else "qty")
        if (daftar.isEmpty()) {
            Kosong("Belum ada penjualan hari ini.")
        } else {
            // Dividers are drawn only between rows, never above the first.
            daftar.forEachIndexed { index, barang ->
                if (index > 0) HorizontalDivider(color = garisLembut(MaterialTheme.colorScheme.outlineVariant))
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The rank is index + 1, so it follows the order in which the query returned
                    // the items.
                    Text(
                        text = "${index + 1}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = DesktopMetrics.fsEyebrow,
                        lineHeight = DesktopMetrics.fsEyebrow,
                        modifier = Modifier.width(16.dp),
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            barang.nama,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 12.sp,
                            lineHeight = 12.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(4.dp))
                        // A fixed-height track sits behind the filled bar. For example, qty 12
                        // against a peak of 48 fills a quarter of the track.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(6.dp)
                                .clip(RoundedCornerShape(99.dp))
                                .background(garisLembut(MaterialTheme.colorScheme.outlineVariant)),
                        ) {
                            // Bar width relative to the top seller, never thinner than 2%
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth(((barang.qty / puncak).coerceIn(0.02, 1.0)).toFloat())
                                    .fillMaxHeight()
                                    .background(
                                        Brush.horizontalGradient(
                                            listOf(neonAqua, MaterialTheme.colorScheme.primary),
                                        ),
                                    ),
                            )
                        }
                    }
                    Spacer(Modifier.width(CommonUiDimens.spacingSm))
                    Column(horizontalAlignment = Alignment.End) {
                        // The right column shows the quantity in bold, with the item's value below
                        // it.
                        Text(
                            formatNumber(barang.qty),
                            fontWeight = FontWeight.Bold,
                            fontSize = 12.sp,
                            lineHeight = 12.sp,
                            softWrap = false,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            "Rp " + formatNumber(barang.nilai),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = DesktopMetrics.fsEyebrow,
                            lineHeight = DesktopMetrics.fsEyebrow,
                            softWrap = false,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws the per-cashier body. The header sums the receipt counts across cashiers. Each row shows
 * the cashier with count and cash sum, a 90dp bar scaled by total against puncak, and the total in
 * a 96dp right-aligned column so the values line up.
 */
@Composable
private fun KartuPerKasirContent(daftar: List<KasirRingkas>, puncak: Double) {
    Column(Modifier.fillMaxWidth().padding(CommonUiDimens.spacingSm)) {
        // The header shows the total receipt count only when there are rows.
        JudulKartu("PER KASIR HARI INI", if (daftar.isEmpty()) "" else "${daftar.sumOf { it.nota }} nota")
        if (daftar.isEmpty()) Kosong("Belum ada transaksi hari ini.") else daftar.forEachIndexed { i, k ->
            if (i > 0) HorizontalDivider(color = garisLembut(MaterialTheme.colorScheme.outlineVariant))
            Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(k.nama, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${k.nota} nota · tunai Rp ${k.tunai.formatNumber()}", fontSize = DesktopMetrics.fsEyebrow, lineHeight = DesktopMetrics.fsEyebrow, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.width(CommonUiDimens.spacingSm))
                // Bar length is this cashier's total relative to the highest total
                Box(Modifier.width(90.dp).height(6.dp).clip(RoundedCornerShape(99.dp)).background(garisLembut(MaterialTheme.colorScheme.outlineVariant))) {
                    // The fill is at least 2% of the track. For example, 500,000 against a top
                    // total of 2,000,000 gives 0.25, or 22.5dp of the 90dp track.
                    Box(Modifier.fillMaxWidth((k.total / puncak).coerceIn(0.02, 1.0).toFloat()).fillMaxHeight().background(Brush.horizontalGradient(listOf(successSoft, neonAqua))))
                }
                Spacer(Modifier.width(CommonUiDimens.spacingSm))
                // The fixed width keeps all totals in one aligned column, however long the names
                // are.
                Text(k.total.formatNumber(), fontSize = 12.sp, lineHeight = 12.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.End, modifier = Modifier.width(96.dp), maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// NOTA TERAKHIR
// ─────────────────────────────────────────────────────────────────────────────
@Composable
private fun KartuNotaTerakhirContent(daftar:List<NotaRingkas>) {
    // The header's right text "30 hari" is fixed and shows even when the list is empty.
    Column(Modifier.fillMaxWidth().padding(CommonUiDimens.spacingSm)) {
        JudulKartu("NOTA TERAKHIR","30 hari")
        if(daftar.isEmpty()){ Kosong("Belum ada nota.") }
        else {
            daftar.forEachIndexed{i,n->
                if(i>0) HorizontalDivider(color=garisLembut(MaterialTheme.colorScheme.outlineVariant))
                Row(Modifier.fillMaxWidth().padding(vertical = 7.dp),verticalAlignment=Alignment.CenterVertically){
                    Icon(Icons.AutoMirrored.Filled.ReceiptLong,null,Modifier.size(16.dp),violet); Spacer(Modifier.width(CommonUiDimens.spacingSm))
                    Column(Modifier.weight(1f)){
                        Text(n.customer, fontWeight=FontWeight.SemiBold,fontSize=12.sp,lineHeight=12.sp,maxLines=1,overflow=TextOverflow.Ellipsis)
                        // The second line is the receipt number, plus the time when one was
                        // parsed.
                        Text(if(n.jam.isBlank())n.noTrx else "${n.noTrx} · ${n.jam}", fontSize=DesktopMetrics.fsEyebrow,color=MaterialTheme.colorScheme.onSurfaceVariant,lineHeight=DesktopMetrics.fsEyebrow,maxLines=1,overflow=TextOverflow.Ellipsis)
                    }
                    Spacer(Modifier.width(CommonUiDimens.spacingSm))
                    Column(horizontalAlignment=Alignment.End){
                        Text("Rp ${n.total.formatNumber()}", fontWeight=FontWeight.Bold,fontSize=12.sp,lineHeight=12.sp,softWrap=false,maxLines=1,overflow=TextOverflow.Ellipsis)
                        // The badge is green "Lunas" when the receipt is paid, otherwise orange
                        // "Piutang", each with its own tooltip.
                        BadgeBox(text=if(n.lunas)"Lunas" else "Piutang", color=if(n.lunas)successSoft else orangeMaterial, maxLines=1, tooltip=if(n.lunas)"Sudah dibayar penuh" else "Belum lunas — sisa masuk piutang")
                    }
                }
            }
        }
    }
}

/** Isi kartu ringkasan: piutang, hutang supplier dan nilai stok dalam satu baris. */
@Composable
private fun kartuRingkasanContent(hariIni: DashboardModel?) {
    // The three cells get equal weight, so each takes a third of the row.
    Row(
        modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        SelRingkasan("PIUTANG BERJALAN", hariIni?.totalPiutang ?: 0.0, orangeMaterial, Modifier.weight(1f))
        SelRingkasan("HUTANG SUPPLIER", hariIni?.totalHutang ?: 0.0, errorSoft, Modifier.weight(1f))
        SelRingkasan("NILAI STOK", hariIni?.nilaiStok ?: 0.0, neonAqua, Modifier.weight(1f))
    }
}

/**
 * Label above amount. pakaiRupiah adds the "Rp " prefix and defaults to true, which all three
 * calls in kartuRingkasanContent keep.
 */
@Composable
private fun SelRingkasan(
    label: String,
    nilai: Double,
    warna: Color,
    modifier: Modifier = Modifier,
    pakaiRupiah: Boolean = true,
) {
    Column(
        modifier = modifier.padding(end = CommonUiDimens.spacingSm),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = DesktopMetrics.fsEyebrow,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Spacer(Modifier.height(2.dp))
        Text(
            (if (pakaiRupiah) "Rp " else "") + formatNumber(nilai),
            color = warna,
            fontSize = 16.sp,
            fontWeight = FontWeight.ExtraBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// Card listing pending work: unsent transactions, pending receipts and low stock,
// or an all-clear message when nothing is outstanding.
@Composable
fun DeskPerluDikerjakan(
    belumSinkron: Int,
    notaPending: Int,
    stokMenipis: Int,
    onTugasTools: () -> Unit,
    onTugasPenjualan: () -> Unit,
    onTugasBarang: () -> Unit,
    onTugasPending: (() -> Unit)? = onTugasTools,
    modifier: Modifier = Modifier,
) {
    // Tasks exist when any of the three counts is positive; zero or negative counts count as none.
    val adaTugas = belumSinkron > 0 || notaPending > 0 || stokMenipis > 0
    DeskContentCard(modifier = modifier) {
        Column(modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingSm)) {
            // The right header lists the three counts in the order unsent · pending · low stock,
            // including any that are zero.
            JudulKartu("PERLU DIKERJAKAN", if (adaTugas) "$belumSinkron · $notaPending · $stokMenipis" else "")
            if (!adaTugas) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(15.dp), tint = successSoft)
                    Spacer(Modifier.width(6.dp))
                    Text("Tidak ada yang tertunda hari ini", color = successSoft, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            } else {
                // Each row appears only for a positive count. A null onTugasPending becomes a
                // no-op click.
                if (belumSinkron > 0) BarisTugas(Icons.Filled.CloudOff, orangeMaterial, "$belumSinkron transaksi belum terkirim", "Antrean · lihat daftar & kirim", onTugasPending ?: {})
                if (notaPending > 0) BarisTugas(Icons.AutoMirrored.Filled.ReceiptLong, orangeMaterial, "$notaPending nota pending belum difakturkan", "Penjualan · daftar pending", onTugasPenjualan)
                // The "≤ 5" is only part of the text; the count itself is supplied by the caller.
                if (stokMenipis > 0) BarisTugas(Icons.Filled.Inventory2, errorSoft, "$stokMenipis barang stok menipis (≤ 5)", "Data · Barang", onTugasBarang)
            }
        }
    }
}

/** Baris tugas yang dapat diklik: ikon, judul, keterangan, dan tanda panah. */
@Composable
private fun BarisTugas(
    ikon: ImageVector,
    warna: Color,
    judul: String,
    keterangan: String,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the padded area is part of the click target.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon sits on a 26dp square tinted from the row's accent colour.
        Box(
            modifier = Modifier.size(26.dp).clip(RoundedCornerShape(8.dp)).background(isianLembut(warna)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(ikon, null, modifier = Modifier.size(15.dp), tint = warna)
        }
        Spacer(Modifier.width(CommonUiDimens.spacingSm))
        Column(Modifier.weight(1f)) {
            Text(
                judul, fontWeight = FontWeight.SemiBold, fontSize = 12.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                keterangan, fontSize = DesktopMetrics.fsEyebrow,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        // A trailing chevron marks the row as navigable.
        Text("›", fontSize = DesktopMetrics.fsUi, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

// Baris kartu pintasan desktop; tanpa hak akses (hak == null) semua kartu ditampilkan.
@Composable
fun DeskShortcutBagian(
    onNavigate: (NavigationItem) -> Unit,
    onHitungKas: () -> Unit,
    hak: HakAksesEntity? = null,
    modifier: Modifier = Modifier,
) {
    // The cash-count and sales shortcuts both require the "Penjualan" permission. A null hak
    // allows every shortcut.
    val bolehHitungKas = hak == null || hak.hasPermission("Penjualan")
    val bolehJual = hak == null || hak.hasPermission("Penjualan")
    val bolehBeli = hak == null || hak.hasPermission("Pembelian")

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
    ) {
        // The sales and purchase cards open through MenuRequest.open with a sub-menu name, not
        // through onNavigate.
        if (bolehJual) {
            Box(Modifier.weight(1f)) {
                KartuPintasan(
                    ikon     = Icons.Default.PointOfSale,
                    warna    = appPrimary,
                    judul    = "Penjualan",
                    sub      = "Kasir / POS · F1",
                    onClick  = { MenuRequest.open(NavigationItem.Transaksi, "Penjualan") },
                )
            }
        }

        if (bolehBeli) {
            Box(Modifier.weight(1f)) {
                KartuPintasan(
                    ikon     = Icons.Default.ShoppingCart,
                    warna    = successSoft,
                    judul    = "Pembelian",
                    sub      = "Stok masuk · F2",
                    onClick  = { MenuRequest.open(NavigationItem.Transaksi, "Pembelian") },
                )
            }
        }

        // The four section cards appear whatever the permissions. Each calls onNavigate with its
        // NavigationItem and takes its colour from warnaBagianDesk, so the row holds four to seven
        // equal-width cards.
        listOf(
            Icons.Default.ShoppingCart to Triple("Transaksi",  "POS, pembelian, piutang", NavigationItem.Transaksi),
            Icons.Default.Storage      to Triple("Data",        "Barang, customer, supplier", NavigationItem.MasterData),
            Icons.Default.BarChart     to Triple("Laporan",     "Penjualan, stok, akuntansi", NavigationItem.Laporan),
            Icons.Default.Settings     to Triple("Tools",       "Settings, sync, database",   NavigationItem.Tools),
        ).forEach { (ikon, meta) ->
            val (judul, sub, tujuan) = meta
            Box(Modifier.weight(1f)) {
                KartuPintasan(
                    ikon     = ikon,
                    warna    = warnaBagianDesk(tujuan),
                    judul    = judul,
                    sub      = sub,
                    onClick  = { onNavigate(tujuan) },
                )
            }
        }

        // Hitung Kas — hanya untuk user dengan hak Penjualan
        if (bolehHitungKas) {
            Box(Modifier.weight(1f)) {
                KartuPintasan(
                    ikon     = Icons.Default.AccountBalance,
                    warna    = errorSoft,
                    judul    = "Hitung Kas",
                    sub      = "Kasir, setoran, selisih",
                    onClick  = onHitungKas,
                )
            }
        }
    }
}

// Full-width shortcut card with an icon, a title and a subtitle.
@Composable
private fun KartuPintasan(
    ikon: ImageVector,
    warna: Color,
    judul: String,
    sub: String,
    onClick: () -> Unit
) {
    // The whole card is clickable through CommonSurfaceCard's onClick.
    CommonSurfaceCard(Modifier.fillMaxWidth(), onClick = onClick) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(ikon, null, tint = warna)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(judul, fontWeight = FontWeight.Bold)
                Text(sub, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

// Accent colour for each navigation section.
private fun warnaBagianDesk(bagian: NavigationItem): Color = when (bagian) {
    // Transaksi and any other value fall through to appPrimary.
    NavigationItem.MasterData -> successSoft
    NavigationItem.Laporan -> violet
    NavigationItem.Tools -> orangeMaterial
    else -> appPrimary
}

// Returns the block's result when the condition holds, otherwise null.
private inline fun <T> jika(kondisi: Boolean, blok: () -> T): T? = if (kondisi) blok() else null

// Card header row: title on the left, optional text on the right.
@Composable
private fun JudulKartu(judul: String, kanan: String) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            judul,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = DesktopMetrics.fsEyebrow,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.7.sp,
            lineHeight = DesktopMetrics.fsEyebrow,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1
        )
        // The weighted spacer pushes the right text to the card edge.
        Spacer(Modifier.weight(1f))
        // Blank right text is omitted, which the cards use for their empty states.
        if (kanan.isNotBlank()) {
            Text(
                kanan,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = DesktopMetrics.fsEyebrow,
                lineHeight = DesktopMetrics.fsEyebrow,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
    }
}

// Empty-state row with a warning icon and a message.
@Composable
private fun Kosong(teks: String) {
    // Empty-state row: an outline-coloured warning icon beside the message.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Default.Warning,
            null,
            Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.outline
        )
        Spacer(Modifier.width(6.dp))
        Text(
            teks,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = DesktopMetrics.fsEyebrow,
            lineHeight = DesktopMetrics.fsEyebrow
        )
    }
}

/**
 * Content of a shortcut card: an icon in a tinted box beside a
 * single-line title and subtitle.
 */
@Composable
private fun KartuPintasanIsi(warna: Color, ikon: ImageVector, judul: String, sub: String) {
    // A 38dp rounded box tinted from warna holds the icon, and the title and subtitle each fit on
    // one line with an ellipsis.
    Row(Modifier.fillMaxWidth().padding(CommonUiDimens.spacingMd), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)).background(isianLembut(warna)),
            contentAlignment = Alignment.Center
        ) { Icon(ikon, null, Modifier.size(19.dp), tint = warna) }
        Spacer(Modifier.width(CommonUiDimens.spacingSm))
        Column(Modifier.weight(1f)) {
            Text(judul, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(sub, fontSize = DesktopMetrics.fsEyebrow, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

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
    // The arguments are passed positionally, in the same order as HomeDesktopRangkuman's
    // parameters.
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
 * These are thin accessors over .value. Each reads or writes the state passed in, so a write
 * notifies readers just as a direct assignment would.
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
 * The Int counter is read and written through intValue on MutableIntState.
 */
private fun getMuatUlang(muatUlang: MutableIntState): Int { return muatUlang.intValue }
private fun setMuatUlang(muatUlang: MutableIntState, _muatUlang: Int) { muatUlang.intValue = _muatUlang }
private fun getSedangMuat(sedangMuat: MutableState<Boolean>): Boolean { return sedangMuat.value }
private fun setSedangMuat(sedangMuat: MutableState<Boolean>, _sedangMuat: Boolean) { sedangMuat.value = _sedangMuat }
private fun getTitikCache(titikCache: MutableState<List<TitikGrafikDB>>): List<TitikGrafikDB> { return titikCache.value }
private fun setTitikCache(titikCache: MutableState<List<TitikGrafikDB>>, _titikCache: List<TitikGrafikDB>) { titikCache.value = _titikCache }
private fun getBatangTerpilih(batangTerpilih: MutableState<Int?>): Int? { return batangTerpilih.value }
private fun setBatangTerpilih(batangTerpilih: MutableState<Int?>, _batangTerpilih: Int?) { batangTerpilih.value = _batangTerpilih }
/**
 * Returns 0.0 for every date, ignoring its argument.
 */
private fun nilaiTitikGrafik(it: LocalDate): Double { return 0.0 }

// Dashed horizontal line at the height of the average value.
private fun DrawScope.garisRataRata(rata: Double, rasioRata: Float) {
    // When the average is 0 or less, no line is drawn.
    if (rata > 0) {
        // This equals height × (1 - ratio): a ratio of 0.4 on a 100px box puts the line at y 60.
        val y = size.height - size.height * rasioRata
        // The line is dashed with 8px drawn and 8px skipped, in a light colour at 45% alpha.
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
    // Selecting the already selected index stores null; any other index replaces the selection.
    setBatangTerpilih(batangTerpilih, if (dipilih) null else i) }

// ----------------------------------------------------------------------------
// Pelengkap yang dipanggil potongan di atas.
// ----------------------------------------------------------------------------

/** [jumlahHari] tanggal berurutan, lama ke baru, berakhir di [hari]. */
private fun rentangGrafik(hari: LocalDate, jumlahHari: Int): List<LocalDate> =
    (jumlahHari - 1 downTo 0).map { hari.minus(it, DateTimeUnit.DAY) }

/**
 * Titik per tanggal [rentang] dari agregat penjualan (laba kotor = penjualan - HPP); tanggal tanpa
 * penjualan bernilai 0. Kosong bila kedua agregat kosong, agar grafik lama tetap tampil.
 */
private fun titikGrafikDari(
    penjualan: List<PenjualanPerTanggal>,
    nota: List<NotaPerTanggal>,
    rentang: List<LocalDate>,
): List<TitikGrafikDB> {
    // The nota list is used only in this emptiness check. When both lists are empty the result is
    // empty, and the caller then keeps the old chart.
    if (penjualan.isEmpty() && nota.isEmpty()) return emptyList()
    // Rows are keyed by their date string, and a duplicate date keeps the last row. A row is found
    // only if its date matches LocalDate.toString, which is yyyy-mm-dd.
    val perTanggal = penjualan.associateBy { it.tanggal }
    return rentang.map { t ->
        val p = perTanggal[t.toString()]
        // A date with no row gets 0 sales and 0 profit. For example, total 1,000,000 with HPP
        // 700,000 gives a gross profit of 300,000.
        TitikGrafikDB(t, p?.total ?: 0.0, (p?.total ?: 0.0) - (p?.hpp ?: 0.0))
    }
}

/** Isi kartu penjualan hari ini; batang terpilih disimpan sebagai indeks. */
@Composable
private fun IsiKartuPenjualanHariIni(
    grafik: List<TitikHari>,
    tanggal: String,
    sedangMuat: Boolean,
    onRefresh: () -> Unit,
    onBukaDashboard: () -> Unit,
    sekarang: Double,
    sebelumnya: Double,
    pekanLalu: Double,
    hariIni: DashboardModel?,
    titikDipilih: MutableState<TitikHari?>,
    nota: Double,
    rataNota: Double,
    notaPending: Int,
    persenNonTunai: Double,
    tunai: Double,
) {
    // Rebuilt whenever grafik changes. It looks up the stored point in the new list by equality
    // and uses its index, or null when indexOf returns -1.
    val batangTerpilih = remember(grafik) { mutableStateOf(grafik.indexOf(titikDipilih.value).takeIf { it >= 0 }) }
    // After each composition the selected index is written back as a point into titikDipilih. That
    // state lives one level up and survives a new grafik list.
    SideEffect { titikDipilih.value = batangTerpilih.value?.let { grafik.getOrNull(it) } }
    // The arguments are positional: tunai comes before hariIni and batangTerpilih, matching
    // kartuPenjualanHariIni's parameter order.
    kartuPenjualanHariIni(
        grafik, tanggal, sedangMuat, onRefresh, onBukaDashboard, sekarang, sebelumnya, pekanLalu, tunai, hariIni,
        batangTerpilih, nota, rataNota, notaPending, persenNonTunai,
    )
}

/** Kartu satu angka KPI. */
@Composable
private fun KartuKpi(label: String, nilai: Double, warna: Color) {
    // Wraps one KPI value in a full-width surface card.
    CommonSurfaceCard(Modifier.fillMaxWidth()) { KartuKpiContent(label, nilai, warna) }
}

/** Kartu omzet per kasir; batang diskalakan ke total terbesar. */
@Composable
private fun KartuPerKasir(items: List<KasirRingkas>) {
    // The peak is at least 1, so an empty or all-zero list still gives a nonzero divisor for the
    // bars.
    val puncak = items.maxOfOrNull { it.total }?.takeIf { it > 0.0 } ?: 1.0
    CommonSurfaceCard(Modifier.fillMaxWidth()) { KartuPerKasirContent(items, puncak) }
}

/** Kartu nota terakhir. */
@Composable
private fun KartuNotaTerakhir(items: List<NotaRingkas>) {
    // Wraps the recent-receipts list in a full-width surface card.
    CommonSurfaceCard(Modifier.fillMaxWidth()) { KartuNotaTerakhirContent(items) }
}

/** Kartu ringkasan piutang, hutang, dan nilai stok. */
@Composable
private fun KartuRingkasan(hariIni: DashboardModel?) {
    // Wraps the receivables, payables and stock value row in a full-width surface card.
    CommonSurfaceCard(Modifier.fillMaxWidth()) { kartuRingkasanContent(hariIni) }
}

/** Kartu permukaan biasa untuk isi kartu desktop. */
@Composable
private fun DeskContentCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Passes the caller's modifier straight through, so a weight set by the parent, like the to-do
    // card's fill, takes effect.
    CommonSurfaceCard(modifier) { content() }
}
