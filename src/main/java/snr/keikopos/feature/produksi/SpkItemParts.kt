/*
 * Supplies the expandable parts of an SPK card and the write path for materials added to an SPK.
 * The composable wrappers pass the screen's MutableState holders to the section components, using
 * sebagai to adapt nullability where a holder and a component disagree (String? versus String, a
 * nullable action versus a plain lambda). spkMaterialEffect wires the add-material action.
 * AddMatSaveBlock is the suspend block that stores one material row and, for a running in-house
 * SPK, moves stock and refreshes the start journal; it then reloads the list and clears the form.
 * tambahBahanUnitKeSpk records a whole roll as material, and hitungSisaTutupSpk computes what
 * remains of a consignment SPK when it is closed.
 */
package snr.keikopos.feature.produksi

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.ProductionOverheadCostDao
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionResultEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.shared.laporan.SumberDataProduksi
import snr.keikopos.shared.repository.ProductionOrderRepository

// Isi bagian lipat kartu SPK ([SpkItemContent]) dan penyimpanan bahan SPK.

@Composable
internal fun AnimatedVisibilityScope.bahanListContent(
    bahanItems: MutableState<List<ProductionMaterialUseEntity>>, scope: CoroutineScope, produksi: SumberDataProduksi,
    item: ProductionOrderEntity, editingSerahKode: MutableState<String?>, editingSerahValue: MutableState<String>,
    snackbarHostState: SnackbarHostState, materialItems: MutableState<List<ProductionMaterialUseEntity>>,
    toastLevel: MutableState<ToastLevel>,
) = SPKMaterialSectionContent(
    bahanItems, scope, produksi, item, editingSerahKode.sebagai({ it.orEmpty() }, { it.ifEmpty { null } }),
    editingSerahValue, snackbarHostState, materialItems, toastLevel,
).invoke(this)

/**
 * Unlike the other section wrappers, this one has no AnimatedVisibilityScope receiver and passes
 * the display list through unchanged.
 */
@Composable
internal fun overheadListContent(overheadDisplayItems: MutableState<List<OverheadItem>>) =
    SpkOverheadContent(overheadDisplayItems).content()

