/*
 * Runs the PPOB sales flow on the sale screen's view model: balance check, price-list sync, buying
 * a prepaid product, status checks, and turning provider error codes into cashier messages.
 * buyMopul runs the click guards, the product-code check and the pre-buy number check, then sets
 * showPpobConfirmDialog together with a repeat-purchase warning. confirmBuyMopul loads the agent
 * credentials and requires the number verified in state. It calls topup and saves the outcome in
 * the local prepaid repository, then either adds it to the cart or hands a pending reference to
 * polling. cekSekarang and doMopulInquiry look up a refId in the state lists and then in local
 * history, and rewrite the stored record. All shared data goes through the view model's state,
 * which is replaced with copy.
 */
package snr.keikopos.feature.transaksi.penjualan

import java.util.Locale
import java.util.UUID
import kotlin.time.Clock
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.hardware.PoleFormat
import snr.keikopos.models.MopulPrepaidModel
import snr.keikopos.shared.network.IAKResponse
import snr.keikopos.shared.ppob.KredensialPpob
import snr.keikopos.shared.ppob.KredensialServerPulsa
import snr.keikopos.shared.ppob.PpobBelumAktifException
import snr.keikopos.shared.ppob.SaringanJualPpob
import snr.keikopos.util.DateTimeUtils

/**
 * Age limit in minutes for the repeat-purchase warning; the comparison is strict, so a transaction
 * exactly 15 minutes old still warns and one 16 minutes old does not.
 */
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
    // When DateTimeUtils.umurMenit gives null for the stored timestamp, no warning is produced at
    // all.
    val umurMenit = DateTimeUtils.umurMenit(tglTrx, sekarangMillis) ?: return ""
    if (umurMenit > JENDELA_BELI_ULANG_MENIT) {
        return ""
    }
    // A null status becomes blank, which is never final, so it falls into the stronger warning and
    // is shown as "belum jelas".
    val statusUpper = (status ?: "").uppercase(Locale.ROOT)
    // Uses substring matching, not equality, so any status text containing SUCCESS or FAILED
    // counts as finished.
    val sudahFinal = statusUpper.contains("SUCCESS") || statusUpper.contains("FAILED")
    // Shows only the first 16 characters of the stored timestamp, or a dash when it is null.
    val kapan = tglTrx?.take(16) ?: "-"
    val kodeTampil = kode ?: "-"
    // A finished transaction gets the softer "just processed" notice. A pending or unknown one
    // gets the warning that pressing Beli again buys the product twice.
    return if (sudahFinal) {
        "⚠ Nomor $hp baru saja diproses ($kapan · $kodeTampil · $statusUpper). Lanjutkan hanya kalau pelanggan memang mau beli lagi."
    } else {
        "⚠ Nomor $hp BARU SAJA dikirim ($kapan · $kodeTampil · status ${statusUpper.ifBlank { "belum jelas" }}). Kalau maksudnya hanya MEMERIKSA STATUS, tekan Batal lalu pakai Cek Status / klik baris riwayat — menekan Beli lagi berarti pulsa terbeli DUA KALI."
    }
}

// Menerjemahkan kode galat penyedia ke pesan kasir; jatuh ke pesan asli atau pesan umum.
fun pesanGalatPpob(kode: String?, pesan: String?): String {
    // Trims and uppercases the code, so " invalid_sign " still matches INVALID_SIGN; null becomes
    // blank and matches nothing.
    val k = (kode ?: "").trim().uppercase(Locale.ROOT)
    val p = (pesan ?: "").trim()
    // SERVICE_UNAVAILABLE and MAINTENANCE deliberately share one text.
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
    // A recognised code always wins over the provider's own message.
    if (bawaan.isNotEmpty()) {
        return bawaan
    }
    // Fallback order is the provider message, then a generic text naming the code, then a bare
    // generic text. Example: kode "X1" with a null message gives "Transaksi ditolak penyedia
    // (X1)."
    return when {
        p.isNotEmpty() -> p
        k.isNotEmpty() -> "Transaksi ditolak penyedia ($k)."
        else -> "Transaksi ditolak penyedia."
    }
}

