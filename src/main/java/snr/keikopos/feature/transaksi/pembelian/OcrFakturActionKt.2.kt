package snr.keikopos.feature.transaksi.pembelian

import kotlinx.coroutines.launch
import snr.keikopos.feature.transaksi.pembelian.ocr.OcrException
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.AppErrorLog

// Buang isi kurung, lalu ambil token setelah token kode terakhir (berisi angka/titik);
// kalau hasilnya kosong, pakai nama tanpa kurung.
private fun extractCleanNama(rawNama: String): String {
    val trimmed = rawNama.trim()
    // Non-greedy, so each bracketed segment is removed separately; an opening "(" may also be
    // closed by "]".
    val noBrackets = trimmed.replace(Regex("""[\(\[].*?[\)\]]"""), "").trim()
    val tokens = noBrackets.split(Regex("""\s+""")).filter { it.isNotBlank() }
    // Any token with a digit or a dot counts as a code. For example, "ABC 12.5 Gula Pasir" gives
    // "Gula Pasir".
    val lastCodeIndex = tokens.indexOfLast { it.contains(Regex("""[\d.]""")) }
    // If no token is a code, or the code is the last token, the whole bracket-free name is kept.
    val afterCode = if (lastCodeIndex >= 0 && lastCodeIndex < tokens.size - 1) {
        tokens.drop(lastCodeIndex + 1).joinToString(" ")
    } else {
        noBrackets
    }
    return afterCode.takeIf { it.isNotBlank() } ?: noBrackets
}



/** Buka ImagePicker untuk foto faktur (OCR). */
fun PembelianViewModel.startOcrFaktur() {
    state = state.copy(isImagePickerOpen = true)
}

fun PembelianViewModel.onOcrImagesCaptured(images: List<ByteArray>) {
    // An empty capture only closes the picker and never starts OCR.
    if (images.isEmpty()) { closeOcrPicker(); return }
    // The picker is closed and the processing flag is set before launching, so the UI shows
    // progress at once.
    state = state.copy(isImagePickerOpen = false, isOcrProcessing = true)
    scope.launch {
        try {
            jalankanOcrAi(images)
        } catch (e: OcrException) {
            AppErrorLog.lapor("PEMBELIAN", "ocrFaktur", "[OCR] ${e.message}", e::class.simpleName)
            state = state.copy(
                isOcrProcessing = false,
                errorMessage = "OCR gagal: ${e.message}",
                errorLevel = ToastLevel.Danger
            )
        } catch (e: Exception) {
            AppErrorLog.lapor("PEMBELIAN", "ocrFaktur", "[OCR] ${e.message}", e::class.simpleName)
            // Every failure clears isOcrProcessing so the UI does not stay stuck in processing.
            state = state.copy(
                isOcrProcessing = false,
                errorMessage = "OCR gagal: ${e.message}",
                errorLevel = ToastLevel.Danger
            )
        }
    }
}

// satu foto: bungkus jadi list lalu pakai jalur multi
fun PembelianViewModel.onOcrImageCaptured(imageBytes: ByteArray) = onOcrImagesCaptured(listOf(imageBytes))
