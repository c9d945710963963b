/*
 * Orders list rows in descending order by the index-3 text with dots and commas removed, so
 * "2,000" becomes 2000; unparsable text ranks as 0.
 */
package snr.keikopos.feature.sections

private class LongCellIndex3Comparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        (b as List<*>).let { it[3] as String }.replace(".", "").replace(",", "").toLongOrNull() ?: 0L,
        (a as List<*>).let { it[3] as String }.replace(".", "").replace(",", "").toLongOrNull() ?: 0L
    )
}