/**
 * Status is used only when kode is null; a blank but non-null rc does not fall through. Example:
 * rc null and status INSUFFICIENT_BALANCE gives the deposit message.
 */
fun pesanGalatRespons(kode: String?, status: String?, pesan: String?): String =
    pesanGalatPpob(kode ?: status, pesan)

/**
 * The not-activated exception keeps its own message. Any other exception is passed with no code,
 * so the result is its message or the bare generic text.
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
    // Returns the agent code only for stored credentials that exist and are marked verified; a
    // missing record and an unverified one both end in the throw below.
    val kred: KredensialServerPulsa? = KredensialPpob.muat()
    if (kred != null && kred.terverifikasi) {
        return kred.kodeAgen
    }
    // Callers route this through pesanGalatTransaksiPpob, which shows the exception's own message
    // or "PPOB belum diaktifkan.".
    throw PpobBelumAktifException()
}

fun PenjualanViewModel.checkMopulSaldo() {
    // Null session phone or API key is sent as an empty string rather than skipping the call.
    scope.launch {
        try {
            state = state.copy(mopulMessage = "CEK SALDO...", isMopulLoading = true)
            val balance = mopulPrepaidRepository.checkBalance(
                sessionManager.iakPhone ?: "",
                sessionManager.iakApiKey ?: ""
            )
            // A numeric balance is shown through formatCurrency, and any other text is shown
            // unchanged in both mopulSaldo and the message.
            val balanceValue = balance.toDoubleOrNull()
            state = state.copy(
                mopulSaldo = if (balanceValue != null) formatCurrency(balanceValue) else balance,
                mopulMessage = "SALDO PPOB: " + (if (balanceValue != null) formatCurrency(balanceValue) else balance),
                isMopulLoading = false
            )
        } catch (e: Exception) {
            // On failure the loading flag is cleared and the raw exception message is shown.
            state = state.copy(mopulMessage = "Gagal cek saldo: ${e.message}", isMopulLoading = false)
        }
    }
}

// Syncs the prepaid and postpaid PPOB price lists, applying the per-category upsell from the session.
fun PenjualanViewModel.reloadMopulPriceList() {
    scope.launch {
        state = state.copy(mopulLoading = true)
        try {
            // Upsell per category key. A blank or unparsable session value becomes 0.0, so a bad
            // setting syncs at base price instead of failing.
            val upsells = mapOf(
                "pulsa" to (sessionManager.pulsaUpsell.toDoubleOrNull() ?: 0.0),
                "data" to (sessionManager.dataUpsell.toDoubleOrNull() ?: 0.0),
                "pln" to (sessionManager.plnUpsell.toDoubleOrNull() ?: 0.0),
                "etoll" to (sessionManager.etollUpsell.toDoubleOrNull() ?: 0.0),
                "voucher" to (sessionManager.voucherUpsell.toDoubleOrNull() ?: 0.0),
                "game" to (sessionManager.gameUpsell.toDoubleOrNull() ?: 0.0),
                "pgn" to (sessionManager.pgnUpsell.toDoubleOrNull() ?: 0.0),
                "emeterai" to (sessionManager.emeteraiUpsell.toDoubleOrNull() ?: 0.0)
            )
            // The upsell for categories outside the map above is passed to the sync separately,
            // with the same 0.0 fallback.
            val otherUpsell = sessionManager.otherUpsell.toDoubleOrNull() ?: 0.0

            // Prepaid is synced first. If it throws, the postpaid sync never runs and the catch
            // below reports the error.
            repositorySwitcher.localMopulPrepaidRepository.syncPricelist(
                sessionManager.iakPhone,
                sessionManager.iakApiKey,
                upsells,
                otherUpsell
            )
            
            // The postpaid sync takes credentials only, so no upsell is applied to it here.
            repositorySwitcher.localMopulPostpaidRepository.syncPricelist(
                sessionManager.iakPhone,
                sessionManager.iakApiKey
            )

            // mopulLoading is cleared on both the success and failure paths.
            state = state.copy(mopulLoading = false)
            notify(
                "Berhasil memuat ulang daftar harga PPOB",
                ToastLevel.Success
            )
            // Category reselection happens only after both lists synced without an exception.
            selectPrabayarCategory()
        } catch (e: Exception) {
            state = state.copy(mopulLoading = false)
            notify(
                "Gagal memuat daftar harga: ${pesanGalatTransaksiPpob(e)}",
                ToastLevel.Danger
            )
        }
    }
}

/**
 * Trims before counting, and null counts as length 0, so " 123 " gives false.
 */
