/*
 * Renders the panel for editing the materials (bahan) of one production order (SPK). It lists the
 * materials already attached, each with a delete button, and then offers a form: material code
 * with search, optional handling price, quantity, batch, variant and roll unit, and an add button.
 * Every value the form shows or edits lives in MutableState objects owned by the caller. The panel
 * only reads and writes those states, and sets flags such as showCariBahan, showMatVarian and
 * showMatUnitSheet so the caller can open the matching sheets. Deleting goes through hapusBahan
 * and adding runs whatever function addMatTambahBlock holds. A one-time LaunchedEffect hands most
 * of the same states to spkMaterialEffect when the panel first enters composition.
 */
package snr.keikopos.feature.produksi

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope

import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.shared.laporan.SumberDataProduksi
import snr.keikopos.shared.repository.ProductionOrderRepository
import snr.keikopos.theme.isianTegas

/**
 * Extension composable on AnimatedVisibilityScope, so it can only be called inside an
 * animated-visibility content block. All form state is hoisted into the parameters. Several input
 * callbacks are wrapped in remember without keys and capture the MutableState objects from the
 * first composition, so callers must keep passing the same state instances for writes to reach
 * them. Of item, only noSpk is read here, for the header.
 */
@Composable
fun AnimatedVisibilityScope.SpkMaterialSection(
    item: ProductionOrderEntity,
    scope: CoroutineScope,
    sumberProduksi: SumberDataProduksi,
    spkRepo: ProductionOrderRepository,
    materialItems: MutableState<List<ProductionMaterialUseEntity>>,
    addMatKode: MutableState<String>,
    addMatNamaBarang: MutableState<String>,
    showCariBahan: MutableState<Boolean>,
    addMatUnitList: MutableState<List<BarangUnitEntity>>,
    addMatSatuanBarang: MutableState<String>,
    addMatHargaSerah: MutableState<String>,
    focusQty: FocusRequester,
    addMatQty: MutableState<String>,
    addMatSelectedUnit: MutableState<BarangUnitEntity?>,
    addMatHasBatchStock: MutableState<Boolean>,
    addMatNoBatch: MutableState<String>,
    addMatVarianList: MutableState<List<BarangVarianEntity>>,
    addMatVarianLabel: MutableState<String>,
    showMatVarian: MutableState<Boolean>,
    showMatUnitSheet: MutableState<Boolean>,
    addMatUnitTotal: MutableState<Int>,
    addMatUnitNonTersedia: MutableState<List<BarangUnitEntity>>,
    addMatTambahBlock: MutableState<() -> Unit>,
    snackbarHostState: SnackbarHostState,
    editMaterialItem: MutableState<ProductionOrderEntity?>,
    addMatVarianId: MutableState<String?>,
    kodeProduksi: MutableState<String?>,
    toastLevel: MutableState<ToastLevel?>,
) {
    // The 22.dp start padding indents the panel under the SPK row it belongs to.
    Column(
        modifier = Modifier.padding(start = 22.dp, top = 4.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
        Spacer(modifier = Modifier.height(4.dp))

        Text("Atur Bahan: ${item.noSpk}", fontSize = 13.sp, fontWeight = FontWeight.Bold)

        Spacer(modifier = Modifier.height(4.dp))

        // When the list is empty, only this placeholder shows and the forEach below draws no rows.
        if (materialItems.value.isEmpty()) {
            Text("Belum ada bahan.", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
        // One row per attached material, in list order, each with its own delete button.
        materialItems.value.forEach { m ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Builds a compact summary. For example, kodeBahan "ABCDEFGHIJKL" with qty 3,
                // noBatch "B1" and a non-null varianId gives "ABCDEFGHIJ x3 [B1] [v]". The code is
                // cut to 10 characters, qty is printed through its toString, and the batch and
                // variant tags appear only when those fields are non-null.
                Text(
                    text = "${m.kodeBahan.take(10)} x${m.qty}" +
                            (if (m.noBatch != null) " [${m.noBatch}]" else "") +
                            (if (m.varianId != null) " [v]" else ""),
                    modifier = Modifier.weight(1f),
                    fontSize = 11.sp
                )
                // The click lambda is remembered per entity and scope, so each row keeps a lambda
                // bound to its own m. The entity, the coroutine scope and the list state are
                // handed to hapusBahan.
                CustomIconButton(
                    icon = Icons.Default.Delete,
                    onClick = remember(m, scope) { { hapusBahan(m, scope, materialItems) } },
                    contentDescription = "Hapus bahan",
                    tint = MaterialTheme.colorScheme.error,
                    supportingText = "Hapus bahan"
                )
            }
        }

        // The separator colour is outlineVariant passed through isianTegas, so it differs from the
        // softer half-alpha divider above the list.
        HorizontalDivider(color = isianTegas(MaterialTheme.colorScheme.outlineVariant))
        Spacer(modifier = Modifier.height(6.dp))

        // Kode Bahan Baku
        CustomInput(
            value = addMatKode.value,
            onValueChange = remember { { v -> addMatKode.value = v } },
            label = "Kode Bahan",
            modifier = Modifier.fillMaxWidth(),
            placeholder = addMatNamaBarang.value.ifBlank { "Pilih bahan / scan barcode" },
            trailingIcon = {
                CustomIconButton(
                    icon = Icons.Default.Search,
                    onClick = { showCariBahan.value = true },
                    contentDescription = "Cari bahan"
                )
            },
            supportingText = "Kode barang/bahan yang dipakai SPK ini"
        )

        // Info baris
        if (addMatNamaBarang.value.isNotBlank() || addMatUnitList.value.isNotEmpty()) {
            Spacer(modifier = Modifier.height(2.dp))
            // Joins the non-blank parts with " • ". For example, name "Kain A", unit "yard" and 3
            // available units give "Kain A • yard • 3 roll TERSEDIA, belum dipakai SPK ini". Blank
            // text and a zero count are dropped by listOfNotNull.
            Text(
                text = listOfNotNull(
                    addMatNamaBarang.value.ifBlank { null },
                    addMatSatuanBarang.value.ifBlank { null },
                    addMatUnitList.value.size.takeIf { it > 0 }?.let { "$it roll TERSEDIA, belum dipakai SPK ini" }
                ).joinToString(" • "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }

        // Harga serah bahan (nilai komersial per satuan) — basis hitung fee rekanan & nilai klaim
        if (addMatNamaBarang.value.isNotBlank()) {
            // The price row appears only once a material name is known, so no price can be typed
            // before a material is chosen.
            Spacer(modifier = Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The unit name goes into the field label, falling back to the literal "satuan"
                // when blank. For example, "yard" gives "Harga Serah / yard".
                val satuan = addMatSatuanBarang.value.ifBlank { "satuan" }
                CustomInput(
                    value = addMatHargaSerah.value,
                    onValueChange = remember { { v -> addMatHargaSerah.value = v } },
                    label = "Harga Serah / $satuan",
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    supportingText = "Harga serah (nilai komersial) per satuan untuk semua roll kode ini — dasar hitung fee rekanan & nilai klaim"
                )
                // Reads plain and grouped numbers alike: "12500,5" and "12.500,5" both parse as 12500.5. Anything
                // unparseable or empty counts as 0.0, which hides the per-roll preview below
                // instead of failing.
                val hs = toDoubleLocale(addMatHargaSerah.value)
                // The preview shows the parsed price itself, formatted by formatCurrency, under
                // the label "Per roll". A value of zero or below draws nothing.
                if (hs > 0) {
                    Column {
                        Text("Per roll", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                        Text(
                            formatCurrency(hs),
                            color = MaterialTheme.colorScheme.primary, fontSize = 14.sp, fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(6.dp))

        // Qty + No Batch dalam 1 Row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The label switches to "Qty / Panjang Roll" whenever a roll unit is selected. The
            // same focusQty requester is also passed to spkMaterialEffect.
            CustomInput(
                value = addMatQty.value,
                onValueChange = remember { { v -> addMatQty.value = v } },
                label = if (addMatSelectedUnit.value != null) "Qty / Panjang Roll" else "Qty",
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                focusRequester = focusQty,
                supportingText = "Jumlah bahan yang dipakai (roll: panjang yard/meter)"
            )
            // The batch field is drawn only while addMatHasBatchStock is true. Hiding it does not
            // clear addMatNoBatch, which keeps its last value.
            if (addMatHasBatchStock.value) {
                CustomInput(
                    value = addMatNoBatch.value,
                    onValueChange = remember { { v -> addMatNoBatch.value = v } },
                    label = "No. Batch",
                    modifier = Modifier.weight(1f),
                    supportingText = "Batch bahan (opsional)"
                )
            }
        }

        // Varian + Unit Roll buttons (MUNCUL KETIKA: pick varian ATAU ada unit tersedia)
        if (addMatVarianList.value.isNotEmpty() || addMatUnitList.value.isNotEmpty()) {
            // The row appears if there are variants or available units, and each button inside
            // checks its own list.
            Spacer(modifier = Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Tombol Pilih Varian (hanya kalau ada varian)
                if (addMatVarianList.value.isNotEmpty()) {
                    // Shows the chosen variant label, or "Pilih Varian" while that label is blank.
                    // A click only raises showMatVarian for the caller.
                    CustomButton(
                        text = addMatVarianLabel.value.ifBlank { "Pilih Varian" },
                        onClick = remember { { showMatVarian.value = true } },
                        containerColor = MaterialTheme.colorScheme.secondaryContainer,
                        supportingText = "Pilih varian bahan baku"
                    )
                }

                // Tombol Unit Roll (hanya kalau ada unit TERSEDIA)
                if (addMatUnitList.value.isNotEmpty()) {
                    // With a unit selected, the label uses barcode, then nama, then id, followed
                    // by stok. For example, a null barcode, nama "Roll 7" and stok 45 give "Roll 7
                    // • 45". With no unit selected it reads, for example, "Pilih Roll (3
                    // tersedia)".
                    val unitLabel = addMatSelectedUnit.value?.let { u ->
                        "${u.barcode ?: u.nama ?: u.id} • ${u.stok}"
                    } ?: "Pilih Roll (${addMatUnitList.value.size} tersedia)"

                    // The button is tinted with the error colour until a unit is picked, then with
                    // the primary colour.
                    CustomOutlinedButton(
                        text = unitLabel,
                        onClick = remember { { showMatUnitSheet.value = true } },
                        icon = Icons.Default.Inventory,
                        contentColor = if (addMatSelectedUnit.value != null) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.error
                        },
                        supportingText = "Pilih roll/unit yang dipakai — panjang & Kode Produksi ikut terbaca"
                    )
                }
            }

            // Kode Produksi Preview (kalau unit sudah dipilih)
            if (addMatSelectedUnit.value != null) {
                Spacer(modifier = Modifier.height(2.dp))
                val unit = addMatSelectedUnit.value!!
                // For example, kodeProduksi "KP01" and status "TERSEDIA" give "Kode Produksi: KP01
                // • Status: TERSEDIA". A blank or null part is dropped, so when both are blank the
                // text is empty.
                Text(
                    text = listOfNotNull(
                        unit.kodeProduksi?.takeIf { it.isNotBlank() }?.let { "Kode Produksi: $it" },
                        unit.status.takeIf { it.isNotBlank() }?.let { "Status: $it" }
                    ).joinToString(" • "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
            }
        }

        // Info kalau ada unit tapi TIDAK TERSEDIA (terjual / di rekanan / habis)
        if (addMatNamaBarang.value.isNotBlank() && addMatUnitList.value.isEmpty() && addMatUnitTotal.value > 0) {
            // This block is shown only when a material is named, no unit is available, and the
            // total recorded is above zero, meaning units exist but none can be used.
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = "${addMatUnitTotal.value} roll tercatat, tapi belum ada yang TERSEDIA:",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
            // Lists at most five unavailable units. Known statuses map to readable phrases, with
            // WIP adding the partner in brackets, for example "di rekanan (X)". Any other status
            // is shown lowercased.
            addMatUnitNonTersedia.value.take(5).forEach { u ->
                val status = when (u.status) {
                    "TERJUAL" -> "sudah terjual"
                    "WIP" -> "di rekanan" + (u.rekananWip?.let { " ($it)" } ?: "")
                    "HABIS" -> "sudah dipakai"
                    else -> u.status.lowercase()
                }
                // Without a barcode or name, the unit falls back to the first 12 characters of its
                // id.
                val lbl = u.barcode ?: u.nama ?: u.id.take(12)
                Text(
                    text = "  • $lbl – $status",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp
                )
            }
            // For example, 8 unavailable units show 5 lines plus "... dan 3 lainnya". With 5 or
            // fewer, this line is skipped.
            if (addMatUnitNonTersedia.value.size > 5) {
                Text(
                    text = "  ... dan ${addMatUnitNonTersedia.value.size - 5} lainnya",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp
                )
            }
            Text(
                text = "Bahan tetap bisa ditambah tanpa memilih roll.",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 10.sp
            )
        }

        Spacer(modifier = Modifier.height(6.dp))

        // Tombol tambah bahan rata kanan
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // The lambda reads addMatTambahBlock.value at click time, not at composition, so the
            // function stored in that state when the button is pressed is the one that runs.
            CustomButton(
                text = "Tambah Bahan",
                onClick = remember { { addMatTambahBlock.value() } },
                icon = Icons.Default.AddCircle,
                containerColor = MaterialTheme.colorScheme.primary,
                supportingText = "Simpan bahan ini ke SPK"
            )
        }

        // Efek sekali jalan saat panel dibuka
        LaunchedEffect(Unit) {
            // With Unit as its key, this effect runs once each time the panel enters composition,
            // and is cancelled when the panel leaves. Collapsing and reopening the panel runs it
            // again with the same state objects.
            spkMaterialEffect(
                scope = scope,
                addMatQty = addMatQty,
                addMatKode = addMatKode,
                addMatUnitList = addMatUnitList,
                addMatSelectedUnit = addMatSelectedUnit,
                showMatUnitSheet = showMatUnitSheet,
                snackbarHostState = snackbarHostState,
                addMatNamaBarang = addMatNamaBarang,
                focusQty = focusQty,
                addMatNoBatch = addMatNoBatch,
                addMatHargaSerah = addMatHargaSerah,
                editMaterialItem = editMaterialItem,
                addMatVarianId = addMatVarianId,
                materialItems = materialItems,
                sumberProduksi = sumberProduksi,
                kodeProduksi = kodeProduksi,
                spkRepo = spkRepo,
                addMatVarianLabel = addMatVarianLabel,
                addMatSatuanBarang = addMatSatuanBarang,
                toastLevel = toastLevel,
                addMatTambahBlock = addMatTambahBlock
            )
        }
    }
}
