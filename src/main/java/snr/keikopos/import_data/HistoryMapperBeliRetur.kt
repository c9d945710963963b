/*
 * Builds SQL SELECT text for six legacy tables and turns each returned row into the matching local
 * entity. The tables are purchase head and detail, sales-return head and detail, and
 * purchase-return head and detail, each limited to a date window. A row arrives as a map from
 * column name to value, keyed by the names the queries select. So a column renamed in a query must
 * be renamed in the matching to* function too. Head and detail builders derive the same
 * transaction ID from the prefix and the trimmed legacy number, and that shared ID links lines to
 * their head. The object keeps no state; code lookups and the creation timestamp come from the
 * caller.
 */
package snr.keikopos.import_data

import snr.keikopos.db.entities.BeliDetailEntity
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.ReturBeliDetailEntity
import snr.keikopos.db.entities.ReturBeliHeadEntity
import snr.keikopos.db.entities.ReturJualDetailEntity
import snr.keikopos.db.entities.ReturJualHeadEntity

/**
 * Mapper murni Map→Entity + builder query SQL untuk import history beli & retur
 * dari database lama.
 *
 * MAPPING KUNCI:
 *  - Pisahkan supplier (Kode_Supplier/Supplier → BeliHead & ReturBeliHead) dari
 *    customer (Kode_Customer → ReturJualHead) — JANGAN tukar.
 *  - ID transaksi di-prefix dbPrefix.
 */
object HistoryMapperBeliRetur {

    // ── SELECT (rentang tanggal dari/sampai) ──

    fun queryBeliHead(dari: String, sampai: String) = """
        SELECT NoFaktur, TglFaktur, JTempo, Supplier, Total, Discount, ISNULL(PPN,0) AS PPN,
               Bayar, Sisa, ISNULL(Sisa_Faktur,0) AS Sisa_Faktur, Lunas, ISNULL(Disc_Akhir,0) AS Disc_Akhir
        FROM BeliHead
        WHERE TglFaktur >= '${sqlLit(dari)}' AND TglFaktur < '${sqlLit(sampai)}'
        ORDER BY TglFaktur, NoFaktur
    """.trimIndent()

    /**
     * Every query uses a half-open window, from dari inclusive to sampai exclusive, so windows
     * sharing a boundary neither skip nor repeat a row. Detail queries order by transaction number
     * and then Idx, so the lines of one transaction arrive together and in position order.
     */
    fun queryBeliDetail(dari: String, sampai: String) = """
        SELECT NoFak, Idx, TglFak, KodeBrg, HPP, Discount, Qty, SubTotal, SubDiscount, Lokasi
        FROM BeliDetail
        WHERE TglFak >= '${sqlLit(dari)}' AND TglFak < '${sqlLit(sampai)}'
        ORDER BY NoFak, Idx
    """.trimIndent()

    /**
     * Kode_Customer and Nama_Customer here feed customerId and namaCustomer in toReturJualHead.
     */
    fun queryReturJualHead(dari: String, sampai: String) = """
        SELECT NoTrx, Tanggal, Kode_Customer, Nama_Customer, Nominal, Metode, Jual_ID
        FROM ReturJualHead
        WHERE Tanggal >= '${sqlLit(dari)}' AND Tanggal < '${sqlLit(sampai)}'
        ORDER BY Tanggal, NoTrx
    """.trimIndent()

    /**
     * Lines come from table ReturJual; Harga and SubHarga carry the selling price, while SubHPP
     * carries cost.
     */
    fun queryReturJualDetail(dari: String, sampai: String) = """
        SELECT NoTrx, Idx, Tanggal, KodeBrg, NamaBrg, Qty, Harga, SubHarga, SubHPP, Keterangan, Lokasi
        FROM ReturJual
        WHERE Tanggal >= '${sqlLit(dari)}' AND Tanggal < '${sqlLit(sampai)}'
        ORDER BY NoTrx, Idx
    """.trimIndent()

