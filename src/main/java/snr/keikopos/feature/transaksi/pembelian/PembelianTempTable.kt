/*
 * Keeps an unfinished purchase cart in a local temp-transaction table so it can be resumed later.
 * startTempAutoSave watches a key built from cart, header and payment state, and it calls
 * saveTempSnapshot after edits stop, unless tempAutoSaveSuppressed is set. saveTempSnapshot
 * encodes the header, the detail list and a PembelianTempExtra object into three JSON strings,
 * stored under form type "PEMBELIAN" and the user id. checkTempSnapshot loads any stored snapshot
 * into state.tempSnapshot, then the user chooses resumeTempTransaction, which decodes it back into
 * state, or discardTempTransaction, which clears it. Deleting a snapshot also sets the suppress
 * flag, and no function here clears that flag.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.time.Duration.Companion.milliseconds
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.shared.repository.AppErrorLog

// ==========================================
// 3. LOGIKA MODA TEMP TABLE
// ==========================================
/**
 * Konversi [PembelianUnitSnapshot] → BarangUnitEntity.
 */
private fun PembelianUnitSnapshot.toEntity(): BarangUnitEntity = BarangUnitEntity(
    id = id, kodeBarang = kodeBarang, barcode = barcode, nama = nama,
    stok = stok, hpp = hpp, harga = harga, lokasi = lokasi, status = status,
    rekananWip = rekananWip, kodeProduksi = kodeProduksi,
    created = created, modified = modified, rowVersion = rowVersion,
    isDeleted = isDeleted, isSynced = isSynced, serverId = serverId,
    syncError = syncError
)

/**
 * Konversi BarangUnitEntity → [PembelianUnitSnapshot] untuk disimpan di snapshot.
 */
private fun BarangUnitEntity.toSnapshot(idx: Int): PembelianUnitSnapshot = PembelianUnitSnapshot(
    idx = idx, id = id, kodeBarang = kodeBarang, barcode = barcode, nama = nama,
    stok = stok, hpp = hpp, harga = harga, lokasi = lokasi, status = status,
    rekananWip = rekananWip, kodeProduksi = kodeProduksi,
    created = created, modified = modified, rowVersion = rowVersion,
    isDeleted = isDeleted, isSynced = isSynced, serverId = serverId,
    syncError = syncError
)

/**
 * The same instance both encodes and decodes, and ignoreUnknownKeys lets JSON with keys that the
 * current models do not declare decode instead of throwing.
 */
private val tempJson = Json { ignoreUnknownKeys = true }

/** Key snapshot keranjang pembelian — trigger auto-save. */
private val PembelianViewModel.tempSaveKey: TempBeliKey
    get() = TempBeliKey(
        cartItems = state.cartItems,
        beliHead = state.beliHead,
        cartUnits = state.cartUnits,
        selectedLokasi = state.selectedLokasi,
        inputNoDo = state.inputNoDo,
        inputKodeProduksi = state.inputKodeProduksi,
        inputTanggal = state.inputTanggal,
        inputBiayaPerolehan = state.inputBiayaPerolehan,
        inputBiayaPerolehanHutang = state.inputBiayaPerolehanHutang,
        inputTipePpn = state.inputTipePpn,
        inputJatuhTempoDays = state.inputJatuhTempoDays,
        metodeBayar = state.metodeBayar,
        noBG = state.noBG,
        tglBG = state.tglBG,
        jatuhTempoBG = state.jatuhTempoBG,
        bankBG = state.bankBG,
        selectedExpedisiId = state.selectedExpedisiId,
        selectedUangMukaIds = state.selectedUangMukaIds,
    )

/**
 * The user id picks the snapshot row. With no session user, save, check and delete all use
 * "admin", while the saved head's kasir takes the raw, possibly null, session id.
 */
private fun PembelianViewModel.tempUserId(): String = sessionManager.userId ?: "admin"

/**
 * Tipe biaya perolehan yang dipulihkan saat buka transaksi tertunda.
 * Jika tipe tersimpan kosong, tipe diturunkan dari data yang ada:
 * ekspedisi terpilih → HUTANG_EXPEDISI; jika tidak, porsi hutang → HUTANG_SUPPLIER; sisanya CASH.
 */
