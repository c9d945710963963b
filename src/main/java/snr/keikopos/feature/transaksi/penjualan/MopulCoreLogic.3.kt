package snr.keikopos.feature.transaksi.penjualan

import kotlin.time.Clock

import kotlinx.coroutines.launch

import snr.keikopos.global.ToastLevel

fun PenjualanViewModel.buyMopul() {
    // POSTPAID: intercept ke flow inquiry
    if (state.isPostpaidCategory) {
        doPostpaidInquiry()
        return
    }

    // isSaving or isMopulProcessing means a purchase is already in flight; a second one is refused
    // rather than queued.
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
    // The check is 4 characters for both kinds, even though the PLN message asks for 11 digits.
    if (hp.length < 4) {
        notify(if (isPln) "IDPEL PLN minimal 11 digit" else "Nomor HP minimal 4 digit", ToastLevel.Warning)
        return
    }

    // Setting the timestamp here, before the coroutine starts, blocks a second tap during the
    // async code lookup. The 3000 ms gap also holds after success: a tap at t=10000 rejects taps
    // until t=13000.
    state = state.copy(
        lastMopulClickTimestamp = now,
        mopulMessage = ""
    )

    scope.launch {
        val errorKode = selesaikanKodePpobNominal()
        if (errorKode != null) {
            // Resetting the timestamp to 0 lets the user retry at once after picking a product in
            // the finder, without waiting out the 3-second gap.
            state = state.copy(
                lastMopulClickTimestamp = 0L
            )
            notify(errorKode, ToastLevel.Danger)
            openFindMopul()
            return@launch
        }

        val jenis = jenisPraBeli(state.selectedServiceCode, state.kodePulsaInput, state.selectedService)
        if (jenis != JenisPraBeli.TIDAK_PERLU) {
            state = state.copy(
                isSaving = false,
                modalValidasiTitle = "VALIDASI ${labelJenisPraBeli(jenis).uppercase()}...",
                isModalValidasi = true,
                modalValidasiLoading = true
            )
            val gameCode = if (jenis == JenisPraBeli.GAME) cariGameCode(state.kodePulsaInput) else null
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
                    // Every modal field is cleared so a blocked check leaves no stale name or
                    // number from an earlier validation.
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
        // isMopulProcessing is set only after the pre-buy check passes or is not needed, so a
        // block leaves the flag untouched.
        val pesanJeda = periksaBeliUlang(hp)
        state = state.copy(
            isMopulProcessing = true,
            mopulMessage = pesanJeda
        )
    }
}
