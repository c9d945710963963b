/*
 * Renders the material-use list of one production order (SPK) as a summary line followed by one
 * badge row per material, and lets the user edit the hand-over price (harga serah) for a material
 * code inline. The caller creates and owns every state object; this class reads them on each
 * recomposition and writes back into them. Editing is driven by two strings: the code being edited
 * selects which rows show the input, and the value holds the typed text. Saving launches a
 * coroutine on the given scope that writes through sumberProduksi, reloads the list into
 * materialItemsState, then shows a success snackbar.
 */
package snr.keikopos.feature.produksi

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.shared.laporan.SumberDataProduksi
import snr.keikopos.theme.KeikoTheme
import snr.keikopos.theme.isianTegas
import snr.keikopos.theme.teksRedup

// Isi daftar bahan SPK yang tampil saat baris SPK dibuka, termasuk ubah harga serah per kode bahan.
internal class SPKMaterialSectionContent(
    private val bahanItemsState: MutableState<List<ProductionMaterialUseEntity>>,
    private val scope: CoroutineScope,
    private val sumberProduksi: SumberDataProduksi,
    private val item: ProductionOrderEntity,
    private val editingSerahKodeState: MutableState<String>,
    private val editingSerahValueState: MutableState<String>,
    private val snackbarHostState: SnackbarHostState,
    private val materialItemsState: MutableState<List<ProductionMaterialUseEntity>>,
    private val toastLevelState: MutableState<ToastLevel>,
) {

    /**
     * Composable entry point called like a function; visibilityScope is accepted but not read in
     * the body. Everything shown derives from bahanItemsState and the two editing states, so a
     * change to any of them recomposes the list.
     */
    @Composable
    operator fun invoke(
        visibilityScope: AnimatedVisibilityScope,
    ) {
        // Read once so the summary and every row use the same list snapshot within this
        // composition.
        val bahanItems = bahanItemsState.value
        Column(
            modifier = Modifier.padding(
                start = 22.dp,
                top = 2.dp,
                bottom = 4.dp
            ),
        ) {
            // An empty list shows only a placeholder: no summary, divider or edit buttons appear,
            // so no price can be edited until materials exist.
            if (bahanItems.isEmpty()) {
                Text(
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    text = "Belum ada bahan.",
                    fontSize = 11.sp,
                )
            } else {
                // Sum of qty over every row, mixing roll lengths and plain quantities, shown as
                // the "Total" figure.
                val totalQtyBahan =
                    bahanItems.sumOf { it.qty }
                // Rows with a unitId are counted as rolls; rows without one add to the qty total
                // but not to this count.
                val totalUnitBahan = bahanItems.count { it.unitId != null }
                // Only rows with a positive price add qty times price; e.g. rows of qty 10 at 2000
                // and qty 5 at 0 give 20000.0.
                val totalSerahBahan = bahanItems.sumOf {
                    if (it.hargaSerah > 0) it.qty * it.hargaSerah else 0.0
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(
                        horizontal = 4.dp,
                        vertical = 4.dp
                    ),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        modifier = Modifier.weight(1f),
                        text = "${bahanItems.size} bahan \u2022 $totalUnitBahan roll \u2022 Total: ${
                            formatReportNumber(
                                totalQtyBahan
                            )
                        }",
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The Serah text appears only when at least one row has a positive price, so
                    // an order with no prices shows just the count line.
                    if (totalSerahBahan > 0) {
                        Text(
                            color = MaterialTheme.colorScheme.primary,
                            text = "Serah: ${
                                formatCurrency(
                                    totalSerahBahan
                                )
                            }",
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                HorizontalDivider(
                    modifier = Modifier.padding(
                        horizontal = 4.dp
                    ),
                )
                // Rows are shown in list order; several rows may share the same kodeBahan, e.g.
                // one per roll.
                for (m in bahanItems) {
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .padding(vertical = 1.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BadgeBox(
                            color = MaterialTheme.colorScheme.outline,
                            text = m.kodeBahan,
                            textSize = 11.sp,
                            keteranganBadge = "Kode bahan/barang yang dipakai SPK ini.",
                        )
                        // The tooltip depends on unitId: with a unit, qty is read as roll length,
                        // otherwise as a count.
                        BadgeBox(
                            color = MaterialTheme.colorScheme.primary,
                            isBold = FontWeight.Bold,
                            text = "x${m.qty}",
                            textSize = 11.sp,
                            keteranganBadge = if (m.unitId != null) "Panjang roll yang dipakai (yard/meter)." else "Jumlah bahan yang dipakai.",
                        )
                        // The batch, variant and unit badges are independent; each appears only
                        // when its own field is non-null.
                        if (m.noBatch != null) {
                            BadgeBox(
                                color = isianTegas(
                                    MaterialTheme.colorScheme.secondary
                                ),
                                text = "Batch: ${m.noBatch}",
                                textSize = 11.sp,
                                keteranganBadge = "Nomor batch bahan ini (untuk penelusuran mutu/expired).",
                            )
                        }
                        if (m.varianId != null) {
                            BadgeBox(
                                color = isianTegas(
                                    MaterialTheme.colorScheme.tertiary
                                ),
                                text = "Varian",
                                textSize = 11.sp,
                                keteranganBadge = "Bahan ini memakai varian tertentu (ukuran/warna).",
                            )
                        }
                        if (m.unitId != null) {
                            BadgeBox(
                                color = KeikoTheme.extraColors.success,
                                text = "Unit",
                                textSize = 11.sp,
                                keteranganBadge = "Baris ini terikat satu roll/unit fisik \u2014 panjang kirim vs kembali dan susutnya bisa dilacak per unit.",
                            )
                        }
                        // Matching is by code, not by row, so every row with that code shows the
                        // input and buttons at once, all bound to the same value state. An empty
                        // editing code means no row is in edit mode.
                        if (editingSerahKodeState.value == m.kodeBahan) {
                            // The change handler stores the text only if it is empty or parses as
                            // a non-negative number; "-1" or "abc" are dropped and the field keeps
                            // its previous text.
                            CustomInput(
                                modifier = Modifier.width(130.dp),
                                value = editingSerahValueState.value,
                                onValueChange = serahValueChange@{ v ->
                                    if (v.isEmpty() || (v.toDoubleOrNull() != null && v.toDouble() >= 0)) {
                                        editingSerahValueState.value = v
                                    }
                                },
                                labelText = "Harga Serah",
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            )
                            CustomIconButton(
                                extraColor = MaterialTheme.colorScheme.primary,
                                iconVector = Icons.Default.Check,
                                tooltipText = "Simpan harga serah",
                                onClick = SerahValueChangeHandler@{
                                    // Text that doesn't parse, including the empty string, is
                                    // saved as 0.0, which hides the price badge and drops those
                                    // rows from the Serah total.
                                    val nilaiSerah = editingSerahValueState.value.toDoubleOrNull() ?: 0.0
                                    val noTransaksi = item.noTransaksi
                                    // The write and reload run later inside the coroutine; the
                                    // lines after this block run immediately, so the input closes
                                    // before the save finishes.
                                    scope.launch {
                                        // Simpan harga serah untuk SEMUA row dengan kode_bahan sama
                                        sumberProduksi.updateHargaSerahByKodeBahan(noTransaksi, m.kodeBahan, nilaiSerah)

                                        // Refresh UI setelah simpan
                                        materialItemsState.value = sumberProduksi.getMaterialUseByOrder(noTransaksi)
                                        // Set before showSnackbar, which suspends until the
                                        // snackbar is dismissed or times out; setting it
                                        // afterwards would only take effect once the message is
                                        // gone.
                                        toastLevelState.value = ToastLevel.SUCCESS
                                        snackbarHostState.showSnackbar("Harga serah diperbarui untuk semua roll kode ${m.kodeBahan}")
                                    }
                                    // Clearing both strings ends edit mode for every row with this
                                    // code and empties the shared value.
                                    editingSerahKodeState.value = ""
                                    editingSerahValueState.value = ""
                                },
                                tooltipDesc = "Simpan harga serah untuk SEMUA roll kode ${m.kodeBahan}",
                            )
                            CustomIconButton(
                                extraColor = MaterialTheme.colorScheme.error,
                                iconVector = Icons.Default.Close,
                                tooltipText = "Batal ubah harga serah",
                                onClick = SPKListSectionContent@{
                                    // Only the code is cleared; that alone hides the input, and
                                    // the leftover value is overwritten the next time Edit is
                                    // pressed.
                                    editingSerahKodeState.value = ""
                                },
                                tooltipDesc = "Batal ubah harga serah",
                            )
                        } else {
                            // Prices of zero or below show no badge, matching how the total skips
                            // them.
                            if (m.hargaSerah > 0) {
                                BadgeBox(
                                    color = isianTegas(
                                        MaterialTheme.colorScheme.primary
                                    ),
                                    text = "@${
                                        formatCurrency(
                                            m.hargaSerah
                                        )
                                    }",
                                    textSize = 11.sp,
                                    keteranganBadge = "Harga serah per satuan (nilai Nota Titip) untuk kode bahan ini \u2014 satu harga berlaku untuk semua roll kode yang sama.",
                                )
                            }
                            // The Edit button shows on every row outside edit mode, including rows
                            // with no price yet, so a price can be set for the first time.
                            CustomIconButton(
                                extraColor = teksRedup(
                                    MaterialTheme.colorScheme.primary
                                ),
                                iconVector = Icons.Default.Edit,
                                tooltipText = "Ubah harga serah",
                                onClick = SPKListSectionContent@{
                                    // A null code becomes the empty string, which is also the
                                    // value meaning no edit, so such a row never opens an input.
                                    editingSerahKodeState.value = m.kodeBahan ?: ""
                                    editingSerahValueState.value = if (m.hargaSerah > 0) {
                                        // Formats the price without trailing zeros or exponent:
                                        // 15000.0 becomes "15000" and 12.50 becomes "12.5". A
                                        // price of zero or less starts the field empty.
                                        m.hargaSerah.toBigDecimal().stripTrailingZeros().toPlainString()
                                    } else ""
                                },
                                tooltipDesc = "Ubah harga serah untuk SEMUA roll kode ${m.kodeBahan}",
                            )
                        }
                    }
                }
            }
        }
    }
}
