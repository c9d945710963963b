/*
 * Builds the automatic daily sales and purchase journals, and provides the screen that starts
 * them. prosesJurnal reads sales and purchase heads for the range and groups them by day. For each
 * day it derives a balanced list of BarisJurnal and hands it to JurnalRepository.posting. A
 * failing day is recorded and the run continues. ProsesJurnalScreen collects the range, runs
 * prosesJurnal on the IO dispatcher and shows how many journals were posted and which days were
 * skipped.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.akuntansi.LayarAkuntansi
import snr.keikopos.feature.akuntansi.hariIni
import snr.keikopos.feature.akuntansi.rememberPesanLayar
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDateInput
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.laporan.SumberDataLaporan
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.BarisJurnal
import snr.keikopos.shared.repository.CoARepository
import snr.keikopos.shared.repository.JualRepository
import snr.keikopos.shared.repository.JurnalRepository

/** Nomor jurnal harian [suffix] untuk hari [hariKe] ("yyyy-MM-dd..."): `JH-yyyyMMdd-SUFFIX[-seq]`. */
fun idHarianJurnal(hariKe: String, suffix: String, seq: Int = 0): String =
    "JH-${hariKe.take(10).replace("-", "")}-$suffix" + if (seq > 0) "-$seq" else ""

/** Hasil proses jurnal: jumlah jurnal harian yang diposting dan hari yang dilewati beserta alasannya. */
data class HasilProsesJurnal(val jurnal: Int, val dilewati: List<String>)

/**
 * Proses jurnal otomatis [dari]..[sampai] ("yyyy-MM-dd"): satu jurnal penjualan dan satu jurnal
 * pembelian per hari, akun lewat Connected Account. Penjualan: Kas (D) bagian tunai, Piutang (D)
 * bagian kredit / Penjualan (K), PPN Keluaran (K) bila PKP; HPP (D) / Persediaan per tipe produk
 * (K). Pembelian: Persediaan (D), PPN Masukan (D) / Hutang (K) bagian kredit, Kas (K) sisanya.
 * Bagian kredit = sisa nota/faktur ditambah pembayaran piutang/hutangnya. Nota yang sudah punya
 * jurnal sendiri dilewati. Jurnal harian yang sama diganti bila diproses ulang.
 */
suspend fun prosesJurnal(dari: String, sampai: String, userId: String, pkpAktif: Boolean): HasilProsesJurnal {
    val db = DatabaseHelper.database
    val repo = JurnalRepository()
    val sumber = SumberDataLaporan()
    /**
     * Collects the numbers of sales that already have their own active journal with sourceType
     * "JualHead". The set is handed to the context, so those notes are left out of the daily sales
     * journal.
     */
    val sudahBerjurnal = db.jurnalHeadDao().selectAktif().filter { it.sourceType == "JualHead" }.mapNotNull { it.sourceId }.toSet()
    val ctx = BatchContext(db.connectedAccountDao().selectAll(), repo, CoARepository(), BarangRepository(), JualRepository(),
        hariIni(), sudahBerjurnal, pkpAktif)
    /**
     * A blank mapped account becomes null rather than an empty code.
     */
    fun akun(fungsi: String) = ctx.findKode(fungsi).ifBlank { null }
    /**
     * Totals the payments per note across all payment records, not only those in the range. This
     * amount is added back to sisa to get the credit part of each sale.
     */
    val dibayarPiutang = db.pembayaranPiutangDao().selectAll().groupBy { it.noNota }.mapValues { (_, p) -> p.sumOf { it.bayar } }
    val dibayarHutang = db.pembayaranHutangDao().selectAll().groupBy { it.noFaktur }.mapValues { (_, p) -> p.sumOf { it.bayar } }
    var jumlah = 0
    val dilewati = mutableListOf<String>()
    /**
     * Each day is posted inside runCatching, so one failing day only adds a "day suffix: message"
     * entry to dilewati and the other days still post. The journal is dated 23:59:59 of its day.
     */
    fun posting(hari: String, suffix: String, ref: String, ket: String, baris: List<BarisJurnal>) {
        runCatching { repo.posting(ctx.idHarian(hari, suffix), "$hari 23:59:59", ref, "HARIAN_$suffix", hari, ket, userId, baris) }
            .onSuccess { jumlah++ }.onFailure { dilewati += "$hari $suffix: ${it.message}" }
    }

    /**
     * Details for the whole range are grouped by note once, then looked up per note of each day.
     */
    val detail = sumber.jualDetailsPeriode(dari, sampai).groupBy { it.noTrx }
    /**
     * A day is the first ten characters of the note date, so all notes with a null date fall under
     * an empty day key.
     */
    sumber.jualHeads(dari, sampai).filter { it.noTrx !in ctx.existingSourceIds }.groupBy { it.tanggal.orEmpty().take(10) }.forEach { (hari, nota) ->
        val total = nota.sumOf { it.total }
        // Example: a total of 110 with sisa 40 and 20 already paid gives kredit 60, which leaves a
        // Kas debit of 50.
        val kredit = nota.sumOf { (it.sisa ?: 0.0) + (dibayarPiutang[it.noTrx] ?: 0.0) }
        // With PPN 10 on that total, Penjualan is credited 100 and PPN Keluaran 10, so both sides
        // reach 110 before the HPP pair. Without PKP the PPN row is 0 and Penjualan takes the full
        // total.
        val ppn = if (ctx.pkpAktif) nota.sumOf { it.ppnAmount ?: 0.0 } else 0.0
        // Keyed by inventory account in first-seen order. Each detail's subHpp is added to the
        // account for its product type, and a detail without kodeBarang uses the account chosen
        // for a null type.
        val persediaan = LinkedHashMap<String, Double>()
        nota.flatMap { detail[it.noTrx].orEmpty() }.forEach { d ->
            val kode = ctx.persediaanAkunFor(d.kodeBarang?.let { ctx.getTipeProduk(it) })
            persediaan[kode] = (persediaan[kode] ?: 0.0) + d.subHpp
        }
        // The HPP debit equals the sum of the inventory credits, so that pair balances. Inventory
        // rows carry the account code directly and have no function code.
        posting(hari, "JUAL", "PENJUALAN", "Penjualan $hari (${nota.size} nota)", listOf(
            BarisJurnal("KAS", akun("KAS"), total - kredit, 0.0, "Penjualan tunai"),
            BarisJurnal("PIUTANG", akun("PIUTANG"), kredit, 0.0, "Penjualan kredit"),
            BarisJurnal("PENJUALAN", akun("PENJUALAN"), 0.0, total - ppn, "Penjualan"),
            BarisJurnal("PPN_KELUARAN", akun("PPN_KELUARAN"), 0.0, ppn, "PPN keluaran"),
            BarisJurnal("HPP", akun("HPP"), persediaan.values.sum(), 0.0, "Harga pokok penjualan"),
        ) + persediaan.map { (kode, nilai) -> BarisJurnal(null, kode, 0.0, nilai, "Persediaan keluar") })
    }

    /**
     * Unlike sales notes, purchase invoices are not checked against existing journals.
     */
    sumber.beliHeads(dari, sampai).groupBy { it.tanggal.orEmpty().take(10) }.forEach { (hari, faktur) ->
        val nilai = faktur.sumOf { it.totalNet.takeIf { n -> n > 0 } ?: it.total }
        val kredit = faktur.sumOf { it.sisa + (dibayarHutang[it.noTrx] ?: 0.0) }
        // PPN Masukan is taken from every invoice, whether or not pkpAktif is set.
        val ppn = faktur.sumOf { it.ppn }
        // Example: total 220, ppn 20, sisa 100 and 50 already paid give Persediaan 200, PPN
        // Masukan 20, Hutang 150 and Kas 70, so both sides reach 220.
        posting(hari, "BELI", "PEMBELIAN", "Pembelian $hari (${faktur.size} faktur)", listOf(
            BarisJurnal("PERSEDIAAN", akun("PERSEDIAAN"), nilai - ppn, 0.0, "Persediaan masuk"),
            BarisJurnal("PPN_MASUKAN", akun("PPN_MASUKAN"), ppn, 0.0, "PPN masukan"),
            BarisJurnal("HUTANG", akun("HUTANG"), 0.0, kredit, "Pembelian kredit"),
            BarisJurnal("KAS", akun("KAS"), 0.0, nilai - kredit, "Pembelian tunai"),
        ))
    }
    return HasilProsesJurnal(jumlah, dilewati)
}

