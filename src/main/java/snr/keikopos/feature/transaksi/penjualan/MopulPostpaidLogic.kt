/*
 * Runs the postpaid bill flow of the sales screen against the IAK provider: inquiry, payment,
 * status checks, receipt printing and adding the paid bill to the cart. Each extension function on
 * PenjualanViewModel replaces the immutable state by copy, runs its work in coroutines on scope,
 * and saves each step of a bill through the local postpaid repository so that history and later
 * checks see the newest record. A bill is built and saved by doPostpaidInquiry and then paid by
 * payPostpaid; RC 00 finishes at once, while RC 39 adds the cart line and hands off to a quick
 * check and a longer poll. The shared mopulRefSudahKeCart and mopulStatusJobs, together with
 * state.mopulRefId, stop a reference from entering the cart twice or being polled by two jobs, and
 * mark which payment the screen is waiting for.
 */
package snr.keikopos.feature.transaksi.penjualan

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.shared.ppob.KredensialPpob
import snr.keikopos.shared.ppob.PpobBelumAktifException
import snr.keikopos.shared.ppob.bacaMarginSatuPpob
import snr.keikopos.shared.ppob.hitungHargaPascabayarPpob
import snr.keikopos.shared.ppob.hitungRincianTagihanPpob
import snr.keikopos.shared.repository.AppErrorLog
import snr.keikopos.util.DateTimeUtils

// ============================================================================
// PPOB Pascabayar MOPUL (IAK): inquiry, bayar, cek status dan keranjang.
// ============================================================================

/** Tipe tagihan yang produknya ada di daftar prabayar. */
val TIPE_TAGIHAN_DI_PRABAYAR = listOf("internet", "tv", "finance", "pdam", "pbb")

/** Pemisah di label produk prabayar ber-tipe: "BRAND · Nama produk". */
const val PEMISAH_BRAND_PPOB = " · "

/** Normalkan type dari MOPUL jadi brand huruf besar; "LAIN-LAIN" bila kosong. */
fun brandPostpaid(type: String?): String = type?.trim()?.takeIf { it.isNotBlank() }?.uppercase() ?: "LAIN-LAIN"

/** Brand dari label produk prabayar ber-tipe ("BRAND · Nama produk") — null bila belum di-tag. */
fun brandDariLabelPpob(label: String): String? =
    label.substringBefore(PEMISAH_BRAND_PPOB, "").trim().takeIf { it.isNotBlank() }

/** Masuk ke kategori pascabayar. */
fun PenjualanViewModel.selectPascaBayarCategory() {
    scope.launch {
        // Reset tampilan agar state pascabayar sebelumnya tidak terbawa.
        state = state.copy(
            isPostpaidCategory = true,
            mopulAlertMessage = "",
            isPostpaidListVisible = false,
            postpaidList = emptyList(),
            selectedPostpaid = null,
            showPostpaidDetail = false
        )
        // The action runs after the reset in the same coroutine, so it starts from the cleared
        // postpaid state.
        selectPascaBayarCategoryAction()
    }
}

/** Inquiry pascabayar: cek kredensial PPOB, ambil ref baru, inquiry ke IAK, hitung harga jual,
 *  simpan ke riwayat lokal lalu tampilkan detail tagihan. */
