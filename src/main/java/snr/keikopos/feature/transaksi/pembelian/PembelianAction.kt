package snr.keikopos.feature.transaksi.pembelian

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.siapkanUpsertBerkunci
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.db.dao.versiSetelahTombstone
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.shared.VarianBaruData
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.shared.repository.AppErrorLog
import java.util.UUID

internal fun PembelianViewModel.addVarianBaru(
    barang: BarangModel,
    data: VarianBaruData
) {
    viewModelScope.launch {
        try {
            val db = DatabaseHelper.database
            val varianDao = db.barangVarianDao()
            val now = System.currentTimeMillis()

            val varianId = UUID.randomUUID().toString()
            // The current time serves as the row version for a fresh row.
            val kandidat = BarangVarianEntity(
                id = varianId,
                kodeBarang = barang.kode,
                barcode = data.barcode,
                tipe = "Varian",
                attr1 = data.nama,
                attr2Name = if (data.nilai2.isNullOrBlank()) null else "Atribut2",
                attr2Value = data.nilai2,
                attr3Name = if (data.nilai3.isNullOrBlank()) null else "Atribut3",
                attr3Value = data.nilai3,
                hargaModal = barang.hpp ?: 0.0,
                rowVersion = now
            )

            // Trimmed so a whitespace-only barcode counts as none.
            val barcode = kandidat.barcode?.trim()
            // Without a barcode there is no key to check, so the candidate is stored as is;
            // otherwise a null result means the barcode belongs to another variant.
            val varianAkanDisimpan = if (barcode.isNullOrBlank()) {
                kandidat
            } else {
                // Looks up a row by barcode. If a row is found, the candidate takes over its id,
                // is revived if it was deleted, and is marked unsynced with a version placed after
                // the tombstone.
                siapkanUpsertBerkunci(
                    db = db,
                    tabel = "BarangVarian",
                    kunci = listOf("barcode" to barcode),
                    item = kandidat,
                    getId = { it.id },
                    setId = { entity, baris ->
                        entity.copy(
                            id = baris.id,
                            rowVersion = versiSetelahTombstone(entity.rowVersion, baris),
                            isDeleted = 0,
                            isSynced = 0
                        )
                    },
                    true
                )
            }

            if (varianAkanDisimpan == null) {
                // The dialog stays open so the user can change the barcode.
                state = state.copy(toastMessage = "Barcode \"$barcode\" sudah dipakai varian lain", toastLevel = ToastLevel.Warning)
                return@launch
            }

            varianDao.upsert(varianAkanDisimpan)
            // Stock is recomputed from the variants only after the upsert, so the new variant is
            // counted.
            syncStockFromVariants(barang.kode, db.stockDao())
            // The list is reloaded after the write so the dialog's caller sees the stored row.
            val updatedVarian = sumberStok.varianBarang(barang.kode)

            state = state.copy(
                selectedVarianId = varianId,
                selectedBarangVarian = "${data.nama}${if (data.nilai2.isNullOrBlank()) "" else " / ${data.nilai2}"}",
                listVarianDb = updatedVarian,
                focusTarget = if (state.listMultiPrice.isNotEmpty()) PembelianState.FocusTarget.Satuan else PembelianState.FocusTarget.Qty,
                dialogVarianVisible = false
            )
            println("[Pembelian] Varian baru ditambahkan: ${data.nama} (${barang.kode})")
        } catch (e: Exception) {
            println("[Pembelian] Error tambah varian: ${e.message}")
            // Any failure leaves the state untouched, so the dialog remains visible.
            AppErrorLog.lapor(
                "UI",
                "addVarianBaru",
                "[Pembelian] Error tambah varian: ${e.message}",
                e::class.simpleName
            )
        }
    }
}
