/*
 * Data types for the cashier recap: DokumenRekap describes one cashier transaction document, and
 * BarisKomponen pairs a document with the value it adds to a component. RekapKasirHarian holds one
 * cashier's summary figures alongside the components behind them. RekapKasirState carries what the
 * list screen shows, and RekapKasirDetail records which cashier's dialog is open and, optionally,
 * which component's transaction list. Component lookup by key returns the first match, so a
 * duplicate key hides later entries.
 */
package snr.keikopos.feature.laporan.rekap_kasir

import snr.keikopos.models.RSalesDailyUser

/**
 * Satu dokumen transaksi kasir untuk rekap: [nama] = lawan transaksi, [caraBayar] = keterangan
 * cara bayar, uang [tunai]/[nonTunai]/[point], nilai dokumen [total] dan bagian kredit [dgnPiutang].
 */
data class DokumenRekap(
    val jenis: JenisDokumen,
    val noTrx: String,
    val tanggal: String?,
    val userId: String?,
    val nama: String,
    val keterangan: String = "",
    val caraBayar: String = "",
    val tunai: Double = 0.0,
    val nonTunai: Double = 0.0,
    val point: Double = 0.0,
    val total: Double = 0.0,
    val dgnPiutang: Double = 0.0,
) {
    /** Bagian nota yang menjadi piutang (kredit). */
    val sisa: Double get() = dgnPiutang
    /**
     * lawan and metode are read-only aliases with no storage of their own, so they always return
     * the current nama and caraBayar; sisa likewise always equals dgnPiutang.
     */
    val lawan: String get() = nama
    val metode: String get() = caraBayar
}

/** Satu baris rincian komponen: dokumennya dan nilai yang masuk komponen. */
data class BarisKomponen(val dokumen: DokumenRekap, val nilai: Double)

/** Rekap satu kasir untuk rentang [dari]..[sampai]: angka ringkas [rekap] dan komponen penyusunnya. */
data class RekapKasirHarian(
    val userId: String,
    val dari: String,
    val sampai: String,
    val rekap: RSalesDailyUser,
    val komponen: List<KomponenRekap>,
) {
    /** Komponen dengan [kunci], null bila tidak ada. */
    fun komponen(kunci: String): KomponenRekap? = komponen.firstOrNull { it.kunci == kunci }
}

/** Keadaan layar rekap kasir; [message] = (teks, galat?). */
data class RekapKasirState(
    val selectedDate: String = "",
    val loading: Boolean = false,
    val rekap: List<RSalesDailyUser> = emptyList(),
    val voidSummary: String = "",
    val message: Pair<String, Boolean>? = null,
)

/** Dialog detail kasir [userId]; [komponen] terisi saat rincian transaksi satu komponen dibuka. */
data class RekapKasirDetail(val userId: String, val komponen: KomponenRekap? = null)