fun tipeBiayaPerolehanDipulihkan(
    tipeTersimpan: String?,
    expedisiId: String?,
    porsiHutang: Double,
): String = when {
    // Checks run in order, so a stored type wins over everything else, and a blank string counts
    // as missing. Examples: (null, "E1", 50000.0) gives HUTANG_EXPEDISI, (null, null, 50000.0)
    // gives HUTANG_SUPPLIER, and ("", null, 0.0) gives CASH.
    !tipeTersimpan.isNullOrBlank() -> tipeTersimpan
    !expedisiId.isNullOrBlank() -> "HUTANG_EXPEDISI"
    porsiHutang > 0 -> "HUTANG_SUPPLIER"
    else -> "CASH"
}

/**
 * TRANSACTION LOGIC: Aktifkan auto-save temp transaction.
 * Implementasi ini memantau perubahan state (cart, header, biaya, dll) dengan debounce selama 1.2 detik
 * sebelum menyimpan snapshot ke tabel temp transaksi lokal.
 */
fun PembelianViewModel.startTempAutoSave() {
    // The collector lives as long as scope, so calling this twice starts two savers.
    scope.launch {
        // snapshotFlow re-reads the key when the snapshot state it reads changes and emits only
        // when the new key differs by equals. debounce then waits 1200 ms of quiet, so edits every
        // 500 ms save once, 1.2 s after the last one. Fields outside the key, such as
        // inputTipeBiayaPerolehan, are written only when a keyed field triggers a save.
        snapshotFlow { tempSaveKey }.debounce(1200.milliseconds).collect {
            // The flag is read on every emission, so while it is set the collector keeps running
            // but writes nothing.
            if (!tempAutoSaveSuppressed) saveTempSnapshot()
        }
    }
}

/**
 * Simpan snapshot beli head + detail (nama snapshot) + extra (biaya, supplier, lokasi) + units
 * ke tabel temp_transaksi PEMBELIAN.
 */
suspend fun PembelianViewModel.saveTempSnapshot() {
    // Every failure is caught here. Without this, an exception would end the collect loop in
    // startTempAutoSave and stop all later auto-saves.
    try {
        val trxId = state.beliHead.noTrx
        // With no transaction number or an empty cart nothing is written, and any snapshot already
        // stored is left as it is.
        if (trxId.isNullOrBlank() || state.cartItems.isEmpty()) return

        // 1. Header JSON
        val head = state.beliHead.copy(noTrx = trxId, draft = trxId, kasir = sessionManager.userId)
        // draft is set to the transaction number and kasir to the current session user before
        // encoding.
        val headJson = tempJson.encodeToString(BeliHeadModel.serializer(), head)

        // 2. Details JSON
        val detailsJson = tempJson.encodeToString(
            ListSerializer(BeliDetailModel.serializer()),
            state.cartItems,
        )

        // 3. Extra JSON — snapshot state non-head (dataclass @Serializable, schema eksplisit).
        val extra = PembelianTempExtra(
            supplier = state.beliHead.supplier ?: "000",
            namaSupplier = state.beliHead.namaSupplier ?: "UMUM",
            selectedLokasi = state.selectedLokasi,
            inputNoDo = state.inputNoDo, inputKodeProduksi = state.inputKodeProduksi,
            inputTanggal = state.inputTanggal,
            inputBiayaPerolehan = state.inputBiayaPerolehan,
            inputBiayaPerolehanHutang = state.inputBiayaPerolehanHutang,
            inputTipePpn = state.inputTipePpn,
            inputJatuhTempoDays = state.inputJatuhTempoDays,
            metodeBayar = state.metodeBayar, noBG = state.noBG, tglBG = state.tglBG,
            jatuhTempoBG = state.jatuhTempoBG, bankBG = state.bankBG,
            inputTipeBiayaPerolehan = state.inputTipeBiayaPerolehan,
            selectedExpedisiId = state.selectedExpedisiId,
            selectedUangMukaIds = state.selectedUangMukaIds.toList(),
            units = state.cartUnits.flatMap { (idx, units) ->
                units.map { it.toSnapshot(idx) }
            },
        )
        // Supplier falls back to "000"/"UMUM". cartUnits, a map from cart index to units, is
        // flattened and each unit keeps its idx, so {0:[A,B], 2:[C]} becomes [A(0), B(0), C(2)],
        // which resume groups back by idx.
        val extraJson = tempJson.encodeToString(PembelianTempExtra.serializer(), extra)

        tempTransaksiRepository.saveSnapshot(
            formType = "PEMBELIAN",
            userId = tempUserId(),
            noTrx = trxId,
            headJson = headJson,
            detailsJson = detailsJson,
            extraJson = extraJson,
        )
    } catch (e: Exception) {
        // The error is only printed and reported, and the caller sees no failure.
        println("[TempTable] Auto-save gagal: ${e.message}")
        AppErrorLog.lapor("UI", "saveTempSnapshot", "[TempTable] Auto-save gagal: ${e.message}", e::class.simpleName)
    }
}

