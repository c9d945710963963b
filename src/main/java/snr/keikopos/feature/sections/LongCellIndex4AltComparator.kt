/*
 * Orders list rows in descending order by the index-4 text with dots and commas stripped, so
 * "1.250" reads as 1250; unparsable text falls back to 0.
 */
package snr.keikopos.feature.sections

private class LongCellIndex4AltComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        (b as List<*>).let { it[4] as String }.replace(".", "").replace(",", "").toLongOrNull() ?: 0L,
        (a as List<*>).let { it[4] as String }.replace(".", "").replace(",", "").toLongOrNull() ?: 0L
    )
}