fun nomorSiapUntukBeli(noHp: String?): Boolean = (noHp?.trim()?.length ?: 0) >= 4

/**
 * Checks synchronously first, then resolves the product code, runs pre-buy validation and sets the
 * repeat warning inside one coroutine before opening the confirmation dialog.
 */
fun PenjualanViewModel.buyMopul() {
    // POSTPAID: intercept ke flow inquiry
    if (state.isPostpaidCategory) {
        // Postpaid products leave here for the inquiry flow, before the busy, debounce and length
        // checks below.
        doPostpaidInquiry()
        return
    }

    // Stops a second purchase while a save or PPOB process is still flagged in state.
    if (state.isSaving || state.isMopulProcessing) {
        notify("Transaksi sedang diproses, tunggu sebentar...", ToastLevel.Warning)
        return
    }

    val now = Clock.System.now().toEpochMilliseconds()
    // Jeda minimal 3 detik antar klik beli
    if (now - state.lastMopulClickTimestamp < 3000L) {
        notify("Tunggu beberapa detik sebelum beli lagi", ToastLevel.Warning)
        return
    }

    val hp = state.noHpInput
    val isPln = adalahProdukPln(
        state.selectedServiceCode, state.selectedService, state.kodePulsaInput
    )
    // Length check on the raw, untrimmed input before any coroutine starts; PLN products only get
    // different wording.
    if (hp.length < 4) {
        notify(if (isPln) "IDPEL PLN minimal 11 digit" else "Nomor HP minimal 4 digit", ToastLevel.Warning)
        return
    }

    // Recording the click time here makes any further click inside the next 3 seconds bounce.
    state = state.copy(
        lastMopulClickTimestamp = now,
        mopulMessage = ""
    )

    scope.launch {
        // selesaikanKodePpobNominal returns an error text or null. On error the click time is
        // reset to 0, so the cashier can retry at once after picking a product in the finder.
        val errorKode = selesaikanKodePpobNominal()
        if (errorKode != null) {
            state = state.copy(
                lastMopulClickTimestamp = 0L
            )
            notify(errorKode, ToastLevel.Danger)
            openFindMopul()
            return@launch
        }

        val jenis = jenisPraBeli(state.selectedServiceCode, state.kodePulsaInput, state.selectedService)
        // Only product types that need a pre-buy check show the loading validation modal.
        // TIDAK_PERLU goes straight to the repeat check.
        if (jenis != JenisPraBeli.TIDAK_PERLU) {
            state = state.copy(
                isSaving = false,
                modalValidasiTitle = "VALIDASI ${labelJenisPraBeli(jenis).uppercase()}...",
                isModalValidasi = true,
                modalValidasiLoading = true
            )
            // The game code is looked up only for game products and may be null when no name
            // matches.
            val gameCode = if (jenis == JenisPraBeli.GAME) cariGameCode(state.kodePulsaInput) else null
            // Receives the number, the type, the game code and the three checker lambdas, and
            // returns either Lanjut or Blokir.
            val stagedPage = cekPraBeliPpob(
                hp,
                jenis,
                gameCode,
                { nomor -> cekPrabayar(nomor) },
                { nomor -> cekEwallet(nomor) },
                { kode -> cekGame(kode) }
            )
            when (stagedPage) {
                is StatusPraBeli.Lanjut -> {
                    // Lanjut closes the loading modal, copies the validated details into the
                    // modalValidasi fields, and falls through to the confirmation dialog below.
                    state = state.copy(
                        isSaving = false,
                        modalValidasiTitle = ringkasPraBeli(stagedPage).ifBlank { "" },
                        isModalValidasi = false,
                        modalValidasiIdPlg = hp,
                        modalValidasiNomorPakai = stagedPage.nomorPakai,
                        modalValidasiNama = stagedPage.nama,
                        modalValidasiDetail = stagedPage.detail,
                        modalValidasiJenisNomor = stagedPage.jenisNomor,
                        modalValidasiJenisLabel = labelJenisPraBeli(jenis),
                        modalValidasiLoading = false
                    )
                }
                is StatusPraBeli.Blokir -> {
                    // Blokir wipes every modal field so nothing from this check lingers, shows the
                    // reason and ends without opening the dialog.
                    state = state.copy(
                        isSaving = false,
                        modalValidasiTitle = "",
                        isModalValidasi = false,
                        modalValidasiIdPlg = "",
                        modalValidasiNomorPakai = "",
                        modalValidasiNama = "",
                        modalValidasiDetail = "",
                        modalValidasiJenisNomor = "",
                        modalValidasiJenisLabel = "",
                        modalValidasiLoading = false
                    )
                    notify(stagedPage.pesan, ToastLevel.Danger)
                    return@launch
                }
            }
        }
        // The confirmation dialog opens only after the pre-buy check passes or is not needed, so a
        // block leaves it closed.
        val pesanJeda = periksaBeliUlang(hp)
        // An empty warning means no recent purchase to this number was found or the lookup failed.
        state = state.copy(
            showPpobConfirmDialog = true,
            mopulPeringatanBeliUlang = pesanJeda
        )
    }
}

