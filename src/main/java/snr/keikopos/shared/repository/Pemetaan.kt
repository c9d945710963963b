/*
 * Converts between database rows and screen models for sales, purchases, both kinds of returns,
 * customers, suppliers, locations, users and access rights. Each pair has a toModel on the entity
 * and a toEntity on the model. toEntity takes the row version or creation time from the caller.
 * For detail rows it also takes the parent noTrx and the position, so the order in which the
 * caller iterates the lines becomes the stored index. Integer flags in rows become booleans in
 * models, and nullable model amounts default to zero when written.
 */
package snr.keikopos.shared.repository

import java.util.UUID
import snr.keikopos.db.entities.*
import snr.keikopos.feature.transaksi.penjualan.logic.NotaPembayaran
import snr.keikopos.models.*

// Pemetaan baris tabel <-> model layar yang dipakai bersama oleh repository.

internal fun JualHeadEntity.toModel() = JualHeadModel(
    id = noTrx, noTrx = noTrx, tanggal = tanggal, customer = customer, namaCustomer = namaCustomer, total = total,
    discAkhir = discAkhir, charge = charge, bayar = bayar, nonTunai = nonTunai, pointPay = pointPay, pointGet = pointGet,
    change = change, sisa = sisa, lunas = lunas == 1, metodeBayar = metodeBayar, bank = bank, userId = userId,
    isDeleted = isDeleted, dpp = dpp, ppnRate = ppnRate, ppnAmount = ppnAmount,
)

/** Tunai = uang yang masuk laci: bayar - non tunai - point - kembalian (bayar mencakup ketiganya). */
internal fun JualHeadModel.toEntity(rowVersion: Long) = JualHeadEntity(
    noTrx = noTrx, tanggal = tanggal, customer = customer, namaCustomer = namaCustomer, total = total ?: 0.0,
    discAkhir = discAkhir, charge = charge, bayar = bayar,
    tunai = NotaPembayaran.tunaiMasukLaci(bayar, nonTunai, pointPay, change), nonTunai = nonTunai, pointPay = pointPay,
    pointGet = pointGet, change = change, sisa = sisa, metodeBayar = metodeBayar, bank = bank,
    lunas = if (lunas == false) 0 else 1, userId = userId, rowVersion = rowVersion, isDeleted = isDeleted,
    dpp = dpp, ppnRate = ppnRate, ppnAmount = ppnAmount,
)

/**
 * subHpp is not stored but recomputed as hpp times qty: hpp 2500 and qty 4 give 10000. The row's
 * idx becomes urutan.
 */
internal fun JualDetailEntity.toModel() = JualDetailModel(
    id = id, noTrx = noTrx, tanggal = tanggal, urutan = idx, kodeBarang = kodeBarang, namaBarang = namaBarang,
    hpp = hpp, harga = harga, discount = discount, qty = qty, satuan = satuan, satuan2 = satuan2, konversi = konversi,
    subHpp = hpp * qty, subTotal = subTotal, subDiscount = subDiscount, lokasi = lokasi, varianId = varianId,
    noBatch = noBatch, unitId = unitId,
)

/**
 * A blank id gets a random UUID, so a new line gets a unique key on its first save while an
 * existing id is kept. noTrx and idx come from the caller, not from the model.
 */
internal fun JualDetailModel.toEntity(noTrx: String, idx: Int, rowVersion: Long) = JualDetailEntity(
    id = id.ifBlank { UUID.randomUUID().toString() }, noTrx = noTrx, idx = idx, tanggal = tanggal,
    kodeBarang = kodeBarang, namaBarang = namaBarang, varianId = varianId, unitId = unitId, noBatch = noBatch,
    hpp = hpp, harga = harga, discount = discount, qty = qty, satuan = satuan, satuan2 = satuan2, konversi = konversi,
    subTotal = subTotal, subDiscount = subDiscount, lokasi = lokasi, rowVersion = rowVersion,
)

/**
 * jatuhTempo, biayaLain, totalNet and tipeFakturPajak map to jTempo, biayaPerolehan, totalBayar
 * and tipePpn. lunas is true only when the stored flag is exactly 1.
 */
internal fun BeliHeadEntity.toModel() = BeliHeadModel(
    noTrx = noTrx, id = id, tanggal = tanggal, jTempo = jatuhTempo, supplier = supplier, namaSupplier = namaSupplier,
    noDo = noDo, total = total, discount = discount, discAkhir = discAkhir, ppnAmount = ppn, biayaPerolehan = biayaLain,
    totalBayar = totalNet, tunai = tunai, nonTunai = nonTunai, sisa = sisa, lunas = lunas == 1, metodeBayar = metodeBayar,
    tipePpn = tipeFakturPajak, userId = userId, isDeleted = isDeleted != 0,
)

