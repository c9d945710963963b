package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.launch
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrClient
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrItemResult
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrMatchStatus
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrRawItem
import snr.keikopos.feature.transaksi.pembelian.ocr.TipePpnOcr
import snr.keikopos.services.BaseUrl

/**
 * Any value other than "INCLUDED" or "NON_PPN", including an empty or unknown string, falls back
 * to EXCLUDED.
 */
private fun PembelianState.tipePpnOcr(): TipePpnOcr = when (inputTipePpn) {
    "INCLUDED" -> TipePpnOcr.INCLUDED
    "NON_PPN" -> TipePpnOcr.NON_PPN
    else -> TipePpnOcr.EXCLUDED
}

fun PembelianViewModel.closeOcrPicker(){ state = state.copy(ocrPickerVisible = false)
}

fun PembelianViewModel.saveOcrConfigToServer(
    apiKey: String,
    model: String,
    providers: String,
    onResult: (Boolean, String) -> Unit,
){
    // Without a stored email no request is made; the callback reports failure immediately.
    val email = sessionManager.muEmail ?: return onResult(false, "Email belum tersedia")
    scope.launch {
        try {
            val client = OcrClient(
                baseUrl = BaseUrl.ROOT_URL,
                email = email,
            )
            val ok = client.saveConfigToServer(
                apiKey = apiKey,
                model = model,
                providers = providers,
                ocrBaseUrl = state.ocrBaseUrl,
            )
            // The client is closed only on the success path; if saveConfigToServer throws, control
            // jumps to the catch without reaching this line.
            client.close()
            onResult(ok, if (ok) "Config OCR disimpan ke server" else "Gagal menyimpan ke server")
        } catch (exception: Exception) {
            onResult(false, "Gagal: ${exception.message}")
        }
    }
}

/**
 * Input is trimmed before truncation, so the stored number holds at most 30 characters with no
 * surrounding whitespace.
 */
fun PembelianViewModel.onNoTrxChange(value: String){ state = state.copy(beliHead = state.beliHead.copy(noTrx = value.trim().take(30)))
}

fun PembelianViewModel.startExcelImport(){
    state = state.copy(pickFaktur = true)
}

fun PembelianViewModel.closeExcelImportPicker(){
    state = state.copy(pickFaktur = false)
}

/**
 * Every converted item starts as PENDING, and the single raw unit fills both the large and the
 * small unit.
 */
private fun keOcrItem(raw: OcrRawItem): OcrItemResult = OcrItemResult(
    barcode = raw.barcode,
    nama = raw.nama,
    qty = raw.qty,
    hargaSatuan = raw.hargaSatuan,
    // Use the secondary discount field when the primary one is zero
    discount = if (raw.discount != 0.0) raw.discount else raw.diskon,
    satuanBesar = raw.satuan,
    satuanKecil = raw.satuan,
    isiKemasan = raw.konversi,
    catatanKemasan = raw.deskripsiKemasan,
    matchStatus = OcrMatchStatus.PENDING,
)