fun PenjualanViewModel.doPostpaidInquiry() {
    val hp = state.noHpInput
    val code = state.selectedServiceCode
    // A customer number and a resolved service code are both required; if either is missing, the
    // function only warns and starts no coroutine or network call.
    if (hp.isBlank() || code.isBlank()) {
        notify("Nomor HP/No.Pelanggan/IDPEL", ToastLevel.Warning)
        return
    }
    scope.launch {
        // PPOB hanya jalan bila kredensial Server Pulsa sudah terverifikasi
        val kodeAgen = try {
            // A null credential, an unverified one, or a failed load all reach the catch, which
            // shows the mapped message and ends the inquiry before any reference is taken.
            KredensialPpob.muat()?.takeIf { it.terverifikasi }?.kodeAgen ?: throw PpobBelumAktifException()
        } catch (e: Exception) {
            notify(pesanGalatTransaksiPpob(e), ToastLevel.Warning)
            return@launch
        }
        try {
            state = state.copy(mopulAlertMessage = "CEK TAGIHAN...", isMopulLoading = true)
            // Each inquiry takes a new reference from the agent code. It is stored on the item and
            // later used for paying and for status checks, so a repeated inquiry never reuses an
            // old reference.
            val refId = KredensialPpob.berikutnyaRefId(kodeAgen)
            val result = mopulPostpaidRepository.inquiry(
                sessionManager.iakPhone ?: "", sessionManager.iakApiKey ?: "", code, hp, refId
            )
            // An RC other than null, 00 or 39 is a rejection, and so is an empty answer. For
            // example, rc "39" with tr_name set passes, but rc null with no id, no name, nominal 0
            // and price 0 fails.
            if ((result.rc != null && result.rc != "00" && result.rc != "39")
                || (result.tr_id.isNullOrBlank() && result.tr_name.isNullOrBlank() && (result.nominal ?: 0.0) <= 0.0 && (result.price ?: 0.0) <= 0.0)
            ) {
                val pesan = pesanGalatRespons(result.rc, result.status, result.message)
                state = state.copy(mopulAlertMessage = pesan, isMopulLoading = false)
                notify("Inquiry Gagal: $pesan", ToastLevel.Danger)
                return@launch
            }

            // Margin produk tidak terbaca → harga jual dihitung tanpa margin produk.
            val marginProduk = try { bacaMarginSatuPpob(DatabaseHelper.database.settingTokoDao(), code) } catch (_: Exception) { null }
            // The selling price comes from the provider price plus the product margin; a null
            // margin prices the bill without one.
            val hargaJual = hitungHargaPascabayarPpob(result.price ?: 0.0, marginProduk)
            // Tagihan terbaca tetapi harganya 0: data tidak lengkap, jangan lanjut ke pembayaran.
            if ((result.price ?: 0.0) <= 0.0) {
                val pesan = "Tagihan terbaca tetapi nominalnya 0 — data tagihan tidak lengkap. JANGAN dibayar; laporkan ke admin Server Pulsa."
                state = state.copy(mopulAlertMessage = pesan, isMopulLoading = false)
                notify(pesan, ToastLevel.Danger)
                return@launch
            }
            // The breakdown gives the bill, admin, fine and total. Both price and sellingPrice get
            // the total, so the detail view and the later cart line both show the total, not the
            // raw provider price.
            val rincian = hitungRincianTagihanPpob(result.nominal, result.admin, result.denda, result.price ?: 0.0, hargaJual)
            val item = MopulPostpaidModel(
                id = UUID.randomUUID().toString(),
                trId = result.tr_id,
                code = code,
                hp = hp,
                trName = result.tr_name ?: "",
                period = result.period,
                nominal = rincian.tagihan,
                admin = rincian.admin,
                denda = rincian.denda,
                refId = refId,
                responseCode = result.rc,
                message = result.message,
                price = rincian.total,
                sellingPrice = rincian.total,
                lembar = result.lembar?.toString() ?: "1",
                createdAt = DateTimeUtils.getCurrentDateTimeString()
            )
            // The item is saved before the detail opens, so an unpaid bill still appears in
            // history and can be inquired again.
            repositorySwitcher.localMopulPostpaidRepository.saveTransaction(item)
            state = state.copy(
                selectedPostpaid = item,
                showPostpaidDetail = true,
                mopulAlertMessage = "TAGIHAN: ${item.trName}\n${formatCurrency(item.sellingPrice ?: 0.0)}",
                isMopulLoading = false
            )
            notify("Inquiry Berhasil", ToastLevel.Success)
        } catch (e: Exception) {
            // Any failure after the loading flag was raised clears it here, so the screen is not
            // left in the loading state.
            val pesan = pesanGalatTransaksiPpob(e)
            state = state.copy(mopulAlertMessage = pesan, isMopulLoading = false)
            notify(pesan, ToastLevel.Danger)
        }
    }
}

/**
 * The category picks the query. "include" keeps only the listed types, "exclude" drops them, and
 * any other value returns every product; category and types are lowercased first. Only the first
 * emission of the flow is read, so later database changes do not call onResult again. Each row
 * keeps only its id, code and name, and the bill fields are left null. If anything fails, onResult
 * is not called and the error is logged.
 */