/** Kolom bayar = yang dibayar (tunai + non tunai); totalBayar model adalah total nota. */
internal fun BeliHeadModel.toEntity(noTrx: String, rowVersion: Long) = BeliHeadEntity(
    id = noTrx, noTrx = noTrx, noDo = this.noDo, tanggal = tanggal, jatuhTempo = jTempo, supplier = supplier,
    namaSupplier = namaSupplier, total = total ?: subtotal ?: 0.0, discount = discount ?: 0.0,
    discAkhir = discAkhir ?: 0.0, bayar = (tunai ?: 0.0) + (nonTunai ?: 0.0), sisa = sisa ?: 0.0, ppn = ppnAmount ?: 0.0,
    biayaLain = biayaPerolehan ?: 0.0, totalNet = (total ?: subtotal ?: 0.0) - (discAkhir ?: 0.0) + (ppnAmount ?: 0.0),
    lunas = if (lunas == false || (sisa ?: 0.0) > 0) 0 else 1, metodeBayar = metodeBayar, tipeFakturPajak = tipePpn,
    userId = userId, createdDt = rowVersion, rowVersion = rowVersion, isDeleted = if (isDeleted) 1 else 0,
)

/**
 * No satuan2 is set here; the stored unit arrives in satuan.
 */
internal fun BeliDetailEntity.toModel() = BeliDetailModel(
    id = id, noTrx = noTrx, idx = idx, tanggal = tanggal, kodeBarang = kodeBarang, namaBarang = namaBarang, hpp = hpp,
    discount = discount, qty = qty, satuan = satuan, konversi = konversi, subTotal = subTotal,
    subDiscount = subDiscount, lokasi = lokasi, varianId = varianId, noBatch = noBatch,
)

/**
 * A blank id is derived from the header and the position: noTrx PB01 at idx 2 gives PB01-2, so
 * re-saving a line at the same position reuses its key. satuan2 wins over satuan when it is set,
 * and a missing konversi counts as 1.
 */
internal fun BeliDetailModel.toEntity(noTrx: String, idx: Int, rowVersion: Long) = BeliDetailEntity(
    id = id.ifBlank { "$noTrx-$idx" }, noTrx = noTrx, idx = idx, tanggal = tanggal, kodeBarang = kodeBarang.orEmpty(),
    namaBarang = namaBarang, varianId = varianId, noBatch = noBatch, hpp = hpp ?: 0.0, discount = discount ?: 0.0,
    qty = qty ?: 0.0, subTotal = subTotal ?: 0.0, subDiscount = subDiscount ?: 0.0, satuan = satuan2 ?: satuan,
    konversi = konversi ?: 1.0, lokasi = lokasi, createdDt = rowVersion,
)

/**
 * The return header uses its own column names: totalBayar reads nominalPengembalian and
 * metodeBayar reads metodePenjualan.
 */
internal fun ReturJualHeadEntity.toModel() = ReturJualHeadModel(
    noTrx = idReturJual, tanggal = tanggalTransaksi, customer = customerId, namaCustomer = namaCustomer,
    nominal = totalNominal, total = grandTotal, dpp = grandTotalDpp, ppnAmount = totalPpn,
    totalBayar = nominalPengembalian, metodeBayar = metodePenjualan, userId = dibuatOleh, isDeleted = isDeleted != 0,
    noFakturPotong = noFakturPotong,
)

/**
 * The refund is totalBayar when given, otherwise tunai plus nonTunai: 30000 cash and 20000
 * transfer give 50000. A blank noFakturPotong is stored as null.
 */
internal fun ReturJualHeadModel.toEntity(createdDt: Long) = ReturJualHeadEntity(
    idReturJual = noTrx, nomorReturJual = noTrx, tanggalTransaksi = tanggal, customerId = customer,
    namaCustomer = namaCustomer, totalNominal = nominal ?: 0.0, grandTotal = total ?: 0.0, totalPpn = ppnAmount ?: 0.0,
    grandTotalDpp = dpp ?: 0.0, nominalPengembalian = totalBayar ?: ((tunai ?: 0.0) + (nonTunai ?: 0.0)),
    dibuatOleh = userId, createdDt = createdDt, isDeleted = if (isDeleted) 1 else 0, metodePenjualan = metodeBayar,
    noFakturPotong = noFakturPotong?.ifBlank { null },
)

/**
 * The sale price at return time goes into harga, and the cost subtotal goes into totalHpp.
 */
internal fun ReturJualDetailEntity.toModel() = ReturJualModel(
    id = idDetailReturJual, noTrx = noTrx, tanggal = tanggalTransaksi, urutan = idxBarang, kodeBarang = kodeBarang,
    namaBarang = namaBarangSaat, qty = qtyRetur, satuan = satuan, konversi = satuanKonversi, harga = hargaJualSaat,
    total = subTotalHarga, totalHpp = subTotalHppSaat, lokasi = lokasiId, unitId = unitId,
)

/**
 * As with purchase lines, a blank id becomes noTrx-idx, satuan2 overrides satuan, and konversi
 * defaults to 1.
 */
