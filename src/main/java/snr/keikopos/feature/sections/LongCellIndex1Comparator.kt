/*
 * Orders list rows in descending order by the index-1 text with dots and commas stripped, so
 * "1.500" counts as 1500; unparsable text counts as 0.
 */
package snr.keikopos.feature.sections

private class LongCellIndex1Comparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        (b as List<*>).let { it[1] as String }.replace(".", "").replace(",", "").toLongOrNull() ?: 0L,
        (a as List<*>).let { it[1] as String }.replace(".", "").replace(",", "").toLongOrNull() ?: 0L
    )
}