fun PenjualanViewModel.loadPostpaidProducts(category: String, types: List<String>, onResult: (List<MopulPostpaidModel>) -> Unit) {
    scope.launch {
        try {
            val db = DatabaseHelper.database
            val flow = when (category.lowercase()) {
                "include" -> db.mopulPricelistPostpaidDao().selectAllIncludingTypes(types.map { it.lowercase() })
                "exclude" -> db.mopulPricelistPostpaidDao().selectAllExcludingTypes(types.map { it.lowercase() })
                else -> db.mopulPricelistPostpaidDao().selectAll()
            }
            val items = flow.first().map {
                MopulPostpaidModel(
                    id = it.id, code = it.code, trName = it.nama,
                    period = null, nominal = null, admin = null, denda = null, refId = null
                )
            }
            onResult(items)
        } catch (e: Exception) {
            println("Error loadPostpaidProducts: ${e.message}")
            AppErrorLog.lapor(
                "UI", "loadPostpaidProducts", "Error loadPostpaidProducts: ${e.message}", e::class.simpleName
            )
        }
    }
}

fun PenjualanViewModel.onServiceSelect(service: String) {
    // Labels map to codes through availableServices pairs of (code, label). An unknown label gives
    // an empty code, which doPostpaidInquiry then rejects.
    val serviceCode = state.availableServices.find { it.second == service }?.first ?: ""
    // In the postpaid category the prepaid product code input is cleared; otherwise it is kept.
    state = state.copy(selectedService = service, selectedServiceCode = serviceCode, kodePulsaInput = if (state.isPostpaidCategory) "" else state.kodePulsaInput)
}

fun PenjualanViewModel.togglePostpaidList() {
    // History is reloaded every time the panel opens and never when it closes.
    val newVisible = !state.isPostpaidListVisible
    state = state.copy(isPostpaidListVisible = newVisible)
    if (newVisible) {
        loadPostpaidHistory()
    }
}

fun PenjualanViewModel.loadPostpaidHistory() {
    // The loading flag is set before the coroutine starts, so the spinner shows at once. On
    // failure only the flag is cleared and the previous list stays.
    state = state.copy(isPostpaidLoading = true)
    scope.launch {
        try {
            val list = repositorySwitcher.localMopulPostpaidRepository.getHistory()
            state = state.copy(postpaidList = list, isPostpaidLoading = false)
        } catch (e: Exception) {
            state = state.copy(isPostpaidLoading = false)
        }
    }
}

/**
 * Picking a history row only switches the view to that item; it makes no network call.
 */
fun PenjualanViewModel.onPostpaidSelected(item: MopulPostpaidModel) {
    state = state.copy(
        isPostpaidListVisible = false,
        selectedPostpaid = item,
        showPostpaidDetail = true
    )
}

/**
 * Only the detail is hidden. selectedPostpaid is left as it was.
 */
fun PenjualanViewModel.closePostpaidDetail() {
    state = state.copy(
        showPostpaidDetail = false
    )
}

/** Inquiry ulang dari detail riwayat — isi form pascabayar dgn item ini lalu pakai alur inquiry normal. */
fun PenjualanViewModel.inquiryUlang(item: MopulPostpaidModel) {
    // History items without a code or a number return silently.
    val kode = item.code?.takeIf { it.isNotBlank() } ?: return
    val hp = item.hp?.takeIf { it.isNotBlank() } ?: return
    // The display label is found by code. If the code is not among availableServices, the
    // currently selected label is kept.
    val label = state.availableServices.find { it.first == kode }?.second ?: state.selectedService
    state = state.copy(
        isPostpaidListVisible = false,
        noHpInput = hp,
        selectedService = label,
        selectedServiceCode = kode,
        tipePulsa = "Pascabayar",
        isPostpaidCategory = true
    )
    // The inquiry reads the number and code set just above, so it takes a new reference and saves
    // a new history record.
    doPostpaidInquiry()
}

