/*
 * Orders BiayaModel items by nama, ignoring case; a null nama sorts the same as an empty string.
 */
package snr.keikopos.feature.master

import snr.keikopos.models.BiayaModel

val BiayaNamaComparator = kotlin.Comparator<Any> { a: Any, b: Any ->
    val a_ = a as BiayaModel
    val b_ = b as BiayaModel
    compareValues(a_.nama?.lowercase() ?: "", b_.nama?.lowercase() ?: "")
}