    /**
     * Kode_Supplier goes through petaSupplier, while Nama_Supplier is stored as returned.
     */
    fun queryReturBeliHead(dari: String, sampai: String) = """
        SELECT NoTrx, Tanggal, Kode_Supplier, Nama_Supplier, Nominal, Metode, Beli_ID
        FROM ReturBeliHead
        WHERE Tanggal >= '${sqlLit(dari)}' AND Tanggal < '${sqlLit(sampai)}'
        ORDER BY Tanggal, NoTrx
    """.trimIndent()

    /**
     * Unlike the sales-return lines, this query selects HPP instead of Harga and SubHarga, which
     * matches the hppSaat fields.
     */
    fun queryReturBeliDetail(dari: String, sampai: String) = """
        SELECT NoTrx, Idx, Tanggal, KodeBrg, NamaBrg, Qty, HPP, SubHPP, Keterangan, Lokasi
        FROM ReturBeli
        WHERE Tanggal >= '${sqlLit(dari)}' AND Tanggal < '${sqlLit(sampai)}'
        ORDER BY NoTrx, Idx
    """.trimIndent()

    // ── BUILDER: Map SQL → Entity ─────────────────────────────────────────

    fun toBeliHead(
        row: Map<String, Any?>, dbPrefix: String,
        petaSupplier: (String) -> String, sekarang: Long
    ): BeliHeadEntity {
        // Trims the legacy number and joins it to the prefix with a hyphen, so prefix "A" and
        // NoFaktur " 123 " give "A-123". The result serves as both key and invoice number.
        val noTrx = "$dbPrefix-${strOrEmpty(row["NoFaktur"]).trim()}"
        // The total is reused for totalBeli, totalTagihan and totalTagihanNet, because PPN and
        // other costs are set to 0.
        val total = numOr0(row["Total"])
        // Any positive payment gives metodeBayar TUNAI; zero, a negative value or a missing value
        // gives TEMPO.
        val bayar = numOr0(row["Bayar"])
        // statusLunas is 1 when Sisa is 0 or less, so Sisa 0 gives 1 and Sisa 50000 gives 0. The
        // supplier code is trimmed before lookup, and namaSupplier stays null.
        return BeliHeadEntity(
            noTrxBeli = noTrx,
            nomorFaktur = noTrx,
            tanggalFaktur = tgl19(row["TglFaktur"]),
            jatuhTempo = tgl19(row["JTempo"]),
            supplierId = petaSupplier(strOrEmpty(row["Supplier"]).trim()),
            namaSupplier = null,
            totalBeli = total,
            discount = numOr0(row["Discount"]),
            recapDiscAkhir = numOr0(row["Disc_Akhir"]),
            bayar = bayar,
            kembalian = 0.0,
            sisaTagihan = numOr0(row["Sisa"]),
            sisaFaktur = numOr0(row["Sisa"]),
            statusLunas = if (numOr0(row["Sisa"]) <= 0.0) 1 else 0,
            totalTagihan = total,
            nominalPpn = 0.0,
            biayaLain = 0.0,
            totalTagihanNet = total,
            dibuatOleh = "admin",
            createdDt = sekarang,
            syncStatus = 0,
            isDeleted = 0,
            tipeFakturPajak = "NON_PPN",
            metodeBayar = if (bayar > 0.0) "TUNAI" else "TEMPO"
        )
    }

    /**
     * petaLokasi receives null when Lokasi is missing, so the lookup must accept null.
     */
    fun toBeliDetail(
        row: Map<String, Any?>, dbPrefix: String,
        petaBarang: (String) -> String, petaLokasi: (String?) -> String, sekarang: Long
    ): BeliDetailEntity {
        // Built from NoFak exactly as toBeliHead builds its ID from NoFaktur, so the numbers must
        // match for lines to join their head.
        val noTrx = "$dbPrefix-${strOrEmpty(row["NoFak"]).trim()}"
        // With Idx 2 under "A-123", the line ID is "A-123-2". Two rows sharing NoFak and Idx
        // produce the same ID.
        val idx = intOr0(row["Idx"])
        // konversi is fixed at 1.0 and satuan at null, so qty stays in the legacy unit as read.
        return BeliDetailEntity(
            idDetailBeli = "$noTrx-$idx",
            noTrxBeli = noTrx,
            idxBarang = idx,
            tanggalTransaksi = tgl19(row["TglFak"]),
            kodeBarang = petaBarang(strOrEmpty(row["KodeBrg"]).trim()),
            namaBarangSaat = null,
            hpp = numOr0(row["HPP"]),
            discountHistory = numOr0(row["Discount"]),
            qty = numOr0(row["Qty"]),
            sisaQty = null,
            subTotal = numOr0(row["SubTotal"]),
            subTotalDisc = numOr0(row["SubDiscount"]),
            totalItem = 0,
            satuan = null,
            konversi = 1.0,
            lokasiId = petaLokasi(strOrNull(row["Lokasi"])),
            createdDt = sekarang,
            syncStatus = 0,
            isDeleted = 0
        )
    }

