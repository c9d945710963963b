/*
 * Declares the purchase-side tables: invoice header and lines, purchase returns, stock transfer
 * lines, supplier down payments, couriers, pending-cart snapshots, OCR code mappings and bilyet
 * giro. Several classes have secondary constructors that take another module's argument names and
 * map them onto the same columns. Read-only aliases such as jTempo or ocrCode expose columns under
 * those names. BeliHeadEntity derives its cash and non-cash split and its PPN base and rate from
 * the stored totals. OcrResolverEntity's copy overload lets the OCR caller update a row by
 * lastSeen, which is stored as updatedAt.
 */
package snr.keikopos.db.entities

import java.util.UUID
import snr.keikopos.db.Tabel

/** Header faktur pembelian. */
@Tabel("BeliHead")
data class BeliHeadEntity(
    val id: String = UUID.randomUUID().toString(),
    val noTrx: String = "",
    val noFaktur: String? = null,
    val noDo: String? = null,
    val tanggal: String? = null,
    val jatuhTempo: String? = null,
    val supplier: String? = null,
    val namaSupplier: String? = null,
    val lokasi: String? = null,
    val total: Double = 0.0,
    val discount: Double = 0.0,
    val discAkhir: Double = 0.0,
    val bayar: Double = 0.0,
    val sisa: Double = 0.0,
    val ppn: Double = 0.0,
    val biayaLain: Double = 0.0,
    val totalNet: Double = 0.0,
    val lunas: Int = 0,
    val metodeBayar: String? = null,
    val tipeFakturPajak: String? = null,
    val userId: String? = null,
    val createdDt: Long = 0,
    val rowVersion: Long = 0,
    val syncStatus: Int = 0,
    val isDeleted: Int = 0,
    /** Akun bank pembayaran non tunai. */
    val bank: String? = null,
) {
    /**
     * Another name for jatuhTempo; both read the same column.
     */
    val jTempo: String? get() = jatuhTempo
    /**
     * totalBayar is the whole bayar, cash and non-cash together; tunai and nonTunai below split
     * it.
     */
    val totalBayar: Double get() = bayar
    /** Bagian bayar tunai: seluruh bayar bila metode bayar tunai (atau kosong), selain itu 0. */
    val tunai: Double get() = if (metodeBayar.isNullOrBlank() || metodeBayar.equals("tunai", true)) bayar else 0.0
    /**
     * Always bayar minus tunai, so the two parts add up to bayar. Example: bayar 100000 with
     * metodeBayar "Transfer" gives tunai 0 and nonTunai 100000; "TUNAI" or a blank method gives
     * 100000 and 0.
     */
    val nonTunai: Double get() = bayar - tunai
    /**
     * The stored PPN nominal; the percentage is ppnRate below.
     */
    val ppnAmount: Double get() = ppn
    /** DPP = total netto nota bila ada PPN; tarif PPN dalam persen dari DPP. */
    val dpp: Double get() = if (ppn != 0.0) total - discount - discAkhir else 0.0
    /**
     * Example: total 1100000, discount 50000 and discAkhir 50000 give dpp 1000000; with ppn 110000
     * the rate is 11.0. When ppn is 0, dpp is 0 and the rate is 0 rather than a division by zero.
     * biayaLain is not part of dpp.
     */
    val ppnRate: Double get() = if (dpp != 0.0) ppn / dpp * 100.0 else 0.0

    /** Bentuk mapper impor histori. */
    constructor(
        noTrxBeli: String, nomorFaktur: String?, tanggalFaktur: String?, jatuhTempo: String?,
        supplierId: String?, namaSupplier: String?, totalBeli: Double, discount: Double,
        recapDiscAkhir: Double, bayar: Double, kembalian: Double, sisaTagihan: Double, sisaFaktur: Double,
        statusLunas: Int, totalTagihan: Double, nominalPpn: Double, biayaLain: Double,
        totalTagihanNet: Double, dibuatOleh: String?, createdDt: Long, syncStatus: Int, isDeleted: Int,
        tipeFakturPajak: String?, metodeBayar: String?,
    ) : this(
        id = noTrxBeli, noTrx = noTrxBeli, noFaktur = nomorFaktur, tanggal = tanggalFaktur, jatuhTempo = jatuhTempo,
        supplier = supplierId, namaSupplier = namaSupplier, total = totalBeli, discount = discount,
        discAkhir = recapDiscAkhir, bayar = bayar, sisa = sisaTagihan, ppn = nominalPpn, biayaLain = biayaLain,
        totalNet = totalTagihanNet, lunas = statusLunas, metodeBayar = metodeBayar,
        tipeFakturPajak = tipeFakturPajak, userId = dibuatOleh, createdDt = createdDt,
        syncStatus = syncStatus, isDeleted = isDeleted,
    )
}

