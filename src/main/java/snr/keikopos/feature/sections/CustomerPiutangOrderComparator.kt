/*
 * Sorts customers ascending by balance, taking the current piutangSisaMap contents on every
 * comparison.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import snr.keikopos.models.CustomerModel

class CustomerPiutangOrderComparator(
    private val piutangSisaMap: MutableState<Map<String, Double>>
) : Comparator<CustomerModel> {
    override fun compare(a: CustomerModel, b: CustomerModel): Int {
        // saldo applies only when kode has no map entry; with no entry and saldo 120.0, the
        // customer compares as 120.0.
        val saldoA = piutangSisaMap.value[a.kode] ?: a.saldo
        val saldoB = piutangSisaMap.value[b.kode] ?: b.saldo
        return compareValues(saldoA, saldoB)
    }
}