internal fun PenjualanViewModel.cekSekarang(refId: String) {
    // A blank reference does nothing, with no toast.
    if (refId.isBlank()) return
    scope.launch {
        try {
            // Postpaid is searched first: the state list, then the selected postpaid item, then
            // local history. Prepaid is searched only when none of these matches.
            val postpaid = state.postpaidList.firstOrNull { it.refId == refId }
                ?: state.selectedPostpaidItem?.takeIf { it.refId == refId }
                ?: repositorySwitcher.localMopulPostpaidRepository.getHistory()
                    .firstOrNull { it.refId == refId }
            if (postpaid != null) {
                checkPostpaidStatus(postpaid)
                return@launch
            }
            val prepaid = state.prepaidList.firstOrNull { it.refId == refId }
                ?: repositorySwitcher.localMopulPrepaidRepository.getHistory()
                    .firstOrNull { it.refId == refId }
            if (prepaid != null) {
                cekStatusPrepaid(prepaid)
                return@launch
            }
            // Reached only when the reference is in neither history.
            notify(
                "Transaksi $refId tidak ditemukan di riwayat — cek dari daftar riwayat",
                ToastLevel.Warning,
            )
        } catch (e: Exception) {
            // Errors are both printed and shown to the cashier.
            println("cekSekarang gagal (refId=$refId): ${e.message}")
            notify("Gagal cek status: ${e.message}", ToastLevel.Danger)
        }
    }
}

/**
 * Cocokkan `gamecode` IAK untuk top-up game.
 * Memuat `gamelist` sekali (memoisasi) menjadi peta nama→gamecode, lalu mencari
 * nama produk [kodeProduk] di `moPulPriceList` lokal dan mencocokkan nama game-nya.
 * Tidak cocok → null.
 */
