/*
 * Orders list rows in descending order by the integer in their index-1 text cell; non-numeric text
 * throws.
 */
package snr.keikopos.feature.sections

private class IntCellIndex1Comparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        (b as List<*>).let { it[1] as String }.toInt(),
        (a as List<*>).let { it[1] as String }.toInt()
    )
}
