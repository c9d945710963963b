/*
 * Stores one in-progress transaction snapshot per module and user, keyed by their combined string,
 * so a later save for the same pair replaces the earlier one.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.TempTransaksiDao
import snr.keikopos.db.entities.TempTransaksiEntity

/** Snapshot transaksi yang belum selesai, satu per modul per user. */
class TempTransaksiRepository {
    private val dao get() = TempTransaksiDao(DatabaseHelper.database)

    fun getSnapshot(modul: String, userId: String): TempTransaksiEntity? = dao.selectByModulUser(modul, userId)

    /** Simpan snapshot modul [formType] (pemanggil lain menamainya [moduleCode]) milik [userId]. */
    fun saveSnapshot(
        moduleCode: String = "", userId: String, noTrx: String, headJson: String, detailsJson: String, extraJson: String?,
        formType: String = moduleCode,
    ) {
        // formType defaults to moduleCode, so either parameter name works, and formType wins when
        // both are given. Example: module JUAL and user U1 give the key JUAL|U1.
        dao.upsert(TempTransaksiEntity("$formType|$userId", formType, userId, noTrx, headJson, detailsJson, extraJson, System.currentTimeMillis()))
    }

    fun deleteSnapshot(formType: String, userId: String) = dao.deleteByModulUser(formType, userId)
}