private suspend fun PenjualanViewModel.cariGameCode(kodeProduk: String): String? {
    // The gamelist is fetched only while no map is cached. A failed or empty fetch leaves it null,
    // so the next call tries again.
    if (petaGameCode == null && kodeProduk.isNotBlank()) {
        val daftar = try {
            mopulPrepaidRepository.gameList(sessionManager.iakPhone ?: "", sessionManager.iakApiKey ?: "")
        } catch (e: Exception) {
            println("cariGameCode: gagal memuat gamelist: ${e.message}")
            emptyList()
        }
        if (daftar.isNotEmpty()) {
            // Keys are normalised game names, and blank names are dropped. With associate, a
            // repeated normalised name keeps the last game code.
            petaGameCode = daftar
                .filter { normNamaGame(it.nama).isNotBlank() }
                .associate { normNamaGame(it.nama) to it.gameCode }
        }
    }
    // Without a map there is nothing to match, so the result is null.
    val peta = petaGameCode ?: return null
    // Nama produk dari pricelist lokal.
    val namaProduk = try {
        // Reads the whole local price list and matches the product code case-insensitively; a read
        // error is printed and treated as no product.
        DatabaseHelper.database.moPulPriceListDao().selectAllList()
            .firstOrNull { it.kode.equals(kodeProduk, true) }
            ?.let { SaringanJualPpob.namaProduk(it) }
    } catch (e: Exception) {
        println("cariGameCode: gagal membaca pricelist lokal: ${e.message}")
        null
    }
    // The product's name is normalised the same way as the map keys; no matching entry gives null.
    return peta[normNamaGame(namaProduk)]
}

/**
 * Peringatan beli ulang untuk nomor [hp], berdasarkan transaksi terakhir ke nomor
 * itu di riwayat prepaid lokal. Kosong bila tak pernah beli atau bila gagal.
 */
private suspend fun PenjualanViewModel.periksaBeliUlang(hp: String): String {
    try {
        // Takes the first history entry that getHistory returns for the exact number string, so "
        // 0812" and "0812" are different numbers here.
        val terakhir = repositorySwitcher.localMopulPrepaidRepository.getHistory()
            .firstOrNull { it.tujuan == hp } ?: return ""
        return pesanPeringatanBeliUlang(
            hp = hp,
            tglTrx = terakhir.tglTrx,
            kode = terakhir.code,
            status = terakhir.status,
            sekarangMillis = Clock.System.now().toEpochMilliseconds(),
        )
    } catch (e: Exception) {
        // Any error gives no warning, so a failing lookup never blocks the purchase dialog.
        println("periksaBeliUlang gagal: ${e.message}"); return ""
    }
}

