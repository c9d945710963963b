/*
 * Orders suppliers ascending by their saldo field, compared through compareValues.
 */
package snr.keikopos.feature.sections

import snr.keikopos.models.SupplierModel

class SupplierSaldoComparator : Comparator<SupplierModel> {
    override fun compare(a: SupplierModel, b: SupplierModel) =
        compareValues(a.saldo, b.saldo)
}
