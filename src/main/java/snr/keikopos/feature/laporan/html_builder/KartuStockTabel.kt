package snr.keikopos.feature.laporan.html_builder

import snr.keikopos.feature.laporan.generator.formatReportNumber

/**
 * Satu baris kartu stok. [keterangan] pada baris opname = qty fisik saat opname, yang sekaligus
 * menjadi saldo mutlak baris itu ([saldoMutlak]).
 */
data class StockCardRow(
    val tanggal: String,
    val noTrx: String,
    val tipe: String,
    val masuk: Double,
    val keluar: Double,
    val saldo: Double,
    val varian: String = "",
    val lawan: String = "",
    val keterangan: Double? = null,
) {
    val saldoMutlak: Double? get() = keterangan
}

/** Kolom tabel kartu stok dengan lebar persennya. */
data class KolomKartuStock(val label: String, val persen: Int)

/** Tabel kartu stok siap tampil: kolom, baris berformat dan baris total. */
data class TabelKartuStock(val kolom: List<KolomKartuStock>, val baris: List<List<String>>, val totalRow: List<String>)

/**
 * Susun tabel kartu stok dari [rows] (sudah urut tanggal) dengan saldo berjalan mulai [stokAwal].
 * Kolom Varian, Lawan dan Keterangan hanya muncul bila ada baris yang mengisinya.
 */
fun susunKartuStockTabel(rows: List<StockCardRow>, stokAwal: Double): TabelKartuStock {
    val adaVarian = rows.any { it.varian.isNotBlank() }
    val adaLawan = rows.any { it.lawan.isNotBlank() }
    val adaKet = rows.any { it.keterangan != null }
    val kolom = buildList {
        add(KolomKartuStock("Tanggal", 14)); add(KolomKartuStock("No. Trx", 16)); add(KolomKartuStock("Tipe", 14))
        if (adaVarian) add(KolomKartuStock("Varian", 10))
        if (adaLawan) add(KolomKartuStock("Lawan", 14))
        add(KolomKartuStock("Masuk", 9)); add(KolomKartuStock("Keluar", 9)); add(KolomKartuStock("Saldo", 10))
        if (adaKet) add(KolomKartuStock("Fisik", 8))
    }
    var saldo = stokAwal
    val baris = rows.map { r ->
        saldo = r.saldoMutlak ?: (saldo + r.masuk - r.keluar)
        buildList {
            add(r.tanggal); add(r.noTrx); add(r.tipe)
            if (adaVarian) add(r.varian)
            if (adaLawan) add(r.lawan)
            add(formatReportNumber(r.masuk)); add(formatReportNumber(r.keluar)); add(formatReportNumber(saldo))
            if (adaKet) add(r.keterangan?.let { formatReportNumber(it) }.orEmpty())
        }
    }
    val kosongDepan = 3 + (if (adaVarian) 1 else 0) + (if (adaLawan) 1 else 0)
    val total = List(kosongDepan) { if (it == 0) "TOTAL" else "" } +
        listOf(formatReportNumber(rows.sumOf { it.masuk }), formatReportNumber(rows.sumOf { it.keluar }), formatReportNumber(saldo)) +
        (if (adaKet) listOf("") else emptyList())
    return TabelKartuStock(kolom, baris, total)
}
