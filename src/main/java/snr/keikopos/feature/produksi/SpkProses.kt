package snr.keikopos.feature.produksi

import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.ProductionUnitSync
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionPlanEntity
import snr.keikopos.db.entities.ProductionResultEntity
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.shared.repository.ProductionOrderRepository
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

// Langkah SPK yang ditulis layar SPK: buat/ubah, kirim bahan titip, selesai (hasil produksi sendiri).

/**
 * Simpan SPK baru (nomor baru, status OPEN, lokasi sesi atau "TK") atau ubah [edit]; rencananya satu
 * produk [kodeProduk] × [qty], yang dipakai BOM saat SPK mulai.
 */
internal fun simpanSpk(
    edit: ProductionOrderEntity?, kodeProduk: String, qty: Double, tipeProduksi: String?, rekananId: String?,
    biayaProduksi: Double, catatan: String?, sessionManager: SessionManager, spkRepo: ProductionOrderRepository,
): ProductionOrderEntity {
    val now = System.currentTimeMillis()
    val dasar = edit ?: IdGenerator.generateTrxNo(TransactionType.SPK).let { no ->
        ProductionOrderEntity(noSpk = no, noTransaksi = no, tanggal = DateTimeUtils.getCurrentDateString(), status = "OPEN",
            lokasi = sessionManager.getLokasi().ifBlank { "TK" }, createdBy = sessionManager.getUserId(), createdAt = now)
    }
    val spk = dasar.copy(kodeProduk = kodeProduk, qtyRencana = qty, tipeProduksi = tipeProduksi, rekananId = rekananId,
        biayaProduksi = biayaProduksi, catatan = catatan, updatedAt = now)
    spkRepo.save(spk)
    DatabaseHelper.database.productionPlanDao().gantiUntukSpk(spk.noSpk, listOf(ProductionPlanEntity(noSpk = spk.noSpk, kodeProduk = kodeProduk, qty = qty)))
    return spk
}

/**
 * Kirim bahan SPK titip ke rekanannya: bahan yang belum keluar dipotong dari stok (roll pindah
 * ke rekanan), jurnal bahan diperbarui, tanggal kirim dan nomor nota dicatat.
 */
internal fun kirimSpk(spk: ProductionOrderEntity, tgl: String, noNota: String, sessionManager: SessionManager, spkRepo: ProductionOrderRepository) {
    val db = DatabaseHelper.database
    val pmuDao = db.productionMaterialUseDao()
    val now = System.currentTimeMillis()
    val rekanan = spk.rekananId?.let { DatabaseHelper.sumberDataProduksi.namaRekananPerId()[it] }
    val lokasi = spk.lokasi ?: sessionManager.getLokasi()
    val bahan = pmuDao.selectByNoSpk(spk.noSpk).map { ProductionJournalHelper.keluarkanBahan(db.stockDao(), pmuDao, it, lokasi, rekanan) }
    ProductionJournalHelper.seedAccounts(db.connectedAccountDao())
    ProductionJournalHelper.createStartJournal(db.jurnalHeadDao(), db.jurnalDetailDao(), db.connectedAccountDao(), spk.noSpk, now,
        ProductionJournalHelper.biayaBahan(bahan), sessionManager.getUserId().orEmpty())
    spkRepo.save(spk.copy(status = "IN_PROGRESS", tglKirim = tgl.ifBlank { DateTimeUtils.getCurrentDateString() },
        noNota = noNota.ifBlank { spk.noNota }, updatedAt = now))
}

/**
 * Selesaikan SPK sendiri dengan [hasil]: barang jadi masuk stok dengan HPP per unit = HPP SPK /
 * qty jadi, hasil dicatat, roll bahan habis, SPK COMPLETED dan jurnal selesai diposting.
 * Hasil: HPP per unit.
 */
internal fun selesaikanSpk(spk: ProductionOrderEntity, hasil: List<SPKScreenResultItem>, sessionManager: SessionManager, spkRepo: ProductionOrderRepository): Double {
    val db = DatabaseHelper.database
    val now = System.currentTimeMillis()
    val hariIni = DateTimeUtils.getCurrentDateString()
    val lokasi = spk.lokasi ?: sessionManager.getLokasi()
    val bahan = db.productionMaterialUseDao().selectByNoSpk(spk.noSpk)
    val total = ProductionJournalHelper.hppSpk(bahan, db.productionOverheadCostDao().selectByNoSpk(spk.noSpk), spk.biayaProduksi)
    val baris = hasil.map { Triple(it.kodeProduk, toDoubleLocale(it.qtySelesai), toDoubleLocale(it.qtyGagal)) }
    val qtyJadi = baris.sumOf { it.second }
    val hppPerUnit = if (qtyJadi > 0) total / qtyJadi else 0.0
    // Stock, results, rolls, SPK and journal are written in one transaction, so a failed step leaves
    // none of them and finishing again from the still-open dialog does not add the goods twice.
    db.transaksi {
        for ((kode, qty, gagal) in baris) {
            if (qty > 0) ProductionJournalHelper.addFinishedGoods(db.stockDao(), kode, lokasi, qty, hppPerUnit)
            db.productionResultDao().upsert(ProductionResultEntity(noSpk = spk.noSpk, kodeProduk = kode, qty = qty, qtyGagal = gagal,
                lokasi = lokasi, tanggalProduksi = hariIni, operatorId = sessionManager.getUserId(), hppFinal = hppPerUnit, createdAt = now))
        }
        bahan.mapNotNull { it.unitId }.forEach { ProductionUnitSync.consumeUnit(it) }
        spkRepo.save(spk.copy(status = "COMPLETED", qtySelesai = spk.qtySelesai + qtyJadi, qtyGagal = spk.qtyGagal + baris.sumOf { it.third },
            hppBahan = ProductionJournalHelper.biayaBahan(bahan), tglSelesai = hariIni, updatedAt = now))
        ProductionJournalHelper.seedAccounts(db.connectedAccountDao())
        ProductionJournalHelper.createCompleteJournal(db.jurnalHeadDao(), db.jurnalDetailDao(), db.connectedAccountDao(), spk.noSpk, now,
            total, sessionManager.getUserId().orEmpty())
    }
    return hppPerUnit
}