/** Proses Jurnal dari menu bertab: kembali menutup tab. */
@Composable
fun ProsesJurnalScreen(onBack: () -> Unit = { DocTabs.closeActive() }) {
    val pesan = rememberPesanLayar()
    val sesi = LocalSessionManager.current
    val scope = rememberCoroutineScope()
    // The default start is the first day of the current month: the first eight characters
    // ("yyyy-MM-") plus "01".
    var dari by remember { mutableStateOf(hariIni().take(8) + "01") }
    var sampai by remember { mutableStateOf(hariIni()) }
    // True while a run is in progress, which drives the button's loading state. It is reset in
    // finally even when the run throws.
    var sibuk by remember { mutableStateOf(false) }
    var hasil by remember { mutableStateOf<HasilProsesJurnal?>(null) }

    LayarAkuntansi("Proses Jurnal", onBack, pesan, actions = ComposableSingletonsProsesJurnalScreenKt.helpAction) {
        CommonSurfaceCard {
            Text("Buat jurnal harian penjualan dan pembelian pada rentang tanggal. Jurnal hari yang sama diganti bila diproses ulang.")
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                CustomDateInput(dari, { dari = it }, "Dari", Modifier.weight(1f))
                CustomDateInput(sampai, { sampai = it }, "Sampai", Modifier.weight(1f))
                CustomButton("PROSES", isLoading = sibuk, onClick = {
                    sibuk = true
                    scope.launch {
                        try {
                            // A missing company, or any pkp value other than 1, counts as not PKP.
                            val pkp = sesi.getCurrentPerusahaan()?.pkp == 1
                            val h = withContext(Dispatchers.IO) { prosesJurnal(dari, sampai, sesi.userId.orEmpty(), pkp) }
                            hasil = h
                            // Shows Warning instead of Success when any day was skipped.
                            pesan.tampil("${h.jurnal} jurnal diposting", if (h.dilewati.isEmpty()) ToastLevel.Success else ToastLevel.Warning)
                        } catch (e: Exception) {
                            // Reached only by errors outside the per-day posting, such as a
                            // failure while reading the source data.
                            pesan.tampil(e.message ?: "Proses gagal", ToastLevel.Danger)
                        } finally {
                            sibuk = false
                        }
                    }
                })
            }
        }
        // The last result stays on screen until the next successful run replaces it.
        hasil?.let { h ->
            Text("Jurnal diposting: ${h.jurnal}")
            h.dilewati.forEach { Text("Dilewati: $it") }
        }
    }
}
