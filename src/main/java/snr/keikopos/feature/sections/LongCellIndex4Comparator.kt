/*
 * Orders list rows in descending order by the index-4 text with dots and commas removed, so
 * "3.000" reads as 3000; unparsable text counts as 0.
 */
package snr.keikopos.feature.sections

private class LongCellIndex4Comparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        (b as List<*>).let { it[4] as String }.replace(".", "").replace(",", "").toLongOrNull() ?: 0L,
        (a as List<*>).let { it[4] as String }.replace(".", "").replace(",", "").toLongOrNull() ?: 0L
    )
}
