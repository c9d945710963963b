package snr.keikopos.feature.transaksi.penjualan

import java.util.Locale
import kotlinx.coroutines.launch
import snr.keikopos.global.formatCurrency
import snr.keikopos.shared.network.IAKResponse
import snr.keikopos.shared.ppob.KredensialPpob
import snr.keikopos.shared.ppob.KredensialServerPulsa
import snr.keikopos.shared.ppob.PpobBelumAktifException
import snr.keikopos.util.DateTimeUtils

const val JENDELA_BELI_ULANG_MENIT = 15L
const val MIN_DIGIT_NOMOR_BELI = 4

// Peringatan bila nomor yang sama baru saja diproses di dalam jendela beli-ulang; kosong bila aman.
fun pesanPeringatanBeliUlang(
    hp: String,
    tglTrx: String?,
    kode: String?,
    status: String?,
    sekarangMillis: Long
): String {
    // A missing or unparseable transaction time yields no warning at all, since the age cannot be
    // measured.
    val umurMenit = DateTimeUtils.umurMenit(tglTrx, sekarangMillis) ?: return ""
    // The window is inclusive: a transaction exactly 15 minutes old still warns, one at 16 does
    // not.
    if (umurMenit > JENDELA_BELI_ULANG_MENIT) {
        return ""
    }
    val statusUpper = (status ?: "").uppercase(Locale.ROOT)
    // A status holding SUCCESS or FAILED is treated as final; anything else, including null or
    // blank, gets the stronger warning that pressing Beli again buys twice.
    val sudahFinal = statusUpper.contains("SUCCESS") || statusUpper.contains("FAILED")
    // Keeps the first 16 characters, e.g. date plus hours and minutes of a timestamp, dropping
    // seconds.
    val kapan = tglTrx?.take(16) ?: "-"
    val kodeTampil = kode ?: "-"
    return if (sudahFinal) {
        "⚠ Nomor $hp baru saja diproses ($kapan · $kodeTampil · $statusUpper). Lanjutkan hanya kalau pelanggan memang mau beli lagi."
    } else {
        "⚠ Nomor $hp BARU SAJA dikirim ($kapan · $kodeTampil · status ${statusUpper.ifBlank { "belum jelas" }}). Kalau maksudnya hanya MEMERIKSA STATUS, tekan Batal lalu pakai Cek Status / klik baris riwayat — menekan Beli lagi berarti pulsa terbeli DUA KALI."
    }
}

// Menerjemahkan kode galat penyedia ke pesan kasir; jatuh ke pesan asli atau pesan umum.
fun pesanGalatPpob(kode: String?, pesan: String?): String {
    val k = (kode ?: "").trim().uppercase(Locale.ROOT)
    val p = (pesan ?: "").trim()
    val bawaan = when (k) {
        "SERVICE_UNAVAILABLE" -> "Penyedia PPOB sedang gangguan. Coba lagi beberapa saat lagi."
        "MAINTENANCE" -> "Penyedia PPOB sedang gangguan. Coba lagi beberapa saat lagi."
        "INVALID_SIGN" -> "Kode agen / kode akses PPOB tidak cocok. Periksa di Pengaturan → Aktifkan PPOB."
        "UNAUTHORIZED" -> "Kredensial PPOB ditolak penyedia. Aktifkan ulang PPOB di Pengaturan."
        "AGENT_SUSPENDED" -> "Akun PPOB toko sedang diblokir penyedia. Hubungi admin Server Pulsa."
        "INVALID_REF_ID" -> "Nomor referensi transaksi ditolak penyedia. Coba ulangi transaksinya."
        "INVALID_CUSTOMER" -> "Nomor pelanggan ditolak penyedia. Periksa lagi nomornya."
        "PRODUCT_NOT_FOUND" -> "Produk tidak dikenali penyedia. Sinkron ulang pricelist, lalu pilih produk lagi."
        "RATE_LIMITED" -> "Terlalu banyak permintaan ke penyedia. Tunggu sebentar, lalu coba lagi."
        "INSUFFICIENT_BALANCE" -> "Saldo PPOB tidak cukup. Isi deposit dulu lewat menu Deposit / hubungi admin."
        "SECRET_BELUM_DIPASANG" -> "Server Pulsa belum siap (kode akses penyedia belum dipasang). Hubungi admin."
        else -> ""
    }
    // A known provider code always wins over the provider's own message; only unknown codes fall
    // through to it.
    if (bawaan.isNotEmpty()) {
        return bawaan
    }
    // Unknown code with blank message still shows the code, e.g. "Transaksi ditolak penyedia
    // (XYZ)."
    return when {
        p.isNotEmpty() -> p
        k.isNotEmpty() -> "Transaksi ditolak penyedia ($k)."
        else -> "Transaksi ditolak penyedia."
    }
}

/**
 * The code takes precedence; status is used only when the code is null, not when it is blank.
 */
fun pesanGalatRespons(kode: String?, status: String?, pesan: String?): String =
    pesanGalatPpob(kode ?: status, pesan)

/**
 * Only the not-activated error keeps its own message; every other exception goes through the
 * provider mapping with no code.
 */
fun pesanGalatTransaksiPpob(e: Exception): String =
    if (e is PpobBelumAktifException) {
        e.message ?: "PPOB belum diaktifkan."
    } else {
        pesanGalatPpob(null, e.message)
    }

// Penyedia tidak punya tanya-pelanggan, jadi hasilnya selalu "tidak diverifikasi" tanpa memanggil panggil.
internal suspend fun tanyaPelangganPpob(panggil: suspend () -> IAKResponse): IAKResponse =
    IAKResponse("TIDAK_DIVERIFIKASI", "Penyedia PPOB tidak menyediakan tanya-pelanggan untuk produk ini")

// Kode agen dari kredensial tersimpan; melempar bila PPOB belum terverifikasi.
private suspend fun PenjualanViewModel.kredensialPpobAktif(): String {
    val kred: KredensialServerPulsa? = KredensialPpob.muat()
    // Credentials that exist but are not verified are rejected the same as missing ones.
    if (kred != null && kred.terverifikasi) {
        return kred.kodeAgen
    }
    throw PpobBelumAktifException()
}

fun PenjualanViewModel.checkMopulSaldo() {
    scope.launch {
        try {
            state = state.copy(mopulMessage = "CEK SALDO...", isMopulLoading = true)
            val balance = mopulPrepaidRepository.checkBalance(
                sessionManager.iakPhone ?: "",
                sessionManager.iakApiKey ?: ""
            )
            // A non-numeric balance is shown raw instead of formatted, so provider text still
            // reaches the cashier.
            val balanceValue = balance.toDoubleOrNull()
            state = state.copy(
                mopulSaldo = if (balanceValue != null) formatCurrency(balanceValue) else balance,
                mopulMessage = "SALDO PPOB: " + (if (balanceValue != null) formatCurrency(balanceValue) else balance),
                isMopulLoading = false
            )
        } catch (e: Exception) {
            // Loading is cleared on failure too, so the indicator never stays stuck.
            state = state.copy(mopulMessage = "Gagal cek saldo: ${e.message}", isMopulLoading = false)
        }
    }
}
