/*
 * Holds the prescription form's medicine row and splits a free-text dosage rule into its parts
 * with two regexes. It also numbers new prescriptions and saves a prescription with its rows
 * through resepDao.
 */
package snr.keikopos.feature.transaksi.resep

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ResepEntity
import snr.keikopos.db.entities.ResepItemEntity

/** Satu baris obat di form resep; [qty] teks isian. */
data class ResepItemUi(
    val kodeBarang: String = "",
    val namaBarang: String = "",
    val satuan: String? = null,
    val qty: String = "1",
    val frekuensi: String = "",
    val dosisPerMinum: String = "",
    val waktuMinum: String = "",
    val keteranganMinum: String = "",
)

/** Signatura hasil urai aturan pakai. */
data class Signatura(val frekuensi: String, val dosisPerMinum: String, val waktuMinum: String, val keteranganMinum: String)

/**
 * Matches "<count> x <dose>" with an optional unit. Group 1 is the count, group 2 is the dose
 * (which may be "1/2" or "0,5"), and group 3 is the unit with its leading spaces. x, X and × all
 * work, and case is ignored.
 */
private val POLA_FREKUENSI = Regex("""(\d+)\s*[xX×]\s*(\d+(?:[.,/]\d+)?)(\s*(?:tablet|tab|kapsul|kaps|tetes|sendok\s+(?:makan|teh)|sdm|sdt|ml|bungkus|sachet|puyer|cth))?""", RegexOption.IGNORE_CASE)
private val POLA_WAKTU = Regex("""(sebelum|sesudah|setelah|saat|bersama)\s+makan|sebelum\s+tidur|pagi\s+hari|malam\s+hari""", RegexOption.IGNORE_CASE)

/**
 * Urai aturan pakai seperti "3 x 1 tablet sesudah makan, habiskan": frekuensi "3", dosis "1 tablet",
 * waktu "sesudah makan", sisa teks menjadi keterangan. Bagian yang tidak dikenali dibiarkan kosong.
 */
fun parseSignatura(aturan: String): Signatura {
    val f = POLA_FREKUENSI.find(aturan)
    val w = POLA_WAKTU.find(aturan)
    var sisa = aturan
    /**
     * Each matched text is replaced by a space everywhere it occurs. For "3 x 1 tablet sesudah
     * makan, habiskan" this leaves "  , habiskan", which the trims below turn into "habiskan".
     */
    listOfNotNull(f?.value, w?.value).forEach { sisa = sisa.replace(it, " ") }
    return Signatura(
        frekuensi = f?.groupValues?.get(1).orEmpty(),
        dosisPerMinum = f?.let { (it.groupValues[2] + it.groupValues[3].replace(Regex("\\s+"), " ")).trim() }.orEmpty(),
        waktuMinum = w?.value?.lowercase().orEmpty(),
        keteranganMinum = sisa.trim().trim(',', ';', '.', '-').trim(),
    )
}

/** Nomor resep berikutnya "RSP-0001", satu di atas nomor terbesar yang ada (termasuk yang terhapus). */
fun nomorResepBaru(db: KeikoDatabase): String {
    // Numbers that are not in the form RSP-<digits> are ignored; with none left, maks is 0 and the
    // result is RSP-0001. From RSP-0007 and RSP-0042 the next number is RSP-0043.
    val maks = db.resepDao().selectNomor().mapNotNull { Regex("^RSP-(\\d+)$").matchEntire(it)?.groupValues?.get(1)?.toIntOrNull() }.maxOrNull() ?: 0
    return "RSP-%04d".format(maks + 1)
}

/** Simpan [resep] dengan obat [items] (baris tanpa nama dilewati); qty yang tak terbaca menjadi 1. */
fun simpanResep(db: KeikoDatabase, resep: ResepEntity, items: List<ResepItemUi>) {
    // Rows with a blank name are dropped before mapIndexed, so urutan runs 0, 1, 2 over the kept
    // rows only. A qty of "1,5" becomes 1.5, and a blank kode is stored as null.
    db.resepDao().simpan(resep.copy(updatedAt = System.currentTimeMillis()), items.filter { it.namaBarang.isNotBlank() }.mapIndexed { i, it ->
        ResepItemEntity(
            noResep = resep.noResep, urutan = i, kodeBarang = it.kodeBarang.ifBlank { null }, namaBarang = it.namaBarang,
            qty = it.qty.replace(',', '.').toDoubleOrNull() ?: 1.0, satuan = it.satuan, frekuensi = it.frekuensi,
            dosisPerMinum = it.dosisPerMinum, waktuMinum = it.waktuMinum, keteranganMinum = it.keteranganMinum,
        )
    })
}
