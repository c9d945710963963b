/*
 * Orders BiayaModel items by kode, ignoring case; any other item type makes the cast throw.
 */
package snr.keikopos.feature.master

import snr.keikopos.models.BiayaModel

val BiayaKodeComparator = kotlin.Comparator<Any> { a: Any, b: Any ->
    val a_ = a as BiayaModel
    val b_ = b as BiayaModel
    compareValues(a_.kode.lowercase(), b_.kode.lowercase())
}
