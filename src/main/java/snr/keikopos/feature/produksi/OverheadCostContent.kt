/*
 * Renders the editable overhead-cost list for one production order as a composable held in a
 * callable class. The caller owns every MutableState handle passed to the constructor, so edits
 * made here are visible to the caller and to later recompositions. invoke draws one row per entry
 * in overheadItems, and every add, edit or delete replaces that list with a new one instead of
 * mutating it in place. Adding a row stores its id in lastAddedOverhead, which the per-row effect
 * reads to focus the new row's name field and then clears. Accounts for the payment dropdown come
 * from OverheadCostUseCase, and the save button passes the shared state to
 * OverheadCostUseCase.saveOverheads inside the supplied coroutine scope.
 */
package snr.keikopos.feature.produksi

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.dao.ProductionOverheadCostDao
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.ProductionOrderRepository

/**
 * Overhead cost section content shown inside an AnimatedVisibility.
 * Lists all overhead cost items with inline edit + add + save.
 */
class OverheadCostContent(
    private val item: ProductionOrderEntity,
    private val overheadItems: MutableState<List<OverheadItem>>,
    private val lastAddedOverhead: MutableState<String?>,
    private val scope: CoroutineScope,
    private val overheadDao: ProductionOverheadCostDao,
    private val spkRepo: ProductionOrderRepository,
    private val loadData: suspend () -> Unit,
    private val snackbarHostState: SnackbarHostState,
    private val editOverheadItem: MutableState<ProductionOrderEntity?>,
    private val showAddOverhead: MutableState<Boolean>,
    private val toastLevel: MutableState<ToastLevel>,
) {
    /**
     * Declared as an operator so a holder can call the instance like a composable function, as
     * content(animatedVisibilityScope).
     */
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Content is indented 22dp from the start and has no end padding, so rows run to the
        // container's end edge.
        Column(
            modifier = Modifier.padding(start = 22.dp, top = 4.dp, end = 0.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
            Spacer(modifier = Modifier.height(4.dp))
            // Header text comes from the order entity: its order number in the title and its
            // product code underneath.
            Text("Biaya Overhead - ${item.noSpk}", fontWeight = FontWeight.Bold, fontSize = 13.sp)
            Text("Produk: ${item.kodeProduk}", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(modifier = Modifier.height(4.dp))

            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Daftar Biaya", fontWeight = FontWeight.Bold, fontSize = 12.sp, style = MaterialTheme.typography.titleSmall)
                // The weighted spacer takes the remaining width, which pushes the Tambah button to
                // the end of the row.
                Spacer(modifier = Modifier.weight(1f))
                // The click appends a default OverheadItem and then reads last() from the updated
                // list, so lastAddedOverhead receives the id of the row just added.
                CustomButton(
                    text = "Tambah",
                    icon = Icons.Default.AddCircle,
                    backgroundColor = MaterialTheme.colorScheme.primary,
                    tooltipText = "Tambah baris biaya overhead baru",
                    onClick = {
                        overheadItems.value = overheadItems.value + OverheadItem()
                        lastAddedOverhead.value = overheadItems.value.last().id
                    }
                )
            }
            Spacer(modifier = Modifier.height(4.dp))

            // Rows are emitted without key(), so remembered state is tied to position. Keying
            // remember on ovhItem.id makes a position build a new FocusRequester when a different
            // item moves into it, for example after an earlier row is deleted. Callbacks capture
            // idx, so each edit targets whatever item currently sits at that index.
            overheadItems.value.forEachIndexed { idx, ovhItem ->
                val focusReq = remember(ovhItem.id) { FocusRequester() }
                // The effect restarts on every change of lastAddedOverhead, but only the row whose
                // id matches requests focus. It then clears the value so focus is not requested
                // again. requestFocus can throw if its modifier is not attached yet; the exception
                // is ignored and the value is still cleared.
                LaunchedEffect(lastAddedOverhead.value) {
                    if (lastAddedOverhead.value == ovhItem.id) {
                        try { focusReq.requestFocus() } catch (_: Exception) {}
                        lastAddedOverhead.value = null
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A name change rebuilds the list and swaps in a copy of only the item at idx;
                    // every other item is kept as is.
                    CustomInput(
                        value = ovhItem.nama,
                        onValueChange = { newNama ->
                            overheadItems.value = overheadItems.value.mapIndexed { i, it -> if (i == idx) it.copy(nama = newNama) else it }
                        },
                        label = "Nama",
                        modifier = Modifier.weight(1f).focusRequester(focusReq),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        tooltip = "Nama biaya overhead"
                    )
                    // biaya is stored as the raw typed string. ThousandSeparatorTransformation is
                    // a visual transformation, so it changes only how the digits are displayed,
                    // not the stored value.
                    CustomInput(
                        value = ovhItem.biaya,
                        onValueChange = { newBiaya ->
                            overheadItems.value = overheadItems.value.mapIndexed { i, it -> if (i == idx) it.copy(biaya = newBiaya) else it }
                        },
                        label = "Biaya",
                        modifier = Modifier.width(100.dp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                        visualTransformation = ThousandSeparatorTransformation(),
                        tooltip = "Jumlah biaya overhead"
                    )
                    // Account selection for paying the overhead
                    val sumberExpanded = remember(ovhItem.id) { mutableStateOf(false) }
                    // Each row keeps its own account list and loads it once with
                    // LaunchedEffect(Unit). Until that load finishes the list is empty, so the
                    // button shows "Pilih Akun" and the menu shows "(Tidak ada akun)".
                    val allAkun = remember { mutableStateOf<List<AkunEntity>>(emptyList()) }
                    LaunchedEffect(Unit) {
                        allAkun.value = OverheadCostUseCase.loadAllAccountsUseCase()
                    }
                    // Resolve current selected account by kodeAkun
                    val selectedAkun = allAkun.value.firstOrNull { it.kodeAkun == ovhItem.kodeAkunBayar }
                    Box {
                        CustomOutlinedButton(
                            text = selectedAkun?.let { "${it.kodeAkun.takeLast(4)} ${it.nama}" } ?: "Pilih Akun",
                            modifier = Modifier.width(140.dp),
                            onClick = { sumberExpanded.value = true },
                            tooltipText = "Pilih akun coa untuk pembayaran overhead"
                        )
                        DropdownMenu(
                            expanded = sumberExpanded.value,
                            onDismissRequest = { sumberExpanded.value = false }
                        ) {
                            // Group by coaNo for hierarchy
                            val grouped = allAkun.value.filter { it.parentKodeAkun != "000000000" }.groupBy { it.coaNo }
                            grouped.forEach { (coaNo, items) ->
                                val coa = snr.keikopos.global.Coa.findByCode(coaNo)
                                Text(
                                    text = "[$coaNo] ${coa?.nama ?: ""}",
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 11.sp,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.titleSmall,
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
                                )
                                items.forEach { akun ->
                                    DropdownMenuItem(
                                        text = { Text("  ${akun.kodeAkun.takeLast(4)} ${akun.nama}", style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                                        onClick = {
                                            overheadItems.value = overheadItems.value.mapIndexed { i, it ->
                                                if (i == idx) it.copy(
                                                    kodeAkunBayar = akun.kodeAkun,
                                                    kodeAkunBayarLabel = "${akun.kodeAkun.takeLast(4)} ${akun.nama}"
                                                ) else it
                                            }
                                            sumberExpanded.value = false
                                        }
                                    )
                                }
                                // A divider follows every group, including the last one.
                                HorizontalDivider()
                            }
                            // The placeholder appears only when no accounts are loaded at all. If
                            // accounts load but every one is filtered out, the open menu has no
                            // items.
                            if (allAkun.value.isEmpty()) {
                                DropdownMenuItem(text = { Text("(Tidak ada akun)", style = MaterialTheme.typography.bodySmall) }, onClick = { sumberExpanded.value = false })
                            }
                        }
                    }
                    CustomIconButton(
                        icon = Icons.Default.Close,
                        onClick = { overheadItems.value = overheadItems.value.filterIndexed { i, _ -> i != idx } },
                        contentDescription = "Hapus",
                        tooltipText = "Hapus",
                        iconTint = MaterialTheme.colorScheme.error,
                        size = 38.dp
                    )
                }
                Spacer(modifier = Modifier.height(2.dp))
            }

            Spacer(modifier = Modifier.height(8.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                CustomButton(
                    text = "SIMPAN", icon = Icons.Default.Save,
                    tooltipText = "Simpan data biaya overhead",
                    onClick = {
                        scope.launch {
                            // The click only launches a coroutine. saveOverheads receives the
                            // list, the edited order, the same scope, both data sources and the
                            // feedback and visibility states, so this composable does nothing
                            // further after a save.
                            OverheadCostUseCase.saveOverheads(
                                editOverheadItem, overheadItems, scope, overheadDao, spkRepo,
                                toastLevel = toastLevel,
                                snackbarHostState = snackbarHostState,
                                loadData = loadData,
                                showAddOverhead = showAddOverhead,
                            )
                        }
                    }
                )
            }
        }
    }
}