/** Cek status pembayaran ke IAK; RC 00 atau SN ada → lunas, simpan lalu cetak struk. */
fun PenjualanViewModel.checkPostpaidStatus(item: MopulPostpaidModel) {
    scope.launch {
        try {
            state = state.copy(isMopulLoading = true)
            val repository = mopulPostpaidRepository
            val response = repository.checkStatus(
                sessionManager.iakPhone ?: "",
                sessionManager.iakApiKey ?: "",
                item.refId ?: ""
            )
            // The SN from the response is used first, then the noref already stored on the item.
            val sn = response.sn ?: item.noref
            // Proof of payment is RC 00 or any SN. A stored noref therefore counts as paid even
            // when this response has another RC.
            val bukti = response.rc == "00" || !sn.isNullOrBlank()
            val updated = item.copy(
                responseCode = response.rc ?: item.responseCode,
                message = response.message ?: item.message,
                trId = response.tr_id ?: item.trId,
                noref = sn,
                tglBayar = if (bukti) item.tglBayar ?: DateTimeUtils.getCurrentDateTimeString() else item.tglBayar,
            )
            // The record is saved whether or not it is paid, so history keeps the latest code and
            // message; tglBayar is stamped only the first time proof appears.
            repositorySwitcher.localMopulPostpaidRepository.saveTransaction(updated)
            state = state.copy(selectedPostpaid = updated, isMopulLoading = false)
            if (bukti) {
                receiptService.printPostpaidReceipt(updated)
                notify("LUNAS: ${updated.message ?: "Pembayaran Berhasil"} — struk dicetak", ToastLevel.Success)
            } else {
                notify("Status diperbarui: ${updated.message ?: "-"}", ToastLevel.Info)
            }
            // Transaksi yang sedang ditunggu di layar tidak lagi menunggu
            if (updated.refId != null && state.mopulRefId == updated.refId) {
                state = state.copy(mopulRefId = "")
            }
        } catch (e: Exception) {
            state = state.copy(isMopulLoading = false)
            notify(pesanGalatTransaksiPpob(e), ToastLevel.Danger)
        }
    }
}

/** Bayar tagihan pascabayar lewat IAK. RC 00 → keranjang + struk; RC 39 (masih diproses) →
 *  keranjang lalu cek-cepat dan polling status sampai bukti muncul. */
fun PenjualanViewModel.payPostpaid(item: MopulPostpaidModel) {
    // Sudah sukses (SUCCESS atau SN ada) → cetak ulang struk saja, tanpa bayar ulang.
    val alreadyPaid = item.message?.contains("SUCCESS", ignoreCase = true) == true || !item.noref.isNullOrBlank()
    // A message containing SUCCESS or a stored noref counts as paid. In that case the receipt is
    // printed again and no request goes to IAK.
    if (alreadyPaid) {
        notify("Mencetak ulang struk...", ToastLevel.Info)
        receiptService.printPostpaidReceipt(item)
        return
    }
    scope.launch {
        // PPOB hanya jalan bila kredensial Server Pulsa sudah terverifikasi
        try {
            // The agent code is only checked here; payment itself sends the stored reference.
            KredensialPpob.muat()?.takeIf { it.terverifikasi }?.kodeAgen ?: throw PpobBelumAktifException()
        } catch (e: Exception) {
            notify(pesanGalatTransaksiPpob(e), ToastLevel.Warning)
            return@launch
        }
        try {
            state = state.copy(isMopulLoading = true)
            val repository = mopulPostpaidRepository
            // Payment uses the inquiry reference, then trId, then an empty string.
            val response = repository.pay(
                sessionManager.iakPhone ?: "", sessionManager.iakApiKey ?: "",
                item.refId ?: item.trId ?: ""
            )

            // Any RC other than 00 and 39, including null, is a failure. The dialog closes and the
            // item is not saved.
            if (response.rc != "00" && response.rc != "39") {
                state = state.copy(showPaymentDialog = false, isMopulLoading = false)
                notify("Pembayaran Gagal: ${pesanGalatRespons(response.rc, response.status, response.message)}", ToastLevel.Danger)
                return@launch
            }

            // tglBayar is stamped when the request is answered, for both RC 00 and RC 39.
            val updated = item.copy(
                responseCode = response.rc,
                message = response.message ?: "SUCCESS",
                noref = response.sn,
                tglBayar = DateTimeUtils.getCurrentDateTimeString()
            )
            repositorySwitcher.localMopulPostpaidRepository.saveTransaction(updated)
            bersihkanFormPpob(item.hp)
            state = state.copy(
                selectedPostpaid = updated,
                showPaymentDialog = false,
                isMopulLoading = false
            )
            // RC 00 is final: the cart line and receipt are done here, and no status check starts.
            if (response.rc == "00") {
                tambahPostpaidKeKeranjangSekali(updated)
                receiptService.printPostpaidReceipt(updated)
                notify("Pembayaran Berhasil", ToastLevel.Success)
                closePostpaidDetail()
            } else {
                // For RC 39 the reference is stored as mopulRefId to mark the payment the screen
                // waits for. The cart line is added now and removed by buangPostpaidDariKeranjang
                // if a later check reports a failure.
                val refTunggu = updated.refId ?: item.refId ?: ""
                state = state.copy(selectedPostpaid = updated, isMopulLoading = false, mopulRefId = refTunggu)
                tambahPostpaidKeKeranjangSekali(updated)
                // The quick check and the poll run as separate coroutines at the same time. Either
                // one may settle the bill, and the poll stops once it finds a noref saved locally.
                cekCepatIakPostpaid(updated)
                pollStatusPascabayar(updated)
                notify("Pembayaran diproses — bukti menyusul", ToastLevel.Info)
                closePostpaidDetail()
            }
        } catch (e: Exception) {
            state = state.copy(showPaymentDialog = false, isMopulLoading = false)
            notify(pesanGalatTransaksiPpob(e), ToastLevel.Danger)
        }
    }
}

