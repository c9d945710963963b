/*
 * Converts database rows and a view row into the app's models field for field, with a few changes.
 * A null status in the view becomes aktif 1, and lastHpp fills h_beli. hargaGab is harga times
 * qty, so harga 5,000 with qty 12 gives 60,000.
 */
package snr.keikopos.models

import snr.keikopos.db.entities.BarangHargaCustomerEntity
import snr.keikopos.db.entities.BarangMultiPriceEntity
import snr.keikopos.db.entities.MoPulPricelistEntity

/** Barang dari view menjadi master barang (harga beli terakhir = [v_BarangModel.lastHpp]). */
fun v_BarangModel.toModel(): BarangModel = BarangModel(
    kode = kode,
    barcode = barcode,
    nama = nama,
    jenis = jenis,
    satuan = satuan,
    harga = harga,
    hpp = hpp,
    h_beli = lastHpp,
    supplier = supplier,
    aktif = status ?: 1,
    bkp = bkp,
    pointEnabled = pointEnabled,
    isDeleted = isDeleted,
)

/** Baris multi harga; [BarangMultiPriceModel.hargaGab] = harga satuan dasar x isi. */
fun BarangMultiPriceEntity.toModel(): BarangMultiPriceModel = BarangMultiPriceModel(
    id = id,
    satuan = satuan,
    kode = kodeBarang,
    qty = qty,
    harga = harga,
    hargaGab = harga * qty,
    isDeleted = isDeleted,
)

/**
 * A null tipe becomes "" because the model's tipe is non-null; the other fields pass through as
 * they are.
 */
fun MoPulPricelistEntity.toModel(): MoPulPricelistModel = MoPulPricelistModel(
    kode = kode,
    nama = nama,
    tipe = tipe.orEmpty(),
    brand = brand,
    harga = harga,
    hpp = hpp,
    status = status,
)

/**
 * Copies every field unchanged, including rowVersion and isDeleted.
 */
fun BarangHargaCustomerEntity.toModel(): BarangHargaCustomerModel = BarangHargaCustomerModel(
    id = id,
    kodeBarang = kodeBarang,
    customerTypeId = customerTypeId,
    harga = harga,
    rowVersion = rowVersion,
    isDeleted = isDeleted,
)
