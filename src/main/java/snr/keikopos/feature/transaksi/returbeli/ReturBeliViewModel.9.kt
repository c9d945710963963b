package snr.keikopos.feature.transaksi.returbeli

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import snr.keikopos.shared.repository.AppErrorLog
import snr.keikopos.shared.repository.RepositorySwitcher

class ReturBeliViewModel(
    private val repositorySwitcher: RepositorySwitcher
) {

    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // --- LOGIKA TRANSAKSI ---
    fun onMetodeBayarChange(key: String) {
        // isCardPayment is true only for "non_tunai"; every other key, including "bg", clears it.
        state = state.copy(
            isCardPayment = (key == "non_tunai"),
            metodeBayarText = key
        )
        // Keys not listed here change only the flag and label; the amounts in returHead stay as
        // they were.
        when (key) {
            "kredit" -> {
                state = state.copy(
                    returHead = state.returHead.copy(bayarTunai = 0.0, bayarNonTunai = 0.0, bankName = null)
                )
            }
            "bg" -> {
                // A giro is recorded as a non-cash amount equal to the full total, but with no
                // bank name kept.
                state = state.copy(
                    returHead = state.returHead.copy(
                        bayarTunai = 0.0,
                        bayarNonTunai = state.totalBayar,
                        bankName = null
                    )
                )
            }
            "tunai" -> {
                state = state.copy(
                    returHead = state.returHead.copy(
                        totalBayar = state.totalBayar,
                        bayarTunai = state.totalBayar,
                        bayarNonTunai = 0.0,
                        bankName = null
                    )
                )
            }
            "non_tunai" -> {
                // Unlike the other keys, this branch keeps the bank name already chosen.
                state = state.copy(
                    returHead = state.returHead.copy(
                        totalBayar = state.totalBayar,
                        bayarTunai = 0.0,
                        bayarNonTunai = state.totalBayar
                    )
                )
            }
            "potong_nota" -> {
                state = state.copy(
                    returHead = state.returHead.copy(bayarTunai = 0.0, bayarNonTunai = 0.0, bankName = null)
                )
                // Unpaid invoices load only once; after the list is filled, switching back to this
                // method reuses it and shows nothing newer.
                if (state.listFakturBelumLunas.isEmpty()) {
                    muatFakturBelumLunas()
                }
            }
        }
    }

    fun onNoBGChange(value: String) {
        state = state.copy(noBG = value)
    }

    fun onTglBGChange(value: String) {
        state = state.copy(tglBG = value)
    }

    fun onJatuhTempoBGChange(value: String) {
        state = state.copy(jatuhTempoBG = value)
    }

    fun onBankBGChange(value: String) {
        state = state.copy(bankBG = value)
    }

    fun toggleCardPayment(enabled: Boolean) {
        // Reads the total after the flag flips, so both branches settle the whole amount on one
        // side: card puts all of it in bayarNonTunai, otherwise all of it in bayarTunai.
        state = state.copy(isCardPayment = enabled)
        val total = state.totalBayar
        if (enabled) {
            state = state.copy(
                returHead = state.returHead.copy(
                    totalBayar = total,
                    bayarTunai = 0.0,
                    bayarNonTunai = total
                )
            )
        } else {
            state = state.copy(
                returHead = state.returHead.copy(
                    totalBayar = total,
                    bayarTunai = total,
                    bayarNonTunai = 0.0,
                    bankName = null
                )
            )
        }
    }

    private fun loadBankList() {
        scope.launch {
            try {
                val coARepo = repositorySwitcher.getCoARepository()
                // 1. Cari Grup dengan kategoriId = 1
                val allGroups = coARepo.getAllGroups().first()
                val bankGroupIds = allGroups
                    .filter { it.categoryId == 1 }
                    .map { it.id }
                    .toSet()

                // 2. Cari Header yang groupId-nya termasuk ID grup tersebut dan namanya mengandung "BANK"
                val allHeaders = coARepo.getAllHeaders().first()
                val bankHeaderIds = allHeaders
                    .filter { it.groupId in bankGroupIds && it.nama.contains("BANK", ignoreCase = true) }
                    .map { it.id }
                    .toSet()

                // 3. Ambil item Akun yang headerId-nya sesuai dengan ID Header Bank tersebut
                val allAkun = coARepo.getAllAkun().first()
                val bankAkunList = allAkun
                    .filter { it.headerId in bankHeaderIds }
                    .map { "${it.kodeAkun} - ${it.nama}" }

                // Update State
                setAvailableBanks(bankAkunList)
            } catch (e: Exception) {
                println("Error loading banks: ${e.message}")
                AppErrorLog.lapor("UI", "loadBankList", "Error loading banks: ${e.message}", e::class.simpleName)
            }
        }
    }

}
