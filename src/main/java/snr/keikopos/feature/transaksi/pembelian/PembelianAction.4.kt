package snr.keikopos.feature.transaksi.pembelian

import kotlin.time.Clock
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.util.DateTimeUtils

fun PembelianViewModel.onNonTunaiChange(value: Double) {
    state = state.copy(
        beliHead = state.beliHead.copy(beliNonTunaiAmount = value)
    )
}

fun PembelianViewModel.onJatuhTempoDaysChange(value: Int) {
    val tanggalNota = state.inputTanggal.ifBlank {
        DateTimeUtils.getCurrentDateTimeString().take(10)
    }
    val hariIni = Clock.System.now()
        .toLocalDateTime(TimeZone.currentSystemDefault())
        .date
    val jTempo = jTempoDariTanggalNota(tanggalNota, value, hariIni)
    state = state.copy(
        beliLamaTempo = value,
        beliTanggalJTempo = if (value > 0) jTempo else ""
    )
}

fun PembelianViewModel.onTanggalChange(value: String) {
    state = state.copy(
        inputTanggal = value.take(10)
    )
}

internal fun tanggalNotaDenganJam(
    pilihan: String,
    hariIni: String,
    jamSekarang: String
): String {
    val tanggal = pilihan.trim().take(10).ifBlank { hariIni }
    val jam = jamSekarang.trim()
    // The time is cut to eight characters, e.g. "14:05:09.123" becomes "14:05:09"; with a blank
    // time only the date is returned.
    return if (jam.isEmpty()) tanggal else "$tanggal ${jam.take(8)}"
}

/**
 * Menghitung tanggal jatuh tempo berbasis [tanggalNota] + [hariTempo].
 * Jika [tanggalNota] tidak valid, fallback ke [hariIni].
 */
internal fun jTempoDariTanggalNota(
    tanggalNota: String,
    hariTempo: Int,
    hariIni: LocalDate
): String {
    // An unparseable note date falls back to today, so a due date is always produced.
    val dasar = runCatching { LocalDate.parse(tanggalNota.trim().take(10)) }
        .getOrElse { hariIni }
    return dasar.plus(hariTempo, DateTimeUnit.DAY).toString()
}

/**
 * Selisih hari dari [tanggalAwal] sampai [tanggalAkhir] (nilai positif = tanggalAkhir lebih belakang).
 */
internal fun selisihHari(tanggalAwal: String, tanggalAkhir: String): Int? {
    val awal = runCatching { LocalDate.parse(tanggalAwal.trim().take(10)) }
        .getOrNull() ?: return null
    val akhir = runCatching { LocalDate.parse(tanggalAkhir.trim().take(10)) }
        .getOrNull() ?: return null
    // This returns null when either date cannot be parsed.
    return awal.daysUntil(akhir)
}

internal fun labelMetodeBayarBeli(metode: String?): String = when (metode?.trim()?.lowercase()) {
    "", "tunai" -> "Tunai"
    "non_tunai", "non-tunai", "non tunai" -> "Non-Tunai"
    "kredit" -> "Hutang"
    "bg" -> "BG"
    else -> metode ?: "Tunai"
}

internal fun isBarisIsiSatu(item: BarangMultiPriceModel): Boolean = (item.qty ?: 1.0) == 1.0

fun PembelianViewModel.executeUpdateBarang(
    hargaUtama: Double,
    multiPriceList: List<snr.keikopos.models.BarangMultiPriceModel>,
    hargaCustomerMap: Map<String, Double> = emptyMap()
) {
    val barang = state.selectedBarang ?: return
    // The editing flag is read before launching, so the coroutine uses the value from the moment
    // of the call.
    val wasEditing = state.isEditingPriceUpdate
    scope.launch {
        executeUpdateBarangBlock(barang, hargaUtama, multiPriceList, hargaCustomerMap, wasEditing)
    }
}

/** Jika HPP berubah, siapkan saran harga jual dan tampilkan dialog; jika tidak, langsung masuk keranjang. */
fun PembelianViewModel.addItem() {
    val barang = state.selectedBarang ?: return
    // HPP is entered per purchase unit, so dividing by konversi gives the per-base-unit cost, e.g.
    // 120000 per box with konversi 12 is 10000.
    val currentHPPPerUnit = state.inputHPP / state.konversi
    val hppRataRata = barang.hpp ?: 0.0

    // Suggested prices are computed only when the per-unit HPP differs from the initial one;
    // otherwise the item goes straight to the cart with no dialog.
    if (KonfirmasiUbahHarga.hppBerubah(state.initialHPP, currentHPPPerUnit)) {
        val hargaJualSaran = SaranHargaJual.hargaJual(
            hargaLama = barang.harga ?: 0.0,
            hppLama = hppRataRata,
            hppBaru = currentHPPPerUnit
        )
        val db = DatabaseHelper.database
        // runBlocking waits for the database on the caller's thread, so the dialog state is
        // complete before it is shown.
        val priceEntities = runBlocking { db.customerTypeDao().selectAllActive() }
        val customerPricesInDb = runBlocking { db.barangHargaCustomerDao().selectByBarang(barang.kode) }
            .associate { it.customerTypeId to it.harga }
        val hargaCustomerMap = priceEntities.mapNotNull { customerType ->
            if (customerType.isDefault == 1) return@mapNotNull null
            // Stored customer prices are matched by type id first, then by type name, and an
            // unmatched type starts from 0.0.
            val hargaLama = customerPricesInDb[customerType.id]
                ?: customerPricesInDb[customerType.nama]
                ?: 0.0
            customerType.nama to SaranHargaJual.hargaTurunan(
                hargaLama = hargaLama,
                hppLama = hppRataRata,
                hppBaru = currentHPPPerUnit
            )
        }.toMap()

        val adjustedLists = state.listMultiPrice.map { item ->
            val adjustedMulti = SaranHargaJual.hargaTurunan(
                hargaLama = item.harga ?: 0.0,
                hppLama = hppRataRata,
                hppBaru = currentHPPPerUnit
            )
            // A multi-price row keeps its old price when the suggestion is not positive, and its
            // subtotal follows the new price times its quantity.
            if (adjustedMulti > 0.0) item.copy(harga = adjustedMulti, subTotal = adjustedMulti * (item.qty ?: 1.0)) else item
        }

        state = state.copy(
            showUpdateBarangDialog = true,
            pendingSaveHargaJual = hargaJualSaran,
            pendingSaveHargaCustomer = hargaCustomerMap,
            pendingSaveListMultiPrice = adjustedLists
        )
        return
    }

    addItemToCart()
}