// Starts a prepaid top-up purchase, checks that the number was verified with IAK,
// saves the outcome and reports it.
fun PenjualanViewModel.confirmBuyMopul() {
    // Clears the previous result before the coroutine starts.
    state = state.copy(sukses = false, error = "")
    // The number is captured now, so later edits to the input do not change this purchase.
    val hp = state.noHpInput
    scope.launch {
        // Tutup dialog, hentikan loading, lalu tampilkan pesan galat.
        fun gagalUmum(e: Exception) { state = state.copy(showConfirmMopulDialog = false, isLoadingMopul = false); notify(pesanGalatTransaksiPpob(e), ToastLevel.Danger) }
        // Credentials come first. If they are missing or unverified, the dialog closes with a
        // warning and no topup is sent.
        val kodeAgen = try { kredensialPpobAktif() } catch (e: Exception) { state = state.copy(showConfirmMopulDialog = false, statusTransaksiMopul = "", isLoadingMopul = false); notify(pesanGalatTransaksiPpob(e), ToastLevel.Warning); return@launch }
        state = state.copy(showConfirmMopulDialog = true, statusTransaksiMopul = "MEMPROSES TRANSAKSI...", isLoadingMopul = true)
        // The product code is trimmed before being sent and stored.
        val finalKode = state.kodePulsaInput.trim()
        val isPln = adalahProdukPln(state.selectedServiceCode, state.selectedService, state.kodePulsaInput)
        val jenis = jenisPraBeli(state.selectedServiceCode, state.kodePulsaInput, state.selectedService)
        // Nomor pra-bayar harus sudah divalidasi IAK; jika belum, tolak.
        if (jenis != JenisPraBeli.TIDAK_PERLU &&
            (state.praBeliNomorDiverifikasi != hp || state.praBeliNomorPakai.isBlank())
        ) {
            // Rejects the purchase when the verified number in state differs from the current
            // input or no usable number was returned. Example: the cashier edited the number after
            // validation.
            state = state.copy(showConfirmMopulDialog = false, isLoadingMopul = false)
            notify("Nomor belum divalidasi ke IAK. Tekan Beli lagi supaya nomornya dicek dulu.", ToastLevel.Warning)
            return@launch
        }
        // Produk dengan pra-beli memakai nomor hasil validasi IAK.
        val hpTransaksi = if (jenis != JenisPraBeli.TIDAK_PERLU) state.praBeliNomorPakai else hp
        // ref_id berikutnya untuk agen ini.
        val refId = KredensialPpob.berikutnyaRefId(kodeAgen)
        // For pre-buy products the validated number is sent, not the typed one; a network or
        // repository exception goes to gagalUmum.
        val response = try {
            mopulPrepaidRepository.topup(iakPhone = sessionManager.iakPhone ?: "", iakApiKey = sessionManager.iakApiKey ?: "", refId = refId, tujuan = hpTransaksi, kodeProduk = finalKode)
        } catch (e: Exception) { gagalUmum(e); return@launch }
        // Top-level response fields are preferred, and iakData fills in when they are null; rc and
        // status follow the same rule.
        val respMsg = response.message ?: (response.iakData?.message ?: "")
        val rcVal = response.rc ?: (response.iakData?.rc)
        val statusVal = response.status ?: (response.iakData?.status)
        // rc=39, status 0/PROCESS, atau pesan berisi PROCESS berarti transaksi masih diproses.
        val isProcess = (rcVal == "39") || statusVal?.uppercase().let { it == "0" || it == "PROCESS" } || respMsg.contains("PROCESS", ignoreCase = true)
        // The loading flag stays on only for a pending transaction: rc 39, status "0" or PROCESS
        // in any case, or a message containing PROCESS.
        state = state.copy(
            showConfirmMopulDialog = false,
            isLoadingMopul = if (isProcess) true else false,
            statusTransaksiMopul = if (isProcess) "PROSES: $respMsg" else respMsg
        )
        // Both rc 00 and rc 39 count as accepted and are saved. The record stores the ref id as
        // userId and the typed number as tujuan, even when a validated number was sent.
        if (rcVal == "00" || rcVal == "39") {
            val txId = UUID.randomUUID().toString()
            val txTrId = response.tr_id ?: response.iakData?.tr_id
            val txTimestamp = DateTimeUtils.getCurrentDateTimeString()
            val newTransaction = MopulPrepaidModel(
                id = txId, userId = refId, tujuan = hp, produkKode = finalKode,
                status = statusVal, pesan = response.message ?: response.iakData?.message,
                sn = response.sn ?: response.iakData?.sn,
                trIdIak = txTrId, timestamp = txTimestamp
            )
            val local = repositorySwitcher.localMopulPrepaidRepository
            try {
                // If saving fails, the flow stops before the cart, so an unsaved sale is never
                // added.
                local.saveTransaction(newTransaction)
            } catch (e: Exception) { gagalUmum(e); return@launch }
            try {
                // The pending path adds to the cart, shows PENDING on the pole and starts status
                // polling, then returns before the form is cleared.
                if (isProcess) {
                    // Masih diproses: masukkan ke keranjang lalu pantau statusnya.
                    state = state.copy(statusTransaksiMopul = if (isPln) "DIPROSES — token menyusul" else "DIPROSES — SN menyusul", isLoadingMopul = false, lastNomorTujuan = refId)
                    tambahKeKeranjangSekali(newTransaction)
                    PeripheralManager.showOnPole(sessionManager, PoleFormat.status("PENDING", "SN MENYUSUL"))
                    // PLN: cek status cepat sebelum polling.
                    if (isPln) cekCepatIakPrabayar(refId)
                    // For PLN, polling starts after the quick status check above.
                    pollStatusPrabayar(refId)
                    notify(response.message ?: (response.iakData?.message ?: "Transaksi sedang diproses"), ToastLevel.Info)
                    return@launch
                }
                // PLN: tampilkan token dan cetak struk.
                if (isPln) {
                    // For PLN, formattedResult replaces the status text as the token display
                    // before the receipt prints.
                    val tokenData = response.formattedResult
                    state = state.copy(statusTransaksiMopul = tokenData)
                    tambahKeKeranjangSekali(newTransaction)
                    receiptService.printPlnPrepaidReceipt(newTransaction)
                } else {
                    tambahKeKeranjangSekali(newTransaction)
                }
                // Tampilkan SN di pole
                try { val sn = response.sn ?: (response.iakData?.sn) ?: newTransaction.sn; if (!sn.isNullOrBlank()) PeripheralManager.showOnPole(sessionManager, PoleFormat.status("SUKSES", "SN: $sn")) } catch (_: Exception) {}
                // The form is cleared only on the immediate-success path.
                bersihkanFormPpob(newTransaction.tujuan)
                notify(response.message ?: (response.iakData?.message ?: "Transaksi Berhasil"), ToastLevel.Success)
            } catch (e: Exception) { gagalUmum(e) }
        } else {
            // Gagal
            try {
                // The failure branch runs for any rc other than 00 or 39, including a null rc.
                val msg = response.message ?: (response.iakData?.message)
                // Pesan galat dari rc, status dan pesan respons.
                val errFriendly = pesanGalatRespons(rcVal, statusVal, msg)
                state = state.copy(showConfirmMopulDialog = false, statusTransaksiMopul = errFriendly, isLoadingMopul = false)
                notify(errFriendly, ToastLevel.Danger)
                // A failed record is saved only when the response carries an rc, with status
                // defaulting to FAILED. A response with no rc at all is only shown, not stored.
                if (rcVal != null) {
                    val errTransaction = MopulPrepaidModel(id = UUID.randomUUID().toString(), userId = refId, tujuan = hp, produkKode = finalKode, status = statusVal ?: "FAILED", pesan = response.message ?: (response.iakData?.message), trIdIak = response.tr_id ?: (response.iakData?.tr_id), timestamp = DateTimeUtils.getCurrentDateTimeString())
                    repositorySwitcher.localMopulPrepaidRepository.saveTransaction(errTransaction)
                }
            } catch (e: Exception) { gagalUmum(e) }
        }
    }
}