/**
 * Hapus snapshot temp transaksi PEMBELIAN via TempTransaksiRepository.
 */
suspend fun PembelianViewModel.deleteTempSnapshot() {
    // The flag is set before the delete and stays set even if the delete fails, so a debounced
    // save that fires later cannot recreate the deleted snapshot.
    tempAutoSaveSuppressed = true
    try {
        tempTransaksiRepository.deleteSnapshot(
            formType = "PEMBELIAN",
            userId = tempUserId(),
        )
    } catch (e: Exception) {
        println("[TempTable] Hapus snapshot gagal: ${e.message}")
        AppErrorLog.lapor("UI", "deleteTempSnapshot", "[TempTable] Hapus snapshot gagal: ${e.message}", e::class.simpleName)
    }
}

/**
 * Cek apakah ada temp transaksi PEMBELIAN di temp table.
 * Jika ada, simpan ke state agar bisa dilanjutkan atau diabaikan.
 */
fun PembelianViewModel.checkTempSnapshot() {
    // The check runs asynchronously, so tempSnapshot appears in state only after the repository
    // call returns.
    scope.launch {
        try {
            val snap = tempTransaksiRepository.getSnapshot("PEMBELIAN", tempUserId())
            // A snapshot with blank details is ignored, and any tempSnapshot already in state is
            // left unchanged rather than cleared.
            if (snap != null && snap.detailsJson.isNotBlank()) {
                state = state.copy(tempSnapshot = snap)
            }
        } catch (e: Exception) {
            println("[TempTable] Cek snapshot gagal: ${e.message}")
            AppErrorLog.lapor("UI", "checkTempSnapshot", "[TempTable] Cek snapshot gagal: ${e.message}", e::class.simpleName)
        }
    }
}

/**
 * Lanjutkan temp transaksi dari temp table.
 * Restore seluruh state: head, detail, units, dan field extra (biaya, supplier, lokasi, dll.).
 */
