/*
 * Orders suppliers by nama in ascending order via compareValues.
 */
package snr.keikopos.feature.sections

import snr.keikopos.models.SupplierModel

class SupplierNameComparator : Comparator<SupplierModel> {
    override fun compare(a: SupplierModel, b: SupplierModel) =
        compareValues(a.nama, b.nama)
}