/**
 * Membatalkan pembelian Mopul.
 *
 * Menutup input pembayaran dan mengosongkan nilainya.
 */
fun PenjualanViewModel.cancelBuyMopul() {
    // Resets only the payment input; the confirmation dialog flags are left untouched.
    state = state.copy(
        showMopulPaymentInput = false,
        mopulPaymentInput = ""
    )
}

/**
 * Menampilkan riwayat transaksi Mopul prepaid.
 *
 * Membuka panel riwayat, memuat daftar dari repository lokal, lalu
 * memberi info bila daftarnya kosong.
 */
fun PenjualanViewModel.checkMopulStatus() {
    // The panel opens with a loading flag before the local query starts.
    state = state.copy(
        // Riwayat transaksi
        showMopulRiwayat = true,
        mopulRiwayatLoading = true
    )

    scope.launch {
        try {
            // Ambil riwayat dari local database
            val riwayatList = repositorySwitcher.localMopulPrepaidRepository.getRiwayat()

            // The loaded list replaces the previous one even when empty, and the info toast
            // follows.
            state = state.copy(
                mopulRiwayatList = riwayatList,
                mopulRiwayatLoading = false
            )

            if (riwayatList.isEmpty()) {
                notify("Tidak ada data transaksi prepaid", ToastLevel.Info)
            }

        } catch (e: Exception) {
            // On error only the loading flag is cleared, so the panel keeps whatever list it had.
            state = state.copy(
                mopulRiwayatLoading = false
            )
        }
    }
}

