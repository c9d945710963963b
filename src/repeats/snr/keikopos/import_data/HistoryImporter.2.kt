package snr.keikopos.import_data

/**
 * Keeps the POSDao passed at construction as a private, read-only property, and Hasil is the only
 * member declared in the class body.
 */
class HistoryImporter(private val dao: POSDao) {

    /**
     * Immutable set of counters, name lists and one name-to-count map. Every field defaults to
     * zero or an empty collection, so Hasil() starts blank. Because it is a data class,
     * copy(jualHead = 3) returns a new instance with only that field changed and all other values
     * carried over.
     */
    data class Hasil(
        val stockAwal: Int = 0,
        val stockNol: Int = 0,
        val stokDihitungUlang: Int = 0,
        val jualHead: Int = 0,
        val jualDetail: Int = 0,
        val beliHead: Int = 0,
        val beliDetail: Int = 0,
        val returJualHead: Int = 0,
        val returJualDetail: Int = 0,
        val returBeliHead: Int = 0,
        val returBeliDetail: Int = 0,
        val opname: Int = 0,
        val pecahHead: Int = 0,
        val pecahDetail: Int = 0,
        val bayarPiutang: Int = 0,
        val bayarHutang: Int = 0,
        val fakturLamaJual: Int = 0,
        val fakturLamaBeli: Int = 0,
        val orderHead: Int = 0,
        val orderDetail: Int = 0,
        /** Lokasi tak dikenal: nama → jumlah baris. */
        val lokasiTakDikenal: Int = 0,
        val lokasiTakDikenalRinci: Map<String, Int> = emptyMap(),
        val qtyDibuang: Int = 0,
        val qtyDibuangRinci: List<String> = emptyList(),
        val detailKembarDigabung: Int = 0,
        val multiHargaBentrok: Int = 0,
        val transferHead: Int = 0,
        val transferDetail: Int = 0,
        val transferDilewati: Int = 0,
        /** Header yang tidak punya satu detail pun. */
        val notaKosongDilewati: Int = 0,
        val customerYatim: List<String> = emptyList()
    )

}
