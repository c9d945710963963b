/*
 * Cleans source detail rows before import. saringQty splits off rows whose qty cannot be used.
 * gabungDetailKembar collapses rows that share the same (noTrx, idx) key, keeping the order in
 * which each key first appears and counting a null qty as 0. For example, ("B1", 1) with qty 2 and
 * ("B1", 1) with qty 3 become one row with qty 5; a key that appears only once is returned
 * untouched.
 */
package snr.keikopos.import_data

/** Qty satu baris detail sumber, dikenali dari nomor transaksi dan urutannya. */
data class QtyBaris(val noTrx: String, val idx: Int, val qty: Double?, val kode: String = "")

/**
 * Saring baris detail menurut qty: qty kosong, nol atau tak hingga dibuang. Hasilnya (baris yang
 * lolos, baris yang dibuang).
 */
fun saringQty(baris: List<Pair<String, QtyBaris>>): Pair<List<Pair<String, QtyBaris>>, List<QtyBaris>> {
    /**
     * Example: qty null, 0.0, NaN and Infinity are dropped, while -2.0 passes because only zero
     * and non-finite values are rejected.
     */
    val (lolos, dibuang) = baris.partition { (_, q) -> q.qty != null && q.qty.isFinite() && q.qty != 0.0 }
    return lolos to dibuang.map { it.second }
}

/**
 * Gabungkan baris kembar (nomor transaksi dan urutan sama): qty-nya dijumlahkan ke baris pertama
 * lewat [salinQty], urutan baris pertama tiap kunci tetap.
 */
fun <T> gabungDetailKembar(
    baris: List<T>,
    noTrx: (T) -> String,
    idx: (T) -> Int,
    qty: (T) -> Double?,
    salinQty: (T, Double) -> T,
): List<T> = baris.groupBy { noTrx(it) to idx(it) }.values.map { grup ->
    if (grup.size == 1) grup.first() else salinQty(grup.first(), grup.sumOf { qty(it) ?: 0.0 })
}
