/*
 * Orders list rows in descending order by the index-5 text with dots and commas stripped, so
 * "4,500" becomes 4500; unparsable text ranks as 0.
 */
package snr.keikopos.feature.sections

private class LongCellIndex5Comparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int = compareValues(
        (b as List<*>).let { it[5] as String }.replace(".", "").replace(",", "").toLongOrNull() ?: 0L,
        (a as List<*>).let { it[5] as String }.replace(".", "").replace(",", "").toLongOrNull() ?: 0L
    )
}
