/*
 * Finds the master entry whose code matches what the user typed. The sources are several lists
 * that are merged first. Each public function picks the code and id fields for one model type and
 * passes them to one shared matcher.
 */
package snr.keikopos.feature.master

import snr.keikopos.models.EDCModel
import snr.keikopos.models.JenisModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.UsersModel

/** Kode yang diketik layak dicari di data master: tidak kosong. */
fun kodeMasterBisaDicek(kode: String): Boolean = kode.isNotBlank()

/**
 * Entri [sumber] yang kodenya (lewat [kodeDari]) sama dengan [kode], tanpa beda huruf besar/kecil;
 * bila ada beberapa, yang id-nya [idForm] (entri yang sedang di form) didahulukan. Null bila kode
 * kosong atau tak ada yang cocok.
 */
private fun <T> entriUntukKode(sumber: List<List<T>>, kode: String, idForm: String?, kodeDari: (T) -> String, idDari: (T) -> String): T? {
    // A blank code never matches anything.
    if (!kodeMasterBisaDicek(kode)) return null
    // Compares trimmed values with case ignored, so " ab1 " matches "AB1".
    val cocok = sumber.flatten().filter { kodeDari(it).trim().equals(kode.trim(), ignoreCase = true) }
    // When several entries share the code, the entry with the form's id is returned first.
    // Otherwise the first match in list order wins, and null means none matched.
    return cocok.firstOrNull { idDari(it) == idForm } ?: cocok.firstOrNull()
}

fun jenisUntukKode(sumber: List<List<JenisModel>>, kode: String, idForm: String?): JenisModel? =
    entriUntukKode(sumber, kode, idForm, { it.kode }, { it.id })

fun lokasiUntukKode(sumber: List<List<LokasiModel>>, kode: String, idForm: String?): LokasiModel? =
    entriUntukKode(sumber, kode, idForm, { it.kode }, { it.id })

/**
 * For EDC, noAccount is the code that gets compared.
 */
fun edcUntukKode(sumber: List<List<EDCModel>>, kode: String, idForm: String?): EDCModel? =
    entriUntukKode(sumber, kode, idForm, { it.noAccount }, { it.id })

/**
 * userId serves as both the code and the id.
 */
fun userUntukKode(sumber: List<List<UsersModel>>, kode: String, idForm: String?): UsersModel? =
    entriUntukKode(sumber, kode, idForm, { it.userId }, { it.userId })
