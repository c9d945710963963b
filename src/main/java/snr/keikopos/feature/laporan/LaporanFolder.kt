package snr.keikopos.feature.laporan

import java.io.File
import snr.keikopos.db.DatabaseHelper

/** Folder berkas sementara laporan (Excel) di bawah folder kerja program. */
@get:JvmName("tempDirValue")
val tempDir: String get() = getTempDir()

fun getTempDir(): String = File(System.getProperty("user.dir"), "tmp").apply { mkdirs() }.path

/** Penentu tampilnya kelompok laporan unit dan produksi: ada datanya atau tidak. */
object LaporanSectionVisibility {
    suspend fun adaDataBarangUnit(): Boolean = DatabaseHelper.database.angka("SELECT COUNT(*) FROM BarangUnit") > 0
    suspend fun adaDataProduksi(): Boolean = DatabaseHelper.database.angka("SELECT COUNT(*) FROM ProductionOrder") > 0
}
