/*
 * Lets the user pick a batch number and expiry date, either by typing into two fields or by
 * clicking an existing batch row. The list is filtered to non-deleted batches and, when requested,
 * to batches not yet expired. The result always leaves through `onSelectBatch`. Closing the dialog
 * is left to the caller through `isVisible` and `onDismiss`.
 */
package snr.keikopos.feature.transaksi.batch

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatNumber

/**
 * Pilih nomor batch dan tanggal kedaluwarsa: ketik, atau klik batch yang ada di [batchList].
 * [isOutExpMax] menyembunyikan batch yang sudah lewat kedaluwarsa.
 */
@Composable
fun BatchDialog(
    isVisible: Boolean,
    isOutExpMax: Boolean,
    noBatch: String,
    tglExpired: String,
    batchList: List<BatchStockEntity>,
    onSelectBatch: (String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Returning before the `remember` calls means nothing is kept while hidden. Reopening the
    // dialog starts again from the incoming `noBatch` and `tglExpired`.
    if (!isVisible) return
    // Keyed on `noBatch`, so when the caller passes a different value the typed text is replaced
    // by it.
    var batch by remember(noBatch) { mutableStateOf(noBatch) }
    var exp by remember(tglExpired) { mutableStateOf(tglExpired) }
    // `LocalDate.toString` yields ISO yyyy-MM-dd, the same shape as the first 10 characters of
    // `tglExpired`.
    val hariIni = LocalDate.now().toString()
    // Plain string comparison works because ISO dates sort lexicographically. A batch expiring
    // today is kept because of `>=`. A null expiry becomes "9999", so it is never hidden. Rows
    // with `isDeleted` other than 0 are always dropped.
    val daftar = batchList.filter { it.isDeleted == 0 && (!isOutExpMax || (it.tglExpired ?: "9999").take(10) >= hariIni) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Batch & Kedaluwarsa") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                CustomInput(value = batch, onValueChange = { batch = it }, label = "No. Batch", modifier = Modifier.fillMaxWidth())
                CustomInput(value = exp, onValueChange = { exp = it }, label = "Tgl Expired (yyyy-MM-dd)", modifier = Modifier.fillMaxWidth())
                LazyColumn(Modifier.heightIn(max = 240.dp)) {
                    // Keys the rows by `id`, so the list stays stable when the filter removes
                    // rows.
                    items(daftar, key = { it.id }) { b ->
                        Row(Modifier.fillMaxWidth().clickable { onSelectBatch(b.noBatch.orEmpty(), b.tglExpired.orEmpty()) }.padding(vertical = 6.dp)) {
                            Text("${b.noBatch.orEmpty()} · Exp ${b.tglExpired.orEmpty().take(10)}", Modifier.weight(1f))
                            Text("${b.lokasi.orEmpty()} · ${formatNumber(b.qty)}", style = MaterialTheme.typography.bodySmall)
                        }
                        HorizontalDivider()
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onSelectBatch(batch.trim(), exp.trim()) }, enabled = batch.isNotBlank()) { Text("PILIH") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } },
    )
}
