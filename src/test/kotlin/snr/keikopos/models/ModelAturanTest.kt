/*
 * Checks rules held in the models: the state of a postpaid bill as it moves from inquiry to
 * payment, the conversion from entity to model, and the derived properties on return headers that
 * the summary reads. Each case starts from one model and uses copy to change only the fields under
 * test.
 */
package snr.keikopos.models

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import snr.keikopos.db.entities.BarangMultiPriceEntity
import snr.keikopos.db.entities.MoPulPricelistEntity

class ModelAturanTest {

    @Test
    fun statusTagihanPascabayarMengikutiAlurInquiryDanBayar() {
        // Response code "00" with no serial number and no success message is a bill that can still
        // be paid.
        val inquiry = MopulPostpaidModel(refId = "R1", responseCode = "00", message = "INQUIRY", createdAt = "2024-03-14 09:00:00")
        assertTrue(inquiry.siapDibayar)
        assertFalse(inquiry.sudahDibayar)
        // inquiryHariIni compares the date part of createdAt with the given day. A null createdAt
        // never counts as today.
        assertTrue(inquiryHariIni(inquiry, "2024-03-14"))
        assertFalse(inquiryHariIni(inquiry, "2024-03-15"))
        assertFalse(inquiryHariIni(inquiry.copy(createdAt = null), "2024-03-14"))

        // Pembayaran masih diproses (rc 39): belum lunas, tapi tidak boleh dibayar lagi.
        val diproses = inquiry.copy(responseCode = "39", message = "PENDING", tglBayar = "2024-03-14 09:05:00")
        // Code 39 blocks paying again but is not yet paid, so both flags are false.
        assertFalse(diproses.siapDibayar)
        assertFalse(diproses.sudahDibayar)

        // SN dari provider atau pesan SUCCESS = lunas, sama dengan aturan bayar (cetak ulang saja).
        assertTrue(diproses.copy(noref = "SN123").sudahDibayar)
        assertTrue(inquiry.copy(message = "Payment SUCCESS").sudahDibayar)
        // Once paid, a bill is never ready to pay. Any code other than "00" also blocks it, for
        // example "14".
        assertFalse(inquiry.copy(noref = "SN123").siapDibayar)
        assertFalse(inquiry.copy(responseCode = "14").siapDibayar)
    }

    @Test
    fun konversiEntityKeModel() {
        val mp = BarangMultiPriceEntity(id = "M1", kodeBarang = "GULA", satuan = "DUS", qty = 12.0, harga = 1500.0).toModel()
        assertEquals("GULA", mp.kode)
        // hargaGab is qty × harga, so 12 × 1,500 gives 18,000.
        assertEquals(18000.0, mp.hargaGab)

        val barang = v_BarangModel(kode = "GULA", nama = "Gula", harga = 2000.0, hpp = 1400.0, lastHpp = 1500.0, status = 0).toModel()
        // h_beli takes lastHpp (1,500), not hpp (1,400).
        assertEquals(1500.0, barang.h_beli)
        assertEquals(0, barang.aktif)
        assertEquals(2000.0, barang.harga)

        // A null tipe turns into an empty string in the model.
        assertEquals("", MoPulPricelistEntity(kode = "S10", tipe = null).toModel().tipe)
    }

    @Test
    fun salinanReturMemakaiKolomYangDibacaRekap() {
        val head = ReturBeliHeadModel(noTrx = "RB1", tglTrx = "")
            .copy(tgl = "2024-03-14 10:00:00", hpp = 70000.0, nonTunai = 30000.0, totalBayar = 100000.0, noTrxPotong = null)
        // tanggal, tunai and nominal read tgl, the cash amount (70,000) and totalBayar. A null
        // noTrxPotong reads as an empty noFakturPotong.
        assertEquals("2024-03-14 10:00:00", head.tanggal)
        assertEquals(70000.0, head.tunai)
        assertEquals(100000.0, head.nominal)
        assertEquals("", head.noFakturPotong)

        val jual = ReturJualHeadModel(noTrx = "RJ1", tgl = "").copy(totalTunai = 0.0, nonTunai = 50000.0, namaKartu = "BCA")
        // For a sales return, tunai reads totalTunai and bank reads namaKartu.
        assertEquals(0.0, jual.tunai)
        assertEquals("BCA", jual.bank)
    }
}
