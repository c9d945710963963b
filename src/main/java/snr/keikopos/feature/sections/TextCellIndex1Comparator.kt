/*
 * Orders list rows by their index-1 string in reverse lexicographic order.
 */
package snr.keikopos.feature.sections

private class TextCellIndex1Comparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        (b as List<*>)[1] as String,
        (a as List<*>)[1] as String
    )
}
