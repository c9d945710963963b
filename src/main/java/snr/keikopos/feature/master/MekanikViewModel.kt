/*
 * Holds the mechanic master data as Compose snapshot state that the screen reads directly, and
 * writes it through the mechanic DAO. Every write, whether a save or a soft delete, stamps
 * updatedAt, reloads the full list and then triggers a master sync.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.MekanikEntity
import snr.keikopos.services.BackgroundSyncManager

/** Master mekanik/teknisi: daftar, cari, form tambah/ubah ([form] null = tertutup), hapus lunak. */
class MekanikViewModel {
    /**
     * A getter, so the database is looked up on each access rather than captured once.
     */
    private val dao get() = DatabaseHelper.database.mekanikDao()
    var items by mutableStateOf<List<MekanikEntity>>(emptyList()); private set
    var search by mutableStateOf(""); private set
    var form by mutableStateOf<MekanikEntity?>(null); private set
    /** Tarif per jam sebagai teks isian. */
    var tarif by mutableStateOf(""); private set
    var error by mutableStateOf<String?>(null); private set

    fun load() { items = dao.selectAll() }

    fun tampil(): List<MekanikEntity> = if (search.isBlank()) items else items.filter {
        it.nama.contains(search, true) || it.spesialisasi.orEmpty().contains(search, true)
    }

    fun onSearch(value: String) { search = value }
    fun openAdd() { form = MekanikEntity(); tarif = ""; error = null }
    /**
     * The rate text drops decimals with rounding, e.g. 12500.6 shows as "12501", and a rate of
     * zero or below shows an empty field.
     */
    fun openEdit(item: MekanikEntity) { form = item; tarif = if (item.tarifPerJam > 0) "%.0f".format(item.tarifPerJam) else ""; error = null }
    fun startEdit(entity: MekanikEntity) = openEdit(entity)
    fun closeForm() { form = null; error = null }
    fun update(m: MekanikEntity) { form = m }
    fun updateTarif(v: String) { tarif = v }

    /** Simpan form; nama wajib. */
    fun save() {
        val f = form ?: return
        if (f.nama.isBlank()) { error = "Nama mekanik wajib diisi."; return }
        // Empty or unparsable rate text is stored as 0.0.
        dao.upsert(f.copy(nama = f.nama.trim(), tarifPerJam = tarif.toDoubleOrNull() ?: 0.0, updatedAt = System.currentTimeMillis()))
        form = null; error = null
        load()
        BackgroundSyncManager.triggerMasterSync()
    }

    fun delete(item: MekanikEntity) {
        // Deletion is a flag written through upsert; the row is not removed.
        dao.upsert(item.copy(isDeleted = 1, updatedAt = System.currentTimeMillis()))
        load()
        BackgroundSyncManager.triggerMasterSync()
    }
}