/** Tambah tagihan pascabayar ke keranjang paling banyak sekali: dilewati bila refId sudah pernah
 *  masuk keranjang atau baris dengan HP dan kode yang sama sudah ada. */
fun PenjualanViewModel.tambahPostpaidKeKeranjangSekali(item: MopulPostpaidModel) {
    // Missing fields become empty strings, and empty values turn off the checks that use them.
    val refId = item.refId ?: ""
    val hp = item.hp ?: ""
    val kode = item.code ?: ""
    // A reference that already went to the cart is never added again, even if its cart line was
    // removed since.
    if (refId.isNotBlank() && mopulRefSudahKeCart.contains(refId)) {
        notify("$hp: tagihan sudah pernah masuk keranjang — tidak digandakan", ToastLevel.Info)
        return
    }
    // The fallback match looks for both number and code in the item name, the same "code - number"
    // name addPostpaidToCart sets. For example, code "PLNPOST" and number "5123" match the name
    // "PLNPOST - 5123".
    val sudahDiCart = state.cartItems.any {
        val nama = it.namaBarang ?: ""
        hp.isNotBlank() && kode.isNotBlank() && nama.contains(hp) && nama.contains(kode)
    }
    if (refId.isNotBlank()) mopulRefSudahKeCart.add(refId) // ref dicatat juga bila barisnya sudah ada di keranjang
    if (sudahDiCart) {
        notify("$hp: sudah ada di keranjang — tidak digandakan", ToastLevel.Info)
        return
    }
    addPostpaidToCart(item)
}

/** Buang baris pascabayar (nama memuat HP dan kode) dari keranjang saat pembayaran gagal. */
fun PenjualanViewModel.buangPostpaidDariKeranjang(item: MopulPostpaidModel?) {
    // A null item or null number does nothing; a blank number or code also returns without
    // searching.
    val hp = item?.hp ?: return
    val kode = item.code ?: ""
    if (hp.isBlank() || kode.isBlank()) return
    // Only the first matching cart line is removed.
    val idx = state.cartItems.indexOfFirst {
        val nama = it.namaBarang ?: ""
        nama.contains(hp) && nama.contains(kode)
    }
    if (idx >= 0) {
        removeCartItem(idx)
        notify("Baris pascabayar $hp dibatalkan dari keranjang (pembayaran gagal)", ToastLevel.Warning)
    }
}

/** Cek-cepat bukti pascabayar: 10× tiap 1 detik tanya status ke IAK sampai RC pasti
 *  (00 = lunas, selain 39 = gagal); sesudahnya diserahkan ke [pollStatusPascabayar]. */