/** Baris faktur pembelian. */
@Tabel("BeliDetail")
data class BeliDetailEntity(
    val id: String = UUID.randomUUID().toString(),
    val noTrx: String = "",
    val idx: Int = 0,
    val tanggal: String? = null,
    val kodeBarang: String = "",
    val namaBarang: String? = null,
    val varianId: String? = null,
    val noBatch: String? = null,
    val hpp: Double = 0.0,
    val discount: Double = 0.0,
    val qty: Double = 0.0,
    val subTotal: Double = 0.0,
    val subDiscount: Double = 0.0,
    val satuan: String? = null,
    val konversi: Double = 1.0,
    val lokasi: String? = null,
    val createdDt: Long = 0,
    val syncStatus: Int = 0,
    val isDeleted: Int = 0,
    /** Satuan beli yang dipilih (bila berbeda dari satuan dasar). */
    val satuan2: String? = null,
) {
    /** Bentuk mapper impor histori. */
    constructor(
        idDetailBeli: String, noTrxBeli: String, idxBarang: Int, tanggalTransaksi: String?, kodeBarang: String,
        namaBarangSaat: String?, hpp: Double, discountHistory: Double, qty: Double, sisaQty: Double?,
        subTotal: Double, subTotalDisc: Double, totalItem: Int, satuan: String?, konversi: Double,
        lokasiId: String?, createdDt: Long, syncStatus: Int, isDeleted: Int,
    ) : this(
        id = idDetailBeli, noTrx = noTrxBeli, idx = idxBarang, tanggal = tanggalTransaksi, kodeBarang = kodeBarang,
        namaBarang = namaBarangSaat, hpp = hpp, discount = discountHistory, qty = qty, subTotal = subTotal,
        subDiscount = subTotalDisc, satuan = satuan, konversi = konversi, lokasi = lokasiId,
        createdDt = createdDt, syncStatus = syncStatus, isDeleted = isDeleted,
    )
}

/** Header retur pembelian. */
@Tabel("ReturBeliHead", "idRetur")
data class ReturBeliHeadEntity(
    val idRetur: String = "",
    val nomorRetur: String? = null,
    val tanggalTransaksi: String? = null,
    val supplierId: String? = null,
    val namaSupplier: String? = null,
    val totalNominal: Double = 0.0,
    val grandTotal: Double = 0.0,
    val totalDiskon: Double = 0.0,
    val totalPpn: Double = 0.0,
    val grandTotalDpp: Double = 0.0,
    val nominalPengembalian: Double = 0.0,
    val potonganRetur: Double = 0.0,
    val sisaTagihan: Double = 0.0,
    val statusLunas: Int = 0,
    val createdDt: Long = 0,
    val syncStatus: Int = 0,
    val isDeleted: Int = 0,
    val tipeFakturPajak: String? = null,
    val metodePenjualan: String? = null,
    /** Faktur beli yang hutangnya dipotong retur ini (metode potong nota). */
    val noFakturPotong: String? = null,
)

/** Baris retur pembelian. */
@Tabel("ReturBeliDetail", "idDetailRetur")
data class ReturBeliDetailEntity(
    val idDetailRetur: String = "",
    val noTrx: String = "",
    val idxBarang: Int = 0,
    val tanggalTransaksi: String? = null,
    val kodeBarang: String = "",
    val namaBarangSaat: String? = null,
    val qtyRetur: Double = 0.0,
    val qtyAsal: Double? = null,
    val hppSaat: Double = 0.0,
    val subTotalHppSaat: Double = 0.0,
    val keteranganRetur: String? = null,
    val lokasiId: String? = null,
    val totalItem: Int = 0,
    val satuan: String? = null,
    val satuanKonversi: Double = 1.0,
    val createdDt: Long = 0,
    val syncStatus: Int = 0,
    val isDeleted: Int = 0,
    /** Unit berbarcode yang diretur (bila returnya satu unit). */
    val unitId: String? = null,
)

/** Baris transfer stok antar lokasi. */
@Tabel("TransferStockDetail")
data class TransferStockDetailEntity(
    val id: String = UUID.randomUUID().toString(),
    val noTrx: String = "",
    val idx: Int = 0,
    val tanggal: String? = null,
    val kodeBarang: String = "",
    val qty: Double = 0.0,
    val dariLokasi: String? = null,
    val keLokasi: String? = null,
    val isDeleted: Int = 0,
    val namaBarang: String? = null,
    val satuan: String? = null,
    val varianId: String? = null,
    val noBatch: String? = null,
    val tglExpired: String? = null,
)

/** Uang muka (DP) ke supplier yang dipakai memotong faktur pembelian. */
@Tabel("UangMukaSupplier")
data class UangMukaSupplierEntity(
    val id: String = UUID.randomUUID().toString(),
    val supplier: String? = null,
    val tanggal: String? = null,
    val nominal: Double = 0.0,
    val sudahDigunakan: Double = 0.0,
    val sisa: Double = 0.0,
    val lastUsedInvoice: String? = null,
    val isClosed: Boolean = false,
    val updatedAt: Long = 0,
    val isDeleted: Int = 0,
)

/** Ekspedisi (pengirim) untuk biaya perolehan pembelian. */
@Tabel("Expedisi")
data class ExpedisiEntity(
    val id: String = UUID.randomUUID().toString(),
    val nama: String = "",
    val rowVersion: Long = 0,
    val isDeleted: Int = 0,
)

