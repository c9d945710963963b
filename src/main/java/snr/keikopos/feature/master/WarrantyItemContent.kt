/*
 * Renders one warranty row of a lazy list: it finds the item record with the matching code,
 * computes the days left until the end date, and hands the row callbacks that set the claim or
 * delete target or open the edit form.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import snr.keikopos.db.entities.WarrantyEntity
import snr.keikopos.global.CommonSurfaceCard

@Composable
fun LazyItemScope.WarrantyItemContent(
    items: List<WarrantyEntity>,
    index: Int,
    s: WarrantyUiState,
    viewModel: WarrantyViewModel,
    klaimTarget: MutableState<WarrantyEntity?>,
    deleteTarget: MutableState<WarrantyEntity?>
) {
    val w = items[index]
    // Null when no item record has a matching code.
    val barang = s.barangs.firstOrNull { it.kode == w.kodeBarang }
    // Today's date in the device's time zone, so the remaining days count calendar days rather
    // than elapsed hours.
    val today = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date
    // Sisa hari garansi; null jika tanggal selesai kosong atau tidak bisa di-parse
    val sisaHari: Long? = try {
        val selesai = w.tglSelesai?.let { LocalDate.parse(it) }
        // An end date nine days after today gives 9, and an end date already past gives a negative
        // count.
        selesai?.let { it.toEpochDays() - today.toEpochDays() }
    } catch (e: Exception) {
        null
    }
    CommonSurfaceCard(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
    ) {
        WarrantyRow(
            w = w,
            sisaHari = sisaHari,
            barang = barang,
            onKlaim = SetKlaimTargetAction(w, klaimTarget),
            onEdit = OpenEditAction(viewModel, w),
            onDelete = DeleteTargetAction(w, deleteTarget)
        )
    }
}
