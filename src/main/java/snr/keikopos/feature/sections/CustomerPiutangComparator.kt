/*
 * Orders customers ascending by balance, reading the piutangSisaMap state again on every
 * comparison.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import snr.keikopos.models.CustomerModel

class CustomerPiutangComparator(
    private val piutangSisaMap: MutableState<Map<String, Double>>
) : Comparator<CustomerModel> {
    override fun compare(a: CustomerModel, b: CustomerModel): Int {
        // An entry for kode overrides saldo: with map C1→50.0 and saldo 80.0, the customer
        // compares as 50.0.
        val saldoA = piutangSisaMap.value[a.kode] ?: a.saldo
        val saldoB = piutangSisaMap.value[b.kode] ?: b.saldo
        return compareValues(saldoA, saldoB)
    }
}
