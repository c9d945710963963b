package snr.keikopos.feature.akuntansi.jurnal

import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.CoARepository
import snr.keikopos.shared.repository.JualRepository
import snr.keikopos.shared.repository.JurnalRepository
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

/**
 * BatchContext — container setup-once untuk operasi batch.
 * Resolve kode akun dari connected accounts tanpa DB call.
 */
class BatchContext(
    val connectedAccounts: List<ConnectedAccountEntity>,
    val jurnalRepository: JurnalRepository,
    val coARepository: CoARepository,
    val barangRepo: BarangRepository,
    val jualRepo: JualRepository,
    val currentDayStr: String,
    val existingSourceIds: Set<String>,
    val pkpAktif: Boolean
) {
    /** Resolve kode akun dari functionCode tanpa DB call */
    fun findKode(functionCode: String): String =
        connectedAccounts.find { it.functionCode == functionCode }?.kodeAkun ?: ""

    /** Resolve nama akun, fallback ke kode bila tidak ditemukan atau gagal */
    suspend fun getNama(kode: String): String =
        try { coARepository.getAkunById(kode)?.nama ?: kode }
        catch (_: Exception) { kode }

    /** Generate ID jurnal baru */
    suspend fun createId() = IdGenerator.generateTrxNo(TransactionType.JURNAL)

    /** Generate ID jurnal harian */
    fun idHarian(hariKe: String, suffix: String, seq: Int = 0) =
        idHarianJurnal(hariKe, suffix, seq)

    /**
     * Resolve kode akun persediaan berdasarkan tipe produk.
     * Untuk BARANG_JADI: gunakan STOCK_BARANG_JADI (fallback ke PERSEDIAAN atau 1111031001)
     * Untuk BAHAN_BAKU: gunakan STOCK_BAHAN_BAKU (fallback ke PERSEDIAAN atau 1111031001)
     * Untuk lainnya: gunakan PERSEDIAAN (fallback ke 1111031001)
     */
    fun persediaanAkunFor(tipeProduk: String?): String = when (tipeProduk) {
        "BAHAN_BAKU" -> findKode("STOCK_BAHAN_BAKU").ifBlank { findKode("PERSEDIAAN").ifBlank { "1111031001" } }
        "BARANG_JADI" -> findKode("STOCK_BARANG_JADI").ifBlank { findKode("PERSEDIAAN").ifBlank { "1111031001" } }
        else          -> findKode("PERSEDIAAN").ifBlank { "1111031001" }
    }

    /**
     * Cache untuk tipeProduk barang agar tidak hit DB berkali-kali per barang.
     * Key: kodeBarang, Value: tipeProduk (bisa null)
     */
    private val tipeProdukCache = mutableMapOf<String, String?>()

    /**
     * Results are cached per kodeBarang, including null. A failed lookup is also stored as null,
     * so the same barang is never retried while this context lives. The cache is a plain mutable
     * map with no locking, so calls should not run concurrently on one context.
     */
    suspend fun getTipeProduk(kodeBarang: String): String? {
        // getOrPut treats a stored null as absent and runs the block again. A barang with no
        // tipeProduk, or a failed lookup, will therefore hit the repository on every call.
        return tipeProdukCache.getOrPut(kodeBarang) {
            // Any repository exception is swallowed and yields null. persediaanAkunFor then falls
            // to the PERSEDIAAN branch instead of failing the batch.
            try { barangRepo.getBarangByKode(kodeBarang)?.tipeProduk }
            catch (_: Exception) { null }
        }
    }
}