private fun PenjualanViewModel.cekCepatIakPostpaid(item: MopulPostpaidModel) {
    scope.launch {
        // Without a reference there is nothing to query, so the coroutine ends at once.
        val refId = item.refId ?: return@launch
        // There are ten tries, and each one waits a second before asking. The first query goes out
        // after about 1 s and the last after about 10 s plus request times.
        repeat(10) {
            delay(1000)
            try {
                val r = mopulPostpaidRepository.checkStatus(
                    sessionManager.iakPhone ?: "", sessionManager.iakApiKey ?: "", refId
                )
                // On RC 00, missing response fields fall back to the stored trId and noref, and an
                // existing tglBayar is kept. The record is saved, the receipt printed and the wait
                // marker cleared.
                if (r.rc == "00") {
                    val sudahLunas = item.copy(
                        responseCode = r.rc,
                        message = r.message ?: "SUCCESS",
                        noref = r.sn ?: item.noref,
                        trId = r.tr_id ?: item.trId,
                        tglBayar = item.tglBayar ?: DateTimeUtils.getCurrentDateTimeString()
                    )
                    repositorySwitcher.localMopulPostpaidRepository.saveTransaction(sudahLunas)
                    state = state.copy(selectedPostpaid = sudahLunas)
                    receiptService.printPostpaidReceipt(sudahLunas)
                    notify("Pembayaran Berhasil", ToastLevel.Success)
                    if (state.mopulRefId == refId) state = state.copy(mopulRefId = "")
                    return@launch
                } else if (r.rc != null && r.rc != "39") {
                    val gagal = item.copy(
                        responseCode = r.rc,
                        message = r.message
                    )
                    repositorySwitcher.localMopulPostpaidRepository.saveTransaction(gagal)
                    buangPostpaidDariKeranjang(gagal)
                    notify("Pembayaran Gagal: ${pesanGalatRespons(r.rc, r.status, r.message)}", ToastLevel.Danger)
                    if (state.mopulRefId == refId) state = state.copy(mopulRefId = "")
                    return@launch
                }
            } catch (e: Exception) {
                // A failed request uses up one of the ten tries.
                println("cek cepat IAK pascabayar gagal (refId=$refId): ${e.message}")
                AppErrorLog.lapor("UI", "cekCepatIakPostpaid", "cek cepat IAK pascabayar gagal (refId=$refId): ${e.message}", e::class.simpleName)
            }
        }
        // When the tries run out, mopulRefId is left as it is; the polling job decides what to
        // show next.
        println("cek cepat IAK pascabayar habis 10 detik (refId=$refId) — bukti menyusul via polling check-status-pasca")
    }
}

/** Tambah tagihan pascabayar ke keranjang sebagai item generik kode "1". */
fun PenjualanViewModel.addPostpaidToCart(item: MopulPostpaidModel) {
    scope.launch {
        try {
            // The generic item with code "1" is looked up first, then pastikanBarangPpob is tried;
            // if both give null, only a warning is shown.
            val genericBrg = barangRepository.getVBarangByKode("1") ?: pastikanBarangPpob() ?: run {
                notify("Item generic '1' tidak ditemukan di master barang", ToastLevel.Warning)
                return@launch
            }

            // The name "code - number" is the key that both the duplicate check and the removal on
            // failure search for. realPrice is the price minus a fixed 1000.0, so a null price
            // gives -1000.0.
            val vBrg = genericBrg.copy(
                namaBarang = "${item.code} - ${item.hp}",
                hargaJual = item.price,
                realPrice = (item.price ?: 0.0) - 1000.0,
                stok = 0,
                diskon = 0
            )

            // The cart line is added on the main thread.
            withContext(Dispatchers.Main) {
                addPostpaidToCartAction(item, genericBrg, vBrg)
            }

        } catch (e: Exception) {
            println("Error addPostpaidToCart: ${e.message}")
            AppErrorLog.lapor("UI", "addPostpaidToCart", "Error addPostpaidToCart: ${e.message}", e::class.simpleName)
        }
    }
}

