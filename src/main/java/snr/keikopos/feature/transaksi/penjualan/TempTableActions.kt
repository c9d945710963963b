/*
 * Keeps an unfinished sale in a per-user temp table and restores it later. startTempAutoSave
 * watches the sale fields that matter and waits until edits pause for 1200 ms. Unless
 * tempAutoSaveSuppressed is set, it then calls saveTempSnapshot, which stores head, cart details
 * and extra payment fields as JSON under module "PENJUALAN". deleteTempSnapshot sets that flag
 * before removing the row, so later edits are no longer written. checkTempSnapshot waits for
 * initialLoadJob, then passes a snapshot that has details to resumeTempTransaction, which decodes
 * it and rebuilds the state.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import snr.keikopos.db.entities.TempTransaksiEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.shared.repository.AppErrorLog
import snr.keikopos.util.DateTimeUtils
import kotlin.time.Duration.Companion.milliseconds

/**
 * Auto-save dan lanjutkan transaksi penjualan lewat tabel temp (modul `PENJUALAN`):
 * head/details/extra disimpan sebagai JSON per user.
 */

private val tempJson = Json { ignoreUnknownKeys = true }

/**
 * This key holds the fields that trigger an auto-save. snapshotFlow emits only when a newly built
 * key differs from the previous one. A field left out, such as customerNama, does not start a save
 * by itself, though it is still written whenever a save runs.
 */
private fun PenjualanViewModel.getTempSaveKey(): TempJualKey = TempJualKey(
    cartItems = state.cartItems,
    customerKode = state.customerKode,
    cashInput = state.cashInput,
    cardInput = state.cardInput,
    pointPayInput = state.pointPayInput,
    discAkhirInput = state.discAkhirInput,
    selectedBank = state.selectedBank,
    isCardPayment = state.isCardPayment,
    selectedLokasi = state.selectedLokasi,
    metodeBayar = state.metodeBayar,
    noBG = state.noBG,
    tglBG = state.tglBG,
    jatuhTempoBG = state.jatuhTempoBG,
    bankBG = state.bankBG,
    tipePpn = state.tipePpn
)

/**
 * When the session has no user id, every snapshot is stored and looked up under "admin".
 */
private fun PenjualanViewModel.tempUserId(): String = sessionManager.getUserId() ?: "admin"

internal fun PenjualanViewModel.startTempAutoSave() {
    scope.launch {
        // Debounce turns a burst of edits into one write. For example, typing "5", "50" and "500"
        // within 1200 ms saves once, with "500".
        snapshotFlow { getTempSaveKey() }
            .debounce(1200.milliseconds)
            .collect {
                // The flag is read when the debounced value arrives, so a change that was pending
                // when deleteTempSnapshot set the flag is dropped too.
                if (!tempAutoSaveSuppressed) saveTempSnapshot()
            }
    }
}

internal suspend fun PenjualanViewModel.saveTempSnapshot() {
    try {
        val noTrx = state.noTrx
        // Belum ada trx / cart kosong → jangan buat snapshot.
        if (noTrx.isBlank() || state.cartItems.isEmpty()) return
        // tglJual is stamped with the time of each save, not the time the sale began.
        // idTransMaster reuses noTrx.
        val head = JualHeadModel(
            noTrx = noTrx,
            idTransMaster = noTrx,
            tglJual = DateTimeUtils.getCurrentDateTimeString(),
            customer = state.customerKode,
            namaCustomer = state.customerNama,
            user = sessionManager.getUserId()
        )
        val extra = PenjualanTempExtra(
            customerKode = state.customerKode,
            customerNama = state.customerNama,
            cashInput = state.cashInput,
            cardInput = state.cardInput,
            pointPayInput = state.pointPayInput,
            discAkhirInput = state.discAkhirInput,
            selectedBank = state.selectedBank,
            isCardPayment = state.isCardPayment,
            selectedLokasi = state.selectedLokasi,
            metodeBayar = state.metodeBayar,
            noBG = state.noBG,
            tglBG = state.tglBG,
            jatuhTempoBG = state.jatuhTempoBG,
            bankBG = state.bankBG,
            tipePpn = state.tipePpn
        )
        // getSnapshot and deleteSnapshot find a row by module and user only, without noTrx.
        tempTransaksiRepository.saveSnapshot(
            moduleCode = "PENJUALAN",
            userId = tempUserId(),
            noTrx = noTrx,
            headJson = tempJson.encodeToString(JualHeadModel.serializer(), head),
            detailsJson = tempJson.encodeToString(ListSerializer(JualDetailModel.serializer()), state.cartItems),
            extraJson = tempJson.encodeToString(PenjualanTempExtra.serializer(), extra)
        )
    } catch (e: Exception) {
        // Errors are logged and not rethrown, so a failed save does not stop the auto-save
        // collector.
        println("[TempTable] Auto-save gagal: ${e.message}")
        AppErrorLog.lapor("UI", "saveTempSnapshot", "[TempTable] Auto-save gagal: ${e.message}", e::class.simpleName)
    }
}

