/*
 * Names the four columns of a journal row, used to pick which cell gets focus.
 */
package snr.keikopos.feature.akuntansi.jurnal

enum class KolomJurnal { KODE, DEBET, KREDIT, KET }