fun PenjualanViewModel.doMopulInquiry(refId: String) {
    scope.launch {
        try {
            // Marks the status check as loading and shows the reference being checked.
            state = state.copy(mopulStatusText = "CEK STATUS $refId...", isCekStatusLoading = true)
            val response: IAKResponse = mopulPrepaidRepository.inquiry(sessionManager.getIakPhone() ?: "", sessionManager.getIakApiKey() ?: "", refId)
            val msg: String = response.message ?: (response.iakData?.message ?: "")
            val rc: String? = response.rc ?: response.iakData?.rc
            val status: String? = response.status ?: response.iakData?.status
            state = state.copy(mopulStatusText = msg)
            // rc 00 or 39 updates only a record already in state.prepaidList. Local history is not
            // searched on this path.
            if (rc == "00" || rc == "39") {
                val trx = state.prepaidList.find { it.refId == refId }
                if (trx != null) {
                    val finalTrx = trx.copy(
                        status = status,
                        keterangan = msg,
                        sn = response.sn ?: (response.iakData?.sn),
                        iakTrId = response.tr_id ?: (response.iakData?.tr_id)
                    )
                    repositorySwitcher.getLocalMopulPrepaidRepository().saveTransaction(finalTrx)
                    // Only rc 00 is treated as final. A product code containing "pln" shows the
                    // formatted token, adds it to the cart and prints the receipt.
                    if (rc == "00") {
                        if (finalTrx.code?.contains("pln", ignoreCase = true) == true) {
                            state = state.copy(mopulStatusText = response.formattedResult)
                            tambahKeKeranjangSekali(this@doMopulInquiry, finalTrx)
                            receiptService.printPlnPrepaidReceipt(finalTrx)
                        } else {
                            state = state.copy(mopulStatusText = msg.ifBlank { "Berhasil" })
                        }
                        // Showing the serial number on the pole display is optional; failures are ignored
                        try {
                            val sn = response.sn ?: response.iakData?.sn ?: finalTrx.sn
                            if (!sn.isNullOrBlank()) {
                                PeripheralManager.showOnPole(sessionManager, PoleFormat.status("SUKSES", "SN: $sn"))
                            }
                        } catch (e: Exception) {
                        }
                    }
                }
                // The toast is Success for 00 and Info for 39, whether or not a matching record
                // was found.
                notify(this@doMopulInquiry, "Status: ${msg.ifBlank { "Berhasil" }}", if (rc == "00") ToastLevel.Success else ToastLevel.Info)
                return@launch
            }
            // Every other rc searches state first and then local history, so a record missing from
            // the screen list can still be marked.
            val trx = state.prepaidList.find { it.refId == refId } ?: repositorySwitcher.getLocalMopulPrepaidRepository().getHistory().find { it.refId == refId }
            // A null status is stored as FAILED, and the serial number is not changed on this
            // path.
            val updatedTrx = trx?.copy(status = status ?: "FAILED", keterangan = msg, iakTrId = response.tr_id ?: (response.iakData?.tr_id))
            if (updatedTrx != null) {
                repositorySwitcher.getLocalMopulPrepaidRepository().saveTransaction(updatedTrx)
                // The screen list is rewritten only when it already holds the record; the database
                // copy is saved either way.
                if (state.prepaidList.any { it.refId == refId }) {
                    state = state.copy(prepaidList = state.prepaidList.map { if (it.refId == refId) updatedTrx else it })
                }
                // A failed transaction is taken back out of the cart.
                buangPrepaidDariKeranjang(this@doMopulInquiry, updatedTrx)
            }
            // The failure toast reuses the rc, then status, then message fallback of
            // pesanGalatRespons.
            notify(this@doMopulInquiry, "Status: ${pesanGalatRespons(rc, status, msg)}", ToastLevel.Danger)
        } catch (e: Exception) {
            state = state.copy(isCekStatusLoading = false)
            notify(this@doMopulInquiry, pesanGalatTransaksiPpob(e), ToastLevel.Danger)
        }
    }
}

// Maps a Mopul product type to its display label; unknown types are returned unchanged.
fun PenjualanViewModel.getMopulDisplayName(tipe: String?): String = when (tipe?.lowercase()?.trim()) {
    "pulsa"    -> "Pulsa"
    "data"     -> "Paket Data"
    "pln"      -> "PLN"
    "pgn"      -> "PGN"
    "game"     -> "Game"
    "etoll"    -> "E-Money"
    "voucher"  -> "Voucher"
    "emeterai" -> "E-Materai"
    else       -> tipe ?: ""
}