    /**
     * Needs no location lookup, because the head query selects no Lokasi.
     */
    fun toReturJualHead(
        row: Map<String, Any?>, dbPrefix: String,
        petaCustomer: (String) -> String,
        sekarang: Long
    ): ReturJualHeadEntity {
        // toReturJualDetail builds the same ID from the same NoTrx column.
        val noTrx = "$dbPrefix-${strOrEmpty(row["NoTrx"]).trim()}"
        // Nominal is copied into totalNominal, grandTotal, grandTotalDpp and nominalPengembalian,
        // with discount, tax and cut at 0, so all four always agree.
        return ReturJualHeadEntity(
            idReturJual = noTrx,
            nomorReturJual = noTrx,
            tanggalTransaksi = tgl19(row["Tanggal"]),
            customerId = petaCustomer(strOrEmpty(row["Kode_Customer"]).trim()),
            namaCustomer = strOrNull(row["Nama_Customer"]),
            totalNominal = numOr0(row["Nominal"]),
            grandTotal = numOr0(row["Nominal"]),
            totalDiskon = 0.0,
            totalPpn = 0.0,
            grandTotalDpp = numOr0(row["Nominal"]),
            nominalPengembalian = numOr0(row["Nominal"]),
            potonganRetur = 0.0,
            dibuatOleh = "admin",
            createdDt = sekarang,
            isExchange = 0,
            isDeleted = 0,
            metodePenjualan = strOrNull(row["Metode"])
        )
    }

    fun toReturJualDetail(
        row: Map<String, Any?>, dbPrefix: String,
        petaBarang: (String) -> String, petaLokasi: (String?) -> String, sekarang: Long
    ): ReturJualDetailEntity {
        // Same prefix rule as the head.
        val noTrx = "$dbPrefix-${strOrEmpty(row["NoTrx"]).trim()}"
        // Idx 1 under "A-R7" gives line ID "A-R7-1".
        val idx = intOr0(row["Idx"])
        // qtyAsal stays null and satuanKonversi is 1.0, so qtyRetur is stored unconverted.
        return ReturJualDetailEntity(
            idDetailReturJual = "$noTrx-$idx",
            noTrx = noTrx,
            idxBarang = idx,
            tanggalTransaksi = tgl19(row["Tanggal"]),
            kodeBarang = petaBarang(strOrEmpty(row["KodeBrg"]).trim()),
            namaBarangSaat = strOrNull(row["NamaBrg"]),
            qtyRetur = numOr0(row["Qty"]),
            qtyAsal = null,
            hargaJualSaat = numOr0(row["Harga"]),
            subTotalHarga = numOr0(row["SubHarga"]),
            keteranganRetur = strOrNull(row["Keterangan"]),
            lokasiId = petaLokasi(strOrNull(row["Lokasi"])),
            subTotalHppSaat = numOr0(row["SubHPP"]),
            totalItem = 0,
            satuan = null,
            satuanKonversi = 1.0,
            createdDt = sekarang,
            syncStatus = 0,
            isDeleted = 0
        )
    }