/** Daftar hasil yang sudah diterima per tahap. */
@Composable
internal fun riwayatListContent(riwayatHasil: MutableState<List<ProductionResultEntity>>) {
    Column(Modifier.padding(start = 22.dp, top = 2.dp, bottom = 4.dp)) {
        // Stage numbers come from list position, so the first result shown is Tahap 1. For
        // example, a row for P01 with qty 10 and qtyGagal 2 reads "Tahap 1 • date • P01 x10 (gagal
        // 2) • HPP/pcs ...". The failure part is left out when qtyGagal is 0, and a null date
        // shows as empty.
        riwayatHasil.value.forEachIndexed { i, r ->
            Text(
                "Tahap ${i + 1} • ${r.tanggalProduksi.orEmpty()} • ${r.kodeProduk} x${r.qty}" +
                    (if (r.qtyGagal > 0) " (gagal ${r.qtyGagal})" else "") + " • HPP/pcs ${formatCurrency(r.hppFinal)}",
                fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Adapts three holders before handing them to SpkMaterialSection. A null add action reads as an
 * empty lambda. kodeProduksi is exposed as String?, and a null written back is stored as "".
 * toastLevel is exposed as nullable, and a null written back is stored as ToastLevel.Info.
 */
@Composable
internal fun AnimatedVisibilityScope.bahanFormContent(
    item: ProductionOrderEntity, scope: CoroutineScope, produksi: SumberDataProduksi, spkRepo: ProductionOrderRepository,
    materialItems: MutableState<List<ProductionMaterialUseEntity>>, addMatKode: MutableState<String>,
    addMatNamaBarang: MutableState<String>, showCariBahan: MutableState<Boolean>, addMatUnitList: MutableState<List<BarangUnitEntity>>,
    addMatSatuanBarang: MutableState<String>, addMatHargaSerah: MutableState<String>, focusQty: FocusRequester,
    addMatQty: MutableState<String>, addMatSelectedUnit: MutableState<BarangUnitEntity?>, addMatHasBatchStock: MutableState<Boolean>,
    addMatNoBatch: MutableState<String>, addMatVarianList: MutableState<List<BarangVarianEntity>>, addMatVarianLabel: MutableState<String>,
    showMatVarian: MutableState<Boolean>, showMatUnitSheet: MutableState<Boolean>, addMatUnitTotal: MutableState<Int>,
    addMatUnitNonTersedia: MutableState<List<BarangUnitEntity>>, addMatTambahBlock: MutableState<(() -> Unit)?>,
    snackbarHostState: SnackbarHostState, editMaterialItem: MutableState<ProductionOrderEntity?>, addMatVarianId: MutableState<String?>,
    kodeProduksi: MutableState<String>, toastLevel: MutableState<ToastLevel>,
) = SpkMaterialSection(
    item, scope, produksi, spkRepo, materialItems, addMatKode, addMatNamaBarang, showCariBahan, addMatUnitList,
    addMatSatuanBarang, addMatHargaSerah, focusQty, addMatQty, addMatSelectedUnit, addMatHasBatchStock, addMatNoBatch,
    addMatVarianList, addMatVarianLabel, showMatVarian, showMatUnitSheet, addMatUnitTotal, addMatUnitNonTersedia,
    addMatTambahBlock.sebagai({ it ?: {} }, { it }), snackbarHostState, editMaterialItem, addMatVarianId,
    kodeProduksi.sebagai({ it }, { it.orEmpty() }), toastLevel.sebagai({ it }, { it ?: ToastLevel.Info }),
)

/**
 * lastAddedOverhead is handed over as a nullable String: an empty value reads as null, and a null
 * written back is stored as "".
 */
@Composable
internal fun AnimatedVisibilityScope.overheadFormContent(
    item: ProductionOrderEntity, overheadItems: MutableState<List<OverheadItem>>, lastAddedOverhead: MutableState<String>,
    scope: CoroutineScope, overheadDao: ProductionOverheadCostDao, spkRepo: ProductionOrderRepository, loadData: suspend () -> Unit,
    snackbarHostState: SnackbarHostState, editOverheadItem: MutableState<ProductionOrderEntity?>, showAddOverhead: MutableState<Boolean>,
    toastLevel: MutableState<ToastLevel>,
) = OverheadCostContent(
    item, overheadItems, lastAddedOverhead.sebagai({ it.ifEmpty { null } }, { it.orEmpty() }), scope, overheadDao, spkRepo,
    loadData, snackbarHostState, editOverheadItem, showAddOverhead, toastLevel,
).invoke(this)

/** Pasang aksi tombol "Tambah Bahan" panel bahan ([AddMatSubmitAction]) sekali saat panel dibuka. */
internal suspend fun spkMaterialEffect(
    scope: CoroutineScope, addMatQty: MutableState<String>, addMatKode: MutableState<String>,
    addMatUnitList: MutableState<List<BarangUnitEntity>>, addMatSelectedUnit: MutableState<BarangUnitEntity?>,
    showMatUnitSheet: MutableState<Boolean>, snackbarHostState: SnackbarHostState, addMatNamaBarang: MutableState<String>,
    focusQty: FocusRequester, addMatNoBatch: MutableState<String>, addMatHargaSerah: MutableState<String>,
    editMaterialItem: MutableState<ProductionOrderEntity?>, addMatVarianId: MutableState<String?>,
    materialItems: MutableState<List<ProductionMaterialUseEntity>>, sumberProduksi: SumberDataProduksi,
    kodeProduksi: MutableState<String?>, spkRepo: ProductionOrderRepository, addMatVarianLabel: MutableState<String>,
    addMatSatuanBarang: MutableState<String>, toastLevel: MutableState<ToastLevel?>, addMatTambahBlock: MutableState<() -> Unit>,
) {
    // teks presents a String holder as String?; reads pass through unchanged, and a null written
    // back is stored as "".
    val teks = { s: MutableState<String> -> s.sebagai<String, String?>({ it }, { it.orEmpty() }) }
    // kodeProduksi is adapted the other way, from String? to String, with null reading as "". The
    // object built from these holders is invoked with scope immediately.
    AddMatTambahBlockLaunch(
        scope, addMatQty, addMatKode, addMatUnitList, addMatSelectedUnit, showMatUnitSheet, snackbarHostState, focusQty,
        addMatNoBatch, addMatHargaSerah, editMaterialItem, addMatVarianId, materialItems, sumberProduksi,
        kodeProduksi.sebagai({ it.orEmpty() }, { it }), spkRepo, teks(addMatVarianLabel), teks(addMatNamaBarang),
        teks(addMatSatuanBarang), toastLevel, addMatTambahBlock,
    ).invoke(scope)
}

/**
 * Simpan satu bahan (qty [q]) ke SPK yang panelnya terbuka. Bahan untuk SPK sendiri yang sudah
 * berjalan langsung keluar dari stok dan jurnal mulainya diperbarui; selain itu bahan keluar saat
 * SPK mulai (atau dikirim ke rekanan untuk SPK titip).
 */
internal fun AddMatSaveBlock(
    q: Double, snackbarHostState: SnackbarHostState, focusQty: FocusRequester, addMatNoBatch: MutableState<String>,
    addMatHargaSerah: MutableState<String>, editMaterialItem: MutableState<ProductionOrderEntity?>, addMatKode: MutableState<String>,
    addMatVarianId: MutableState<String?>, addMatSelectedUnit: MutableState<BarangUnitEntity?>,
    materialItems: MutableState<List<ProductionMaterialUseEntity>>, sumberProduksi: SumberDataProduksi,
    kodeProduksi: MutableState<String>, spkRepo: ProductionOrderRepository, addMatQty: MutableState<String>,
    addMatVarianLabel: MutableState<String?>, addMatNamaBarang: MutableState<String?>, addMatSatuanBarang: MutableState<String?>,
    toastLevel: MutableState<ToastLevel?>,
): suspend CoroutineScope.() -> Unit = simpan@{
    try {
        // If editMaterialItem holds no SPK, the block returns silently: nothing is saved, no field
        // is cleared and no snackbar is shown.
        val spk = editMaterialItem.value ?: return@simpan
        val db = DatabaseHelper.database
        val pmuDao = db.productionMaterialUseDao()
        val unit = addMatSelectedUnit.value
        // The material code comes from the selected roll when there is one, otherwise from the
        // typed code after trimming.
        val kode = unit?.kodeBarang ?: addMatKode.value.trim()
        val now = System.currentTimeMillis()
        val baris = ProductionMaterialUseEntity(
            noSpk = spk.noSpk, kodeBahan = kode, varianId = addMatVarianId.value, unitId = unit?.id,
            noBatch = addMatNoBatch.value.ifBlank { null }, kodeLokasi = spk.lokasi, qty = q,
            hargaSerah = toDoubleLocale(addMatHargaSerah.value), createdAt = now, rowVersion = now,
        )
        // The row is written before the journal amount is computed, so selectByNoSpk below already
        // includes it.
        pmuDao.upsert(baris)
        // Only a running SPK that is not TITIP moves stock at this point; other SPKs just keep the
        // row. The journal amount is the material cost of every row of this SPK plus
        // biayaProduksi. For example, existing materials of 300,000 plus this row's 50,000 plus
        // biayaProduksi of 100,000 gives 450,000.
        if (spk.status == "IN_PROGRESS" && spk.tipeProduksi != "TITIP") {
            ProductionJournalHelper.keluarkanBahan(db.stockDao(), pmuDao, baris, spk.lokasi)
            ProductionJournalHelper.seedAccounts(db.connectedAccountDao())
            ProductionJournalHelper.createStartJournal(
                db.jurnalHeadDao(), db.jurnalDetailDao(), db.connectedAccountDao(), spk.noSpk, now,
                ProductionJournalHelper.biayaBahan(pmuDao.selectByNoSpk(spk.noSpk)) + spk.biayaProduksi,
                SessionManager.getInstance().getUserId().orEmpty(),
            )
        }
        val kp = unit?.kodeProduksi
        // The roll's production code is adopted only when the SPK has none yet. It is then also
        // saved to the SPK through spkRepo, not just to the screen state.
        if (kodeProduksi.value.isBlank() && !kp.isNullOrBlank()) {
            kodeProduksi.value = kp
            spkRepo.save(spk.copy(kodeProduksi = kp))
        }
        // Reloading from sumberProduksi makes the list show what was stored rather than the local
        // row.
        materialItems.value = bahanSpk(sumberProduksi, spk.noSpk)
        // Form fields are cleared only on success; when an exception occurs, they keep their
        // values.
        addMatKode.value = ""; addMatQty.value = ""; addMatNoBatch.value = ""; addMatHargaSerah.value = ""
        addMatVarianId.value = null; addMatVarianLabel.value = ""; addMatSelectedUnit.value = null
        addMatNamaBarang.value = ""; addMatSatuanBarang.value = ""
        toastLevel.value = ToastLevel.Success
        snackbarHostState.showSnackbar("Bahan $kode x$q ditambahkan ke ${spk.noSpk}")
    } catch (e: Exception) {
        // Any exception from the database or the journal helpers ends here, with a Danger snackbar
        // showing the exception message.
        toastLevel.value = ToastLevel.Danger
        snackbarHostState.showSnackbar("Error: ${e.message}")
    }
}

/** Catat roll [unit] sebagai bahan SPK [spkNo] (panjang = stok roll); hasil: kode produksi roll. */
internal fun tambahBahanUnitKeSpk(
    spkNo: String, lokasi: String?, kodeInput: String, unit: BarangUnitEntity, uid: Int, titipMode: Boolean,
    rekananNamaKirim: String?, hargaSerahRp: Double,
): String? {
    val now = System.currentTimeMillis()
    // The roll's whole stock becomes the quantity. A blank kodeBarang falls back to kodeInput, and
    // a null roll location falls back to lokasi. hargaSerah is set only in titipMode. createdAt is
    // now plus uid, so rolls written in the same millisecond with different uid values get
    // distinct createdAt values.
    DatabaseHelper.database.productionMaterialUseDao().upsert(
        ProductionMaterialUseEntity(
            noSpk = spkNo, kodeBahan = unit.kodeBarang.ifBlank { kodeInput }, unitId = unit.id, kodeLokasi = unit.lokasi ?: lokasi,
            qty = unit.stok, hargaSerah = if (titipMode) hargaSerahRp else 0.0, createdAt = now + uid, rowVersion = now,
        ),
    )
    // Returns the roll's production code, which may be null, for the caller to adopt.
    return unit.kodeProduksi
}

/**
 * Sisa SPK titip saat ditutup: nilai serah dan HPP kain yang sudah dikirim dikurangi bagian yang
 * dibawa hasil tiap tahap.
 */
internal fun hitungSisaTutupSpk(spk: ProductionOrderEntity): SisaTutupSpk {
    val db = DatabaseHelper.database
    val bahan = db.productionMaterialUseDao().selectByNoSpk(spk.noSpk)
    val hasil = db.productionResultDao().selectByNoSpk(spk.noSpk)
    // Each row is valued at its quantity times hargaSerah, where the quantity is qtyDikirim when
    // positive and qty otherwise. For example, qty 100, qtyDikirim 80 and hargaSerah 5,000 gives
    // 400,000.
    val nilaiSerah = bahan.sumOf { (if (it.qtyDikirim > 0) it.qtyDikirim else it.qty) * it.hargaSerah }
    // Both remainders are clamped at zero. Continuing the example, stages carrying 250,000 of
    // serah value leave 150,000, while stages carrying 450,000 leave 0 rather than -50,000.
    // totalFee and qtyDiterima are copied from the SPK as they stand.
    return SisaTutupSpk(
        sisaNilaiSerah = (nilaiSerah - hasil.sumOf { it.nilaiSerahTahap }).coerceAtLeast(0.0),
        sisaHppKain = (ProductionJournalHelper.biayaBahan(bahan) - hasil.sumOf { it.feeKainRekanan }).coerceAtLeast(0.0),
        totalFee = spk.feeRekanan,
        qtyDiterima = spk.qtySelesai,
    )
}
