/*
 * Private composables that draw the transaction dashboard cards, each wrapped in a full-width
 * CommonSurfaceCard with a heading line from KartuJudul or KartuTeks and a 4 dp gap before its
 * content. The two bar cards first compute one peak for their list, so every BarBarisDasbor row is
 * drawn against the same largest value. The note and summary cards separate rows with a 1 dp
 * outlineVariant line padded by 8 dp above and below. Money amounts are formatted through
 * toRupiah.
 */
package snr.keikopos.feature.sections.home_desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.models.DashboardModel

// =====================================================================
// ZONA 6 — Dashboard transaksi: kartu KPI dan ringkasan.
// =====================================================================

/** Kartu satu angka KPI dengan warna aksen. */
@Composable
private fun KartuKpi(label: String, nilai: Double, warna: Color) {
    CommonSurfaceCard(Modifier.fillMaxWidth()) {
        KartuTeks(label)
        Spacer(Modifier.height(4.dp))
        // The amount goes through toRupiah and takes the caller's accent colour, so one layout
        // serves every KPI.
        Text(
            nilai.toRupiah(),
            color = warna,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

/** Produk terlaris (qty). */
@Composable
private fun KartuTerlaris(daftar: List<BarangLaris>) {
    // Puncak bar minimal 1.0 agar skala tidak dibagi nol.
    val puncak = daftar.maxOfOrNull { it.qty }?.takeIf { it > 0.0 } ?: 1.0
    // Example: quantities 3.0 and 12.0 give a peak of 12.0, and both rows are measured against it.
    // An empty or all-zero list falls back to 1.0, but a positive peak under 1, such as 0.5, is
    // kept as it is.
    CommonSurfaceCard(Modifier.fillMaxWidth()) {
        KartuJudul("Produk terlaris")
        KartuTeks("Urut dari qty terbanyak")
        Spacer(Modifier.height(4.dp))
        // The label uses toInt, which drops any fraction, so a quantity of 2.7 shows as 2.
        daftar.forEach { b ->
            BarBarisDasbor(
                label = b.nama,
                nilai = b.qty,
                puncak = puncak,
                warna = MaterialTheme.colorScheme.primary,
                nilaiLabel = b.qty.toInt().toString() + " 📦",
            )
        }
    }
}

/** Omzet per kasir. */
@Composable
private fun KartuPerKasir(daftar: List<KasirRingkas>) {
    // Puncak bar minimal 1.0 agar skala tidak dibagi nol.
    val puncak = daftar.maxOfOrNull { it.total }?.takeIf { it > 0.0 } ?: 1.0
    CommonSurfaceCard(Modifier.fillMaxWidth()) {
        KartuJudul("Per kasir")
        KartuTeks("Omzet kasir")
        Spacer(Modifier.height(4.dp))
        // Rows follow the list's own order, and each total is scaled against the largest total
        // computed above.
        daftar.forEach { k ->
            BarBarisDasbor(
                label = k.namaKasir,
                nilai = k.total,
                puncak = puncak,
                warna = MaterialTheme.colorScheme.tertiary,
                nilaiLabel = k.total.toRupiah(),
            )
        }
    }
}

/** Nota terakhir. */
@Composable
private fun KartuNotaTerakhir(daftar: List<NotaRingkas>) {
    CommonSurfaceCard(Modifier.fillMaxWidth()) {
        KartuJudul("Nota terakhir")
        KartuTeks("Transaksi terakhir")
        Spacer(Modifier.height(4.dp))
        daftar.forEachIndexed { i, nt ->
            NotaBarisDasbor(nt)
            // A divider goes only between rows. None follows the last note, a single note gets
            // none, and an empty list leaves only the heading.
            if (i < daftar.lastIndex) {
                Spacer(Modifier.height(8.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outlineVariant))
                Spacer(Modifier.height(8.dp))
            }
        }
    }
}

/** Ringkasan singkat sebagai daftar item (bukan kartu statistik). */
@Composable
private fun KartuRingkasan(hariIni: DashboardModel) {
    CommonSurfaceCard(Modifier.fillMaxWidth()) {
        KartuJudul("Ringkasan")
        KartuTeks("Pendapatan terbanyak")
        Spacer(Modifier.height(4.dp))
        // toLong drops any fraction of the day's total before formatting, so 1500.9 is formatted
        // as 1500.
        ItemRingkasan("Hari ini", hariIni.totalTransaksiHariIni.toLong().toRupiah(), false, MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(8.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outlineVariant))
        Spacer(Modifier.height(8.dp))
        ItemRingkasan("Jumlah transaksi", hariIni.totalOrdersToday.toString(), false, MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(8.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(MaterialTheme.colorScheme.outlineVariant))
        Spacer(Modifier.height(8.dp))
        ItemRingkasan("Produk terjual", "—", false, MaterialTheme.colorScheme.secondary)
    }
}