    /**
     * Supplier side of returns; the customer lookup is never used here.
     */
    fun toReturBeliHead(
        row: Map<String, Any?>, dbPrefix: String,
        petaSupplier: (String) -> String, sekarang: Long
    ): ReturBeliHeadEntity {
        // Matches the ID that toReturBeliDetail builds.
        val noTrx = "$dbPrefix-${strOrEmpty(row["NoTrx"]).trim()}"
        // statusLunas is always 1 and sisaTagihan always 0, whatever the row holds.
        return ReturBeliHeadEntity(
            idRetur = noTrx,
            nomorRetur = noTrx,
            tanggalTransaksi = tgl19(row["Tanggal"]),
            supplierId = petaSupplier(strOrEmpty(row["Kode_Supplier"]).trim()),
            namaSupplier = strOrNull(row["Nama_Supplier"]),
            totalNominal = numOr0(row["Nominal"]),
            grandTotal = numOr0(row["Nominal"]),
            totalDiskon = 0.0,
            totalPpn = 0.0,
            grandTotalDpp = numOr0(row["Nominal"]),
            nominalPengembalian = numOr0(row["Nominal"]),
            potonganRetur = 0.0,
            sisaTagihan = 0.0,
            statusLunas = 1,
            createdDt = sekarang,
            syncStatus = 0,
            isDeleted = 0,
            tipeFakturPajak = "NON_PPN",
            metodePenjualan = strOrNull(row["Metode"])
        )
    }

    fun toReturBeliDetail(
        row: Map<String, Any?>, dbPrefix: String,
        petaBarang: (String) -> String, petaLokasi: (String?) -> String, sekarang: Long
    ): ReturBeliDetailEntity {
        // Prefix rule shared with toReturBeliHead.
        val noTrx = "$dbPrefix-${strOrEmpty(row["NoTrx"]).trim()}"
        // Idx is parsed leniently by intOr0, which gives 0 when it is missing.
        val idx = intOr0(row["Idx"])
        // Cost is taken per unit from HPP and in total from SubHPP.
        return ReturBeliDetailEntity(
            idDetailRetur = "$noTrx-$idx",
            noTrx = noTrx,
            idxBarang = idx,
            tanggalTransaksi = tgl19(row["Tanggal"]),
            kodeBarang = petaBarang(strOrEmpty(row["KodeBrg"]).trim()),
            namaBarangSaat = strOrNull(row["NamaBrg"]),
            qtyRetur = numOr0(row["Qty"]),
            qtyAsal = null,
            hppSaat = numOr0(row["HPP"]),
            subTotalHppSaat = numOr0(row["SubHPP"]),
            keteranganRetur = strOrNull(row["Keterangan"]),
            lokasiId = petaLokasi(strOrNull(row["Lokasi"])),
            totalItem = 0,
            satuan = null,
            satuanKonversi = 1.0,
            createdDt = sekarang,
            syncStatus = 0,
            isDeleted = 0
        )
    }

    // ── helper konversi ──────────────────

    // Escape kutip tunggal agar nilai aman disisipkan ke literal string SQL.
    private fun sqlLit(v: String): String = v.replace("'", "''")

    /**
     * Text values are trimmed and all commas removed before parsing, so "1,250.5" gives 1250.5.
     * Unparseable text such as "abc" gives 0.0.
     */
    private fun numOr0(v: Any?): Double = when (v) {
        null -> 0.0; is Number -> v.toDouble(); else -> v.toString().trim().replace(",", "").toDoubleOrNull() ?: 0.0
    }

    /**
     * Booleans map to 1 or 0, and numbers truncate toward zero, so 2.9 gives 2 and "3.7" gives 3.
     */
    private fun intOr0(v: Any?): Int = when (v) {
        null -> 0; is Boolean -> if (v) 1 else 0; is Number -> v.toInt()
        else -> v.toString().trim().replace(",", "").toDoubleOrNull()?.toInt() ?: 0
    }

    /**
     * With a null number the ID still forms but is just the prefix and hyphen, for example "A-".
     */
    private fun strOrEmpty(v: Any?): String = v?.toString() ?: ""

    /**
     * Keeps null so nullable fields stay null, and unlike codes it does no trimming.
     */
    private fun strOrNull(v: Any?): String? = v?.toString()

    // Tanggal dipotong ke 19 char pertama (yyyy-MM-dd HH:mm:ss); kosong → null.
    private fun tgl19(v: Any?): String? {
        // Trimming first makes a whitespace-only value count as empty.
        val s = v?.toString()?.trim().orEmpty()
        // Strings shorter than 19 characters are kept whole.
        return if (s.isEmpty()) null else s.take(19)
    }
}
