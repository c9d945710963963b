package snr.keikopos.feature.transaksi.pembelian

import java.util.UUID

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.cariBarisBerkunci
import snr.keikopos.db.entities.BarangHargaCustomerEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.util.DateTimeUtils

fun PembelianViewModel.executeUpdateBarang(
    barang: BarangModel,
    hargaUtama: Double,
    multiPriceList: List<BarangMultiPriceModel>,
    hargaCustomerMap: Map<String, Double>,
    wasEditing: Boolean
) {
    viewModelScope.launch {
        try {
            // The HPP per base unit is input HPP divided by konversi. Example: 12000 with konversi
            // 12 gives 1000. A konversi of 0 yields Infinity or NaN rather than an exception.
            val hppBaru = state.inputHPP / state.konversi
            val timestamp = DateTimeUtils.getCurrentDateTimeString()

            val updatedBarang = barang.copy(
                hpp = hppBaru,
                hargaUtama = hargaUtama,
                updatedAt = timestamp
            )

            // Rows with a null harga are dropped before saving. Rows for which isBarisIsiSatu
            // holds are forced to hargaUtama, with backupHargaAsli set to hargaUtama as well.
            val updatedMultiPrices = multiPriceList
                .filter { it.harga != null }
                .map { mp ->
                    if (isBarisIsiSatu(mp)) mp.copy(harga = hargaUtama, backupHargaAsli = hargaUtama)
                    else mp
                }

            barangRepository.saveBarang(updatedBarang)
            updatedMultiPrices.forEach { mp ->
                barangRepository.saveMultiPrice(mp)
            }

            // Simpan harga customer tier.
            val db = DatabaseHelper.getDatabase()
            val bhcDao = db.barangHargaCustomerDao()
            val versi = System.currentTimeMillis()
            // Entries with harga 0, negative or NaN are skipped, so a zero never overwrites an
            // existing tier price. Unknown tier names are skipped too.
            hargaCustomerMap.forEach { (typeName, harga) ->
                if (!(harga > 0.0)) return@forEach
                // Resolve nama -> id; lewati tier yang tidak ditemukan.
                val ct = db.customerTypeDao().selectByNama(typeName) ?: return@forEach
                // Cari baris lama berdasarkan id tier, lalu berdasarkan nama tier.
                val existing = db.cariBarisBerkunci(
                    "BarangHargaCustomer",
                    listOf("kodeBarang" to barang.kode, "customerTypeId" to ct.id)
                )
                    ?: db.cariBarisBerkunci(
                        "BarangHargaCustomer",
                        listOf("kodeBarang" to barang.kode, "customerTypeId" to ct.nama)
                    )
                // rowVersion is at least the current time and always above the old row's version,
                // so an edited row gets a strictly higher version even if the clock is behind.
                // Example: versi 1000 with old 1500 gives 1501.
                bhcDao.upsert(
                    BarangHargaCustomerEntity(
                        id = existing?.id ?: UUID.randomUUID().toString(),
                        kodeBarang = barang.kode,
                        customerTypeId = ct.id,
                        harga = harga,
                        rowVersion = maxOf(versi, (existing?.rowVersion ?: 0L) + 1),
                        isDeleted = 0,
                        isBacked = 0
                    )
                )
            }

            // hargaCustomer keeps only the positive prices, which matches the tiers saved above.
            state = state.copy(
                currentBarang = updatedBarang,
                multiPrices = updatedMultiPrices,
                toastMessage = "Data barang langsung disimpan",
                toastLevel = ToastLevel.Success,
                showProgress = false,
                showSavedDialog = false,
                inputPPN = hargaUtama,
                hargaCustomer = hargaCustomerMap.filterValues { it > 0 },
                past_hpp = updatedBarang.hpp ?: 0.0,
                past_multi_price = updatedMultiPrices,
            )

        } catch (e: Exception) {
            state = state.copy(
                showProgress = false,
                showSavedDialog = false,
                toastMessage = "Error update harga: ${e.message}",
                toastLevel = ToastLevel.Danger
            )
        } finally {
            // This runs on both success and failure, so the cart is added to or the input reset
            // even when saving threw.
            if (wasEditing) {
                resetInput()
            } else {
                addItemToCart(this@executeUpdateBarang)
            }
        }
    }
}