// ============================================================================
// POLLING STATUS PASCABAYAR — 8 putaran, jeda bergantian 5/10 dtk (total ~60 dtk).
// Hanya 1 job per refId (mopulStatusJobs).
// ============================================================================
private fun PenjualanViewModel.pollStatusPascabayar(item: MopulPostpaidModel) {
    // A null or blank reference is never polled.
    val refId = item.refId ?: return
    if (refId.isBlank()) return
    // guard anti-dobel: berhenti kalau sudah ada job polling untuk refId ini
    if (mopulStatusJobs.containsKey(refId)) return

    // The job is stored under its reference and removed in finally, so only one poll runs per
    // reference at a time.
    val job = scope.launch {
        try {
            val maxPercobaan = 8
            var percobaan = 0
            while (isActive && percobaan < maxPercobaan) {
                // The waits alternate between 5 s and 10 s. Tries 0, 2, 4 and 6 wait 5 s and tries
                // 1, 3, 5 and 7 wait 10 s, for 4×5 + 4×10 = 60 s in total.
                val jeda = if (percobaan % 2 == 0) 5L else 10L
                delay(jeda * 1000)
                percobaan++

                // Bukti (noref) sudah ada di lokal → selesai tanpa cetak ulang.
                val lokal = try {
                    // Local history is checked first, so a noref already saved by the quick check
                    // or a manual check ends polling without a second receipt.
                    repositorySwitcher.localMopulPostpaidRepository.getHistory().firstOrNull { it.refId == refId }
                } catch (_: Exception) { null }
                if (!lokal?.noref.isNullOrBlank()) {
                    if (state.mopulRefId == refId) state = state.copy(mopulRefId = "")
                    return@launch
                }

                val resp = try {
                    mopulPostpaidRepository.checkStatus(
                        sessionManager.iakPhone ?: "",
                        sessionManager.iakApiKey ?: "",
                        refId
                    )
                } catch (e: Exception) {
                    println("polling check-status-pasca gagal (refId=$refId): ${e.message}")
                    // A failed request uses up a try and moves on to the next wait.
                    continue
                }

                val sn = resp.sn ?: lokal?.noref
                // Paid means RC 00 or an SN. Failed means any other non-null RC except 39, and
                // only those two outcomes stop the loop.
                val lunas = resp.rc == "00" || !sn.isNullOrBlank()
                val gagal = resp.rc != null && resp.rc != "00" && resp.rc != "39"
                if (!lunas && !gagal) continue // rc null / 39 → lanjut polling

                // The update starts from the local record if there is one, otherwise from the item
                // passed in, and each missing response field falls back to the local value.
                val updated = (lokal ?: item).copy(
                    responseCode = resp.rc ?: lokal?.responseCode,
                    message = resp.message ?: lokal?.message,
                    noref = sn,
                    trId = resp.tr_id ?: lokal?.trId,
                    tglBayar = if (lunas) (lokal?.tglBayar ?: DateTimeUtils.getCurrentDateTimeString()) else lokal?.tglBayar
                )
                repositorySwitcher.localMopulPostpaidRepository.saveTransaction(updated)

                // Update baris riwayat bila sudah dimuat di panel daftar.
                val listSekarang = state.postpaidList
                // The history panel list is patched only when it already contains this reference;
                // otherwise it is not reloaded.
                if (listSekarang.any { it.refId == refId }) {
                    val listBaru = listSekarang.map { if (it.refId == refId) updated else it }
                    state = state.copy(postpaidList = listBaru)
                }
                state = state.copy(selectedPostpaid = updated)

                if (lunas) {
                    receiptService.printPostpaidReceipt(updated)
                    notify("LUNAS: ${updated.message ?: "Pembayaran Berhasil"} — struk dicetak", ToastLevel.Success)
                } else {
                    buangPostpaidDariKeranjang(updated)
                    notify("Pembayaran Gagal: ${pesanGalatRespons(resp.rc, resp.status, resp.message)}", ToastLevel.Danger)
                }
                // Lepas penanda tunggu hanya bila refId ini yang masih ditunggu di layar.
                if (state.mopulRefId == refId) {
                    state = state.copy(mopulRefId = "")
                }
                return@launch
            }
            // After eight tries the warning is shown only if the screen still waits for this
            // reference, and the wait marker is not cleared here.
            println("polling check-status-pasca habis ~60 dtk (refId=$refId) — bukti menyusul via Cek Sekarang")
            if (state.mopulRefId == refId) {
                notify("Pembayaran masih diproses penyedia — tekan Cek Sekarang untuk menanyakan lagi", ToastLevel.Warning)
            }
        } finally {
            // finally also runs when the job is cancelled, which frees the reference for a new
            // poll.
            mopulStatusJobs.remove(refId)
        }
    }
    // The entry stays in place until the job ends, and any second call for the same reference
    // returns early while it does.
    mopulStatusJobs[refId] = job
}