internal fun ReturJualModel.toEntity(noTrx: String, idx: Int, createdDt: Long) = ReturJualDetailEntity(
    idDetailReturJual = id.ifBlank { "$noTrx-$idx" }, noTrx = noTrx, idxBarang = idx, tanggalTransaksi = tanggal,
    kodeBarang = kodeBarang.orEmpty(), namaBarangSaat = namaBarang, qtyRetur = qty ?: 0.0, hargaJualSaat = harga ?: 0.0,
    subTotalHarga = total ?: 0.0, lokasiId = lokasi, subTotalHppSaat = totalHpp ?: 0.0, satuan = satuan2 ?: satuan,
    satuanKonversi = konversi ?: 1.0, createdDt = createdDt, unitId = unitId,
)

/**
 * totalNominal fills both subtotal and total, and null text columns become empty strings.
 * syncStatus passes through as isSynced.
 */
internal fun ReturBeliHeadEntity.toModel() = ReturBeliHeadModel(
    noTrx = idRetur, id = idRetur, tanggal = tanggalTransaksi.orEmpty(), supplier = supplierId,
    namaSupplier = namaSupplier.orEmpty(), subtotal = totalNominal, total = totalNominal, discFaktur = totalDiskon,
    dpp = grandTotalDpp, ppn = totalPpn, grandTotal = grandTotal, tunai = nominalPengembalian,
    metodeBayar = metodePenjualan.orEmpty(), tipePpn = tipeFakturPajak, isDeleted = isDeleted != 0, isSynced = syncStatus,
    noFakturPotong = noFakturPotong.orEmpty(),
)

/**
 * subtotal is preferred over total for the nominal. The refund is tunai plus nonTunai, and a blank
 * noFakturPotong becomes null.
 */
internal fun ReturBeliHeadModel.toEntity(createdDt: Long) = ReturBeliHeadEntity(
    idRetur = noTrx, nomorRetur = noTrx, tanggalTransaksi = tanggal, supplierId = supplier, namaSupplier = namaSupplier,
    totalNominal = subtotal ?: total ?: 0.0, grandTotal = grandTotal ?: 0.0, totalDiskon = discFaktur ?: 0.0,
    totalPpn = ppn ?: 0.0, grandTotalDpp = dpp ?: 0.0, nominalPengembalian = (tunai ?: 0.0) + (nonTunai ?: 0.0),
    createdDt = createdDt, isDeleted = if (isDeleted) 1 else 0, tipeFakturPajak = tipePpn, metodePenjualan = metodeBayar,
    noFakturPotong = noFakturPotong.ifBlank { null },
)

/**
 * The purchase return row stores only cost, so hppSaat fills both harga and hpp.
 */
internal fun ReturBeliDetailEntity.toModel() = ReturBeliModel(
    id = idDetailRetur, noTrx = noTrx, tanggal = tanggalTransaksi, urutan = idxBarang, kodeBarang = kodeBarang,
    namaBarang = namaBarangSaat, qty = qtyRetur, satuan = satuan, konversi = satuanKonversi, harga = hppSaat,
    hpp = hppSaat, total = subTotalHppSaat, lokasi = lokasiId, ket = keteranganRetur, unitId = unitId,
)

/**
 * hpp is preferred over harga as the stored cost. Ids, units and conversion follow the same
 * defaults as the other detail rows.
 */
internal fun ReturBeliModel.toEntity(noTrx: String, idx: Int, createdDt: Long) = ReturBeliDetailEntity(
    idDetailRetur = id.ifBlank { "$noTrx-$idx" }, noTrx = noTrx, idxBarang = idx, tanggalTransaksi = tanggal,
    kodeBarang = kodeBarang.orEmpty(), namaBarangSaat = namaBarang, qtyRetur = qty ?: 0.0, hppSaat = hpp ?: harga ?: 0.0,
    subTotalHppSaat = total ?: 0.0, keteranganRetur = ket, lokasiId = lokasi, satuan = satuan2 ?: satuan,
    satuanKonversi = konversi ?: 1.0, createdDt = createdDt, unitId = unitId,
)

/**
 * A null saldo reads as 0, and the customer type becomes tipeHarga.
 */
internal fun CustomerEntity.toModel() = CustomerModel(
    kode = kode, nama = nama, saldo = saldo ?: 0.0, tipeHarga = tipe, point = point, pointExpired = pointExpired,
)

internal fun SupplierEntity.toModel() = SupplierModel(kode = kode, nama = nama.orEmpty(), saldo = saldo ?: 0.0)

/**
 * kode doubles as the model id, and a null name becomes empty.
 */
internal fun LokasiEntity.toModel() = LokasiModel(kode = kode, nama = nama.orEmpty(), id = kode)

/**
 * Null text fields become empty strings, so screens never receive a null user name, password or
 * level.
 */
internal fun UserEntity.toModel() = UsersModel(
    id = id, userId = userId, userName = userName.orEmpty(), password = password.orEmpty(), level = level.orEmpty(),
    rowVersion = rowVersion, isDeleted = isDeleted,
)

internal fun HakAksesEntity.toModel() = HakAksesModel(id = id, level = level, hakAkses = hakAkses)