/** Snapshot transaksi yang belum selesai (keranjang tertunda) per modul dan user. */
@Tabel("TempTransaksi")
data class TempTransaksiEntity(
    val id: String = UUID.randomUUID().toString(),
    val modul: String = "",
    val userId: String = "",
    val noTrx: String = "",
    val headJson: String = "",
    val detailsJson: String = "",
    val extraJson: String? = null,
    val updatedAt: Long = 0,
)

/** Pemetaan kode dari faktur OCR ke kode barang, per supplier. */
@Tabel("OcrResolver")
data class OcrResolverEntity(
    val id: String = UUID.randomUUID().toString(),
    val ocrKode: String = "",
    val kodeBarang: String = "",
    val supplierKode: String = "",
    val updatedAt: Long = 0,
) {
    /** Bentuk pemanggil OCR faktur. */
    constructor(id: String, ocrCode: String, kodeBarang: String, supplier: String, lastSeen: Long?) :
        this(id = id, ocrKode = ocrCode, kodeBarang = kodeBarang, supplierKode = supplier, updatedAt = lastSeen ?: 0)

    // Read-only aliases under the OCR caller's names. lastSeen gives 0 where the constructor
    // received null, because it was stored as updatedAt = lastSeen ?: 0.
    val ocrCode: String get() = ocrKode
    val supplier: String get() = supplierKode
    val lastSeen: Long get() = updatedAt

    // lastSeen has no default, so this overload is chosen only when lastSeen is passed; a call
    // without it resolves to the generated copy. It writes lastSeen into updatedAt and leaves
    // ocrKode and supplierKode unchanged.
    fun copy(kodeBarang: String = this.kodeBarang, lastSeen: Long): OcrResolverEntity =
        copy(kodeBarang = kodeBarang, updatedAt = lastSeen)
}

/**
 * Bilyet giro (BG) masuk/keluar yang lahir dari transaksi. Tiap modul menulisnya dengan nama
 * argumennya sendiri; konstruktor sekunder memetakan ke kolom yang sama.
 */
@Tabel("BilyetGiro")
data class BilyetGiroEntity(
    val id: String = UUID.randomUUID().toString(),
    val noBG: String = "",
    val tglBG: String? = null,
    val jatuhTempo: String? = null,
    val nominal: Double = 0.0,
    val bank: String? = null,
    val cabang: String? = null,
    val status: String = "BEREDAR",
    val tipeTransaksi: String? = null,
    val kaitanTipe: String? = null,
    val kaitanNoRef: String? = null,
    val userInput: String? = null,
    val createdAt: Long = 0,
    val isSynced: Int = 0,
    val isDeleted: Int = 0,
    val updatedAt: Long? = null,
    val syncedAt: Long? = null,
) {
    /** Bentuk pembelian. */
    constructor(
        id: String, nomor: String, tanggalBG: String?, jatuhTempo: String?, nominal: Double, bankPenerbit: String?,
        status: String, arah: String?, sumberTipe: String?, sumberId: String?, dibuatOleh: String?, createdAt: Long,
    ) : this(
        id = id, noBG = nomor, tglBG = tanggalBG, jatuhTempo = jatuhTempo, nominal = nominal, bank = bankPenerbit,
        status = status, tipeTransaksi = arah, kaitanTipe = sumberTipe, kaitanNoRef = sumberId,
        userInput = dibuatOleh, createdAt = createdAt,
    )

    /** Bentuk retur pembelian. */
    constructor(
        id: String, no_bg: String, tgl_bg: String?, tgl_jatuh_tempo: String?, nominal: Double, bank: String?,
        pihak: String, jenis: String?, referensi_modul: String?, referensi_trx: String?, user_id: String?,
        local_updated_at: Long, is_synced: Int, is_deleted: Int, server_updated_at: Long?, deleted_at: Long?,
    ) : this(
        id = id, noBG = no_bg, tglBG = tgl_bg, jatuhTempo = tgl_jatuh_tempo, nominal = nominal, bank = bank,
        status = pihak, tipeTransaksi = jenis, kaitanTipe = referensi_modul, kaitanNoRef = referensi_trx,
        userInput = user_id, createdAt = local_updated_at, isSynced = is_synced, isDeleted = is_deleted,
        updatedAt = deleted_at, syncedAt = server_updated_at,
    )

    /** Bentuk retur penjualan. */
    constructor(
        id: String, noBG: String, tglBG: String?, jatuhTempo: String?, nominal: Double, bankBG: String?,
        cabangBG: String?, status: String, arah: String?, sumberTransaksi: String?, referenceTrxId: String?,
        userId: String?, createdAt: Long,
    ) : this(
        id = id, noBG = noBG, tglBG = tglBG, jatuhTempo = jatuhTempo, nominal = nominal, bank = bankBG,
        cabang = cabangBG, status = status, tipeTransaksi = arah, kaitanTipe = sumberTransaksi,
        kaitanNoRef = referenceTrxId, userInput = userId, createdAt = createdAt,
    )
}
