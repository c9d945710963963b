/*
 * Orders customers by nama in ascending order using Kotlin's compareValues.
 */
package snr.keikopos.feature.sections

import snr.keikopos.models.CustomerModel

class CustomerNameComparator : Comparator<CustomerModel> {
    override fun compare(a: CustomerModel, b: CustomerModel) =
        compareValues(a.nama, b.nama)
}
