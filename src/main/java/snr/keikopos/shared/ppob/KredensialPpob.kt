/*
 * Stores the store's PPOB agent code and verification flag in the working-folder settings, and
 * issues transaction reference numbers. aktifkan calls the provider's activation path through
 * ServerPulsa and writes the settings only when activation succeeds. After that, muat returns the
 * credentials. berikutnyaRefId reads a stored counter, adds one and writes it back on every call.
 */
package snr.keikopos.shared.ppob

import snr.keikopos.data.PenyimpanPengaturan
import snr.keikopos.data.SessionManager
import snr.keikopos.shared.network.IAKResponse

/** Kredensial toko di Server Pulsa: [kodeAgen] toko, [terverifikasi] setelah aktivasi diterima. */
data class KredensialServerPulsa(val kodeAgen: String, val terverifikasi: Boolean)

/** PPOB dipakai sebelum toko diaktifkan di Server Pulsa (atau alamatnya belum diatur). */
class PpobBelumAktifException(
    message: String = "PPOB belum diaktifkan. Aktifkan dulu di Pengaturan → Aktifkan PPOB.",
) : Exception(message)

/**
 * Kredensial PPOB terminal ini, disimpan di pengaturan folder kerja, dan nomor referensi
 * transaksi (ref_id) berikutnya.
 */
object KredensialPpob {
    private const val K_AGEN = "ppob_kode_agen"
    private const val K_VERIF = "ppob_terverifikasi"
    /**
     * This key holds the last sequence number issued, stored as decimal text.
     */
    private const val K_URUT = "ppob_ref_urut"

    /** Kredensial tersimpan; null bila toko belum pernah diaktifkan. */
    fun muat(): KredensialServerPulsa? =
        PenyimpanPengaturan.ambil(K_AGEN)?.takeIf { it.isNotBlank() }
            ?.let { KredensialServerPulsa(it, PenyimpanPengaturan.ambil(K_VERIF) == "true") }

    /**
     * ref_id baru "AGEN-TERMINAL-000001": urutan naik per terminal dan tersimpan, jadi tidak
     * berulang antar-transaksi, antar-terminal maupun setelah program dibuka lagi.
     */
    @Synchronized
    fun berikutnyaRefId(kodeAgen: String): String {
        // A missing or non-numeric counter counts as 0, so the first reference ends in 000001.
        val urut = (PenyimpanPengaturan.ambil(K_URUT)?.toLongOrNull() ?: 0L) + 1
        // The new value is saved before the reference is built, so every number returned has
        // already been recorded. @Synchronized stops two calls in this process from reading the
        // same value.
        PenyimpanPengaturan.simpan(K_URUT, urut.toString())
        val terminal = SessionManager.getInstance().terminalId.trim().ifBlank { "T1" }
        // padStart only adds zeros to short numbers: 42 becomes 000042, and 1234567 stays seven
        // digits. A blank terminal id falls back to T1, giving for example kodeAgen-T1-000042.
        return "$kodeAgen-$terminal-${urut.toString().padStart(6, '0')}"
    }

    /**
     * Aktivasi toko di Server Pulsa; kredensial tersimpan terverifikasi hanya bila server
     * menerimanya (rc "00"). Jawaban server dikembalikan untuk pesan ke kasir.
     */
    suspend fun aktifkan(kodeAgen: String, kodeAkses: String, email: String, namaToko: String, namaUser: String): IAKResponse {
        val jawab = ServerPulsa.tanya(
            "agen/aktivasi",
            mapOf("kode_agen" to kodeAgen, "kode_akses" to kodeAkses, "email" to email, "nama_toko" to namaToko, "nama_user" to namaUser),
        )
        // Any other rc, including "39", leaves the stored credentials as they were.
        if (jawab.rc == "00") {
            PenyimpanPengaturan.simpan(K_AGEN, kodeAgen.trim())
            PenyimpanPengaturan.simpan(K_VERIF, "true")
        }
        return jawab
    }
}
