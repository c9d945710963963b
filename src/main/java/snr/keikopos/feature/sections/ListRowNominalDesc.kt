package snr.keikopos.feature.sections

class ListRowNominalDesc<T> : Comparator<List<String>> {
    override fun compare(a: List<String>, b: List<String>): Int {
        // Column 3 holds a formatted amount; separators are stripped before parsing.
        fun amount(row: List<String>): Long? = row[3].replace(".", "").replace(",", "").toLongOrNull()
        // Unparseable amounts count as 0, e.g. "1.250,00" gives 125000. Rows with fewer than four
        // columns throw.
        return compareValues(amount(b) ?: 0L, amount(a) ?: 0L)
    }
}
