/*
 * Holds the editable state of the manual journal form and its history list, and turns the form
 * into a journal head plus detail rows for JurnalRepository. Every action runs through jalankan,
 * so with a PesanLayar any failure becomes a screen message. Save, post and delete reload the
 * history through muat. Loading a stored journal with edit puts its number into jurnalNo, so the
 * next save reuses that number instead of generating a new one.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.feature.akuntansi.PesanLayar
import snr.keikopos.feature.akuntansi.hariIni
import snr.keikopos.feature.akuntansi.tanggalJam
import snr.keikopos.shared.repository.JurnalRepository
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

/** Satu baris isian Jurnal Umum. */
data class BarisJurnalUmum(val kodeAkun: String = "", val debet: Double = 0.0, val kredit: Double = 0.0, val keterangan: String = "")

/**
 * Keadaan layar Jurnal Umum: isian jurnal manual (baru atau yang sedang diubah, [jurnalNo]) dan
 * riwayat jurnal manual. Hasil tiap aksi dilaporkan lewat [pesan]; tanpa pesan, galat dilempar.
 */
class JurnalUmumViewModel(
    private val userId: String = "",
    private val pesan: PesanLayar? = null,
    private val repo: JurnalRepository = JurnalRepository(),
) {
    var tanggal by mutableStateOf(hariIni())
    var keterangan by mutableStateOf("")
    /**
     * Starts with two empty rows, and hapusBaris never lets the list drop below two.
     */
    var baris by mutableStateOf(listOf(BarisJurnalUmum(), BarisJurnalUmum()))
    /**
     * Null means a new journal. It is set by edit and cleared by baru.
     */
    var jurnalNo by mutableStateOf<String?>(null)
    var riwayat by mutableStateOf<List<JurnalHeadEntity>>(emptyList())

    val totalDebet: Double get() = baris.sumOf { it.debet }
    val totalKredit: Double get() = baris.sumOf { it.kredit }

    /**
     * Lists only heads whose refType is REF_JURNAL_UMUM, so journals of other types do not appear.
     */
    fun muat() { riwayat = repo.getByRefType(REF_JURNAL_UMUM) }

    /**
     * Builds a new list so the state value changes and the screen recomposes. An index outside the
     * list throws.
     */
    fun ubahBaris(index: Int, b: BarisJurnalUmum) { baris = baris.toMutableList().also { it[index] = b } }

    /** Tambah baris kosong; hasil: indeksnya. */
    fun tambahBaris(): Int { baris = baris + BarisJurnalUmum(); return baris.lastIndex }

    fun hapusBaris(index: Int) { if (baris.size > 2) baris = baris.filterIndexed { i, _ -> i != index } }

    /** Kosongkan isian untuk jurnal baru. */
    fun baru() {
        jurnalNo = null; keterangan = ""; tanggal = hariIni(); baris = listOf(BarisJurnalUmum(), BarisJurnalUmum())
    }

    /** Simpan isian (baris kosong dibuang); jurnal harus seimbang dan periodenya terbuka. */
    fun simpan(): Boolean = jalankan("Jurnal tersimpan") {
        // A row is kept if it has an account code or any non-zero amount, so a row with an amount
        // but no account is still saved.
        val isi = baris.filter { it.kodeAkun.isNotBlank() || it.debet != 0.0 || it.kredit != 0.0 }
        val no = jurnalNo ?: IdGenerator.generateTrxNo(TransactionType.JURNAL)
        val akun = DatabaseHelper.database.akunDao()
        val head = JurnalHeadEntity(id = no, jurnalNo = no, tanggal = tanggalJam(tanggal), refType = REF_JURNAL_UMUM,
            keterangan = keterangan, sourceType = "JurnalUmum", sourceId = no, userIns = userId)
        // Detail ids count from 1 ("$no-1") while urutan counts from 0. The account name is looked
        // up per row and is null for an unknown code.
        repo.simpanManual(head, isi.mapIndexed { i, b ->
            JurnalDetailEntity(id = "$no-${i + 1}", jurnalNo = no, urutan = i, kodeAkun = b.kodeAkun,
                namaAkun = akun.selectByKodeAkun(b.kodeAkun)?.nama, debet = b.debet, kredit = b.kredit, keterangan = b.keterangan)
        })
        // Reached only if simpanManual returned without throwing. It clears the form and refreshes
        // the history.
        baru(); muat()
    }

    /** Muat jurnal [head] ke isian untuk diubah (jurnal yang sudah diposting tidak bisa). */
    fun edit(head: JurnalHeadEntity) = jalankan("Mengubah ${head.jurnalNo}") {
        check(head.intAct != 1) { "Jurnal ${head.jurnalNo} sudah diposting" }
        jurnalNo = head.jurnalNo
        // Keeps only the first ten characters, the date part of the stored value.
        tanggal = head.tanggal.take(10)
        keterangan = head.keterangan.orEmpty()
        baris = repo.getDetails(head.jurnalNo).map { BarisJurnalUmum(it.kodeAkun, it.debet, it.kredit, it.keterangan.orEmpty()) }
    }

    fun post(head: JurnalHeadEntity) = jalankan("Jurnal ${head.jurnalNo} diposting") { repo.tandaiPosting(head.jurnalNo); muat() }

    fun hapus(head: JurnalHeadEntity) = jalankan("Jurnal ${head.jurnalNo} dihapus") {
        repo.hapus(head.jurnalNo)
        // Clearing the form when it held the deleted journal keeps a later save from reusing the
        // deleted number.
        if (jurnalNo == head.jurnalNo) baru()
        muat()
    }

    fun details(head: JurnalHeadEntity): List<JurnalDetailEntity> = repo.getDetails(head.jurnalNo)

    /**
     * Without a PesanLayar the action runs directly, its exceptions reach the caller, and true is
     * returned.
     */
    private fun jalankan(sukses: String, aksi: () -> Unit): Boolean = pesan?.coba(sukses, aksi) ?: run { aksi(); true }

    companion object {
        /** Jenis jurnal manual. */
        const val REF_JURNAL_UMUM = "JURNAL_UMUM"
    }
}