fun PembelianViewModel.resumeTempTransaction() {
    // Uses the snapshot held in state at call time. Without one, nothing happens.
    val snap = state.tempSnapshot ?: return
    scope.launch {
        try {
            // Restore head (nama snapshot)
            val head = runCatching {
                // A head that fails to decode becomes null, and the header fields below fall back
                // to defaults.
                tempJson.decodeFromString(BeliHeadModel.serializer(), snap.headJson)
            }.getOrNull()

            // Restore details
            val detailsRaw = runCatching {
                // Details that fail to decode give an empty cart instead of an error.
                tempJson.decodeFromString(
                    ListSerializer(BeliDetailModel.serializer()),
                    snap.detailsJson,
                )
            }.getOrDefault(emptyList())
            // Draft dengan konvensi netto lama: subtotal dihitung ulang menjadi bruto.
            val details = konvensiSubTotalBeli(detailsRaw).let { konvensiDraft ->
                if (konvensiDraft == KonvensiSubTotalBeli.NETTO_LEGACY) {
                    // Only a detail list that konvensiSubTotalBeli classes as NETTO_LEGACY gets
                    // each subTotal replaced by subTotalBrutoBeli. Any other list is kept as
                    // decoded.
                    detailsRaw.map { it.copy(subTotal = subTotalBrutoBeli(it, konvensiDraft)) }
                } else {
                    detailsRaw
                }
            }

            // Restore extra
            val extra = snap.extraJson?.let {
                // A null or undecodable extra leaves extra null, so every extra-based field below
                // takes its default and the unit map ends up empty.
                runCatching {
                    tempJson.decodeFromString(PembelianTempExtra.serializer(), it)
                }.getOrNull()
            }
            // Restore units (flat list → grouped by idx)
            val units = (extra?.units ?: emptyList())
                .groupBy({ it.idx }, { it.toEntity() })
            // The restore starts from the current beliHead, so header fields not named in the copy
            // keep their current values. Only supplier, namaSupplier, discAkhir, tunai and
            // nonTunai come from the snapshot, and supplier names prefer extra over head.
            val update = state.beliHead
            // 1. Restore into state (extra fields + detail + unit) via whitelist copy.
            state = state.copy(
                beliHead = update.copy(
                    noTrx = snap.noTrx, draft = snap.noTrx,
                    supplier = extra?.supplier ?: head?.supplier ?: "000",
                    namaSupplier = extra?.namaSupplier ?: head?.namaSupplier ?: "UMUM",
                    discAkhir = head?.discAkhir ?: 0.0,
                    tunai = head?.tunai ?: 0.0, nonTunai = head?.nonTunai ?: 0.0,
                    kasir = sessionManager.userId,
                ),
                cartItems = details,
                cartUnits = units,
                selectedLokasi = extra?.selectedLokasi ?: state.selectedLokasi,
                inputNoDo = extra?.inputNoDo ?: "",
                inputTanggal = extra?.inputTanggal ?: "",
                inputKodeProduksi = extra?.inputKodeProduksi ?: "",
                inputBiayaPerolehan = extra?.inputBiayaPerolehan ?: 0.0,
                inputBiayaPerolehanHutang = extra?.inputBiayaPerolehanHutang ?: 0.0,
                inputTipeBiayaPerolehan = tipeBiayaPerolehanDipulihkan(
                    extra?.inputTipeBiayaPerolehan,
                    extra?.selectedExpedisiId,
                    extra?.inputBiayaPerolehanHutang ?: 0.0,
                ),
                inputTipePpn = extra?.inputTipePpn ?: "EXCLUDED",
                inputJatuhTempoDays = extra?.inputJatuhTempoDays ?: 0,
                metodeBayar = extra?.metodeBayar,
                noBG = extra?.noBG,
                tglBG = extra?.tglBG,
                jatuhTempoBG = extra?.jatuhTempoBG,
                bankBG = extra?.bankBG,
                selectedExpedisiId = extra?.selectedExpedisiId,
                selectedUangMukaIds = extra?.selectedUangMukaIds?.toSet() ?: emptySet(),
                tempSnapshot = null,
            )
            // 2. Notifikasi transaksi dilanjutkan.
            state = state.copy(
                toastMessage = "Transaksi dilanjutkan (${snap.noTrx})",
                toastLevel = ToastLevel.Success,
            )
        } catch (e: Exception) {
            // Decode errors are absorbed above, so this path covers failures such as those from
            // the conversions or the state copy. The stored row is not deleted, and a later
            // checkTempSnapshot finds it again.
            state = state.copy(
                toastMessage = "Gagal melanjutkan transaksi: ${e.message}",
                toastLevel = ToastLevel.Danger,
            )
            // Clearing tempSnapshot hides the resume prompt even though the restore failed.
            state = state.copy(
                tempSnapshot = null,
            )
        }
    }
}

/**
 * Abaikan temp transaksi PEMBELIAN — hapus dari temp table dan reset state.
 */
fun PembelianViewModel.discardTempTransaction() {
    // The snapshot is read before state is cleared, so the delete decision uses the value the user
    // saw.
    val snap = state.tempSnapshot
    state = state.copy(
        tempSnapshot = null,
    )
    // State clears at once while the delete runs later. Through deleteTempSnapshot, auto-save
    // stays suppressed whether or not the delete succeeds.
    if (snap != null) {
        scope.launch {
            deleteTempSnapshot()
        }
    }
}