/**
 * Nothing in this code sets tempAutoSaveSuppressed back to false.
 */
internal suspend fun PenjualanViewModel.deleteTempSnapshot() {
    // Matikan auto-save dulu agar snapshot tidak ditulis ulang, baru hapus.
    tempAutoSaveSuppressed = true
    try {
        tempTransaksiRepository.deleteSnapshot("PENJUALAN", tempUserId())
    } catch (e: Exception) {
        println("[TempTable] Hapus snapshot gagal: ${e.message}")
        AppErrorLog.lapor("UI", "deleteTempSnapshot", "[TempTable] Hapus snapshot gagal: ${e.message}", e::class.simpleName)
    }
}

/** Cek snapshot temp; lanjutkan transaksi bila ada detail (snapshot SO dilewati). */
internal fun PenjualanViewModel.checkTempSnapshot() {
    scope.launch {
        // Tunggu muat awal selesai sebelum cek temp
        initialLoadJob?.join()
        try {
            val snap = tempTransaksiRepository.getSnapshot("PENJUALAN", tempUserId())
            // A snapshot whose noTrx starts with "SO" is neither resumed nor deleted here.
            if (snap != null && snap.noTrx.startsWith("SO")) return@launch
            if (snap != null && snap.detailsJson.isNotBlank()) {
                resumeTempTransaction(snap)
            }
        } catch (e: Exception) {
            println("[TempTable] Cek snapshot gagal: ${e.message}")
            AppErrorLog.lapor("UI", "checkTempSnapshot", "[TempTable] Cek snapshot gagal: ${e.message}", e::class.simpleName)
        }
    }
}

internal fun PenjualanViewModel.resumeTempTransaction(snap: TempTransaksiEntity) {
    scope.launch {
        try {
            // Each JSON part is decoded on its own, so one bad part does not block the others. A
            // bad head gives null, bad details give an empty cart and a bad extra gives null, so a
            // partial restore can still happen.
            val head = runCatching { tempJson.decodeFromString(JualHeadModel.serializer(), snap.headJson) }.getOrNull()
            val details = runCatching {
                tempJson.decodeFromString(ListSerializer(JualDetailModel.serializer()), snap.detailsJson)
            }.getOrDefault(emptyList())
            val extra = snap.extraJson?.let {
                runCatching { tempJson.decodeFromString(PenjualanTempExtra.serializer(), it) }.getOrNull()
            }

            // The customer code comes from extra first, then head, then "000". For example, with
            // extra null and head.customer "C01", the code is "C01".
            val customerKode = extra?.customerKode ?: head?.customer ?: "000"
            val customerSnapshot = try {
                // A blank code or "000" skips the lookup. A failed lookup also leaves
                // customerModel null.
                if (customerKode.isNotBlank() && customerKode != "000") {
                    customerRepository.getCustomerByKode(customerKode)
                } else null
            } catch (e: Exception) {
                println("Gagal memuat pelanggan lanjutan ${snap.noTrx}: ${e.message}")
                null
            }

            // noTrx is taken from the row, then from head, then from the current state.
            val noTrxResume = snap.noTrx.ifBlank { head?.noTrx ?: state.noTrx }
            val tipeHargaResume = normalTipeHarga(customerSnapshot?.tipeHarga)

            // Payment fields missing from extra reset to "0", "" or false. selectedLokasi and
            // tipePpn keep their current values instead.
            state = state.copy(
                cartItems = details,
                customerKode = customerKode,
                customerNama = extra?.customerNama ?: head?.namaCustomer ?: "UMUM",
                customerModel = customerSnapshot,
                customerTipeHarga = tipeHargaResume,
                noTrx = noTrxResume,
                selectedLokasi = extra?.selectedLokasi ?: state.selectedLokasi,
                isCardPayment = extra?.isCardPayment ?: false,
                cashInput = extra?.cashInput ?: "0",
                cardInput = extra?.cardInput ?: "0",
                pointPayInput = extra?.pointPayInput ?: "0",
                discAkhirInput = extra?.discAkhirInput ?: "0",
                selectedBank = extra?.selectedBank ?: "",
                metodeBayar = extra?.metodeBayar,
                noBG = extra?.noBG,
                tglBG = extra?.tglBG,
                jatuhTempoBG = extra?.jatuhTempoBG,
                bankBG = extra?.bankBG,
                tipePpn = extra?.tipePpn ?: state.tipePpn,
                focusRequesterTarget = PenjualanState.FocusTarget.Kode
            )
            // The toast shows snap.noTrx even when noTrxResume came from a fallback.
            notify("Transaksi dilanjutkan (${snap.noTrx})", ToastLevel.Success)
        } catch (e: Exception) {
            notify("Gagal melanjutkan transaksi: ${e.message}", ToastLevel.Danger)
        }
    }
}
