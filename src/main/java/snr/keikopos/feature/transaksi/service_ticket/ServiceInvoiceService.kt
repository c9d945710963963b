/*
 * Turns a finished service ticket into a sales invoice and a matching journal. createInvoice wraps
 * doCreateInvoice, which checks the ticket and its live items and builds a sale head and one
 * detail per item, taking part cost from the stock source. It then writes the sale, the journal
 * built by createJurnal, and the ticket's noTrx link inside one db.transaksi block. createJurnal
 * resolves accounts by function code, falling back to fixed codes, and books cash, receivable,
 * cost, inventory and revenue lines. Any exception thrown along the way comes back as a failed
 * InvoiceResult.
 */
package snr.keikopos.feature.transaksi.service_ticket

import java.util.UUID

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

object ServiceInvoiceService {

    /**
     * noTrx is filled on success and also when the ticket was already invoiced, so a caller can
     * show the existing invoice. total stays 0.0 on every failure.
     */
    data class InvoiceResult(
        val success: Boolean,
        val noTrx: String? = null,
        val total: Double = 0.0,
        val message: String = ""
    )

    /**
     * A null bayar is read as full payment. A null userId becomes "admin" on the sale and an empty
     * string on the journal.
     */
    suspend fun createInvoice(
        noTicket: String,
        bayar: Double? = null,
        userId: String? = null
    ): InvoiceResult {
        return try {
            doCreateInvoice(noTicket, bayar, userId)
        } catch (ex: Exception) {
            // The error is printed to stdout and folded into the message rather than rethrown, so
            // callers must check success.
            println("[ServiceInvoiceService] Gagal buat invoice $noTicket: ${ex.message}")
            InvoiceResult(success = false, message = "Gagal buat invoice: ${ex.message}")
        }
    }

    private suspend fun doCreateInvoice(
        noTicket: String,
        bayar: Double?,
        userId: String?
    ): InvoiceResult {
        val db = DatabaseHelper.getDatabase()
        val sumberStok = RepositoryHelper.getSwitcher().getSumberDataStok()

        // The guards run in order: missing ticket, already invoiced, wrong status, then no live
        // items. Each one returns before anything is written.
        val ticket = db.serviceTicketDao().selectByNoTicket(noTicket)
            ?: return InvoiceResult(success = false, message = "Tiket $noTicket tidak ditemukan")
        // A non-blank noTrx marks the ticket as invoiced, which stops a second invoice for the
        // same ticket.
        if (ticket.noTrx.isNullOrBlank().not()) {
            return InvoiceResult(success = false, noTrx = ticket.noTrx, message = "Tiket sudah dibuatkan invoice (${ticket.noTrx})")
        }
        if (ticket.status != STATUS_SELESAI && ticket.status != STATUS_DIAMBIL) {
            return InvoiceResult(success = false, message = "Status tiket harus SELESAI/DIAMBIL, saat ini ${ticket.status}")
        }

        // Soft-deleted items, those with isDeleted other than 0, are left out of both the totals
        // and the details.
        val items = db.ticketItemDao().selectByTicket(noTicket).filter { it.isDeleted == 0 }
        if (items.isEmpty()) {
            return InvoiceResult(success = false, message = "Tiket tidak memiliki item part/jasa")
        }

        // Device and customer are optional: a null deviceId or an unknown code leaves them null,
        // and the sale then has no customer code.
        val device = ticket.deviceId?.let { db.deviceCustomerDao().selectById(it) }
        val customer = device?.customerKode?.let { db.customerDao().selectByKode(it) }

        val noTrx = IdGenerator.generateTrxNo(TransactionType.PENJUALAN)
        val now = DateTimeUtils.getCurrentDateTimeString()

        // Only KOMPONEN and JASA items count toward the total. An item with any other tipeItem
        // still becomes a detail line, labelled as service, but adds nothing. For example, parts
        // at 100000 plus service at 50000 give a total of 150000.
        val totalPart = items.filter { it.tipeItem == TIPE_PART }.sumOf { it.subTotal }
        val totalJasa = items.filter { it.tipeItem == TIPE_JASA }.sumOf { it.subTotal }
        val total = totalPart + totalJasa
        val bayarFinal = bayar ?: total
        // A null payment means full payment. A negative payment is clamped to zero. For example,
        // with a total of 150000 and a payment of 100000, sisa is 50000 and lunas is false. Any
        // payment above the total is capped at the total for the invoice and the journal; the sale
        // keeps the whole payment with the excess as change.
        val bayarInvoice = minOf(bayarFinal, total).coerceAtLeast(0.0)
        val sisa = (total - bayarInvoice).coerceAtLeast(0.0)
        val lunas = sisa <= 0.0

        // The customer name falls back from the customer record to the device brand and model
        // joined by a space, then to "Pelanggan". totalDp mirrors tunai, and modal and margin are
        // left at 0.0.
        val head = JualHeadModel(
            id = UUID.randomUUID().toString(),
            trxNo = noTrx,
            trxDate = now,
            salesKode = null,
            customerKode = device?.customerKode,
            customerNama = (customer?.nama) ?: (listOfNotNull(device?.merek, device?.model).joinToString(" ").trim().takeIf { it.isNotBlank() }) ?: "Pelanggan",
            subTotalNet = total,
            pajak = 0.0,
            materai = 0.0,
            ongkir = 0.0,
            tunai = bayarInvoice,
            sisaTagihan = sisa,
            piutang = sisa,
            lunas = lunas,
            totalBayar = bayarFinal.coerceAtLeast(0.0),
            kembalian = (bayarFinal - bayarInvoice).coerceAtLeast(0.0),
            pembulatan = 0.0,
            grandTotal = total,
            totalModal = 0.0,
            totalMargin = 0.0,
            totalDp = bayarInvoice,
            userIns = userId ?: "admin",
            userUpd = null,
            updatedAt = System.currentTimeMillis(),
            serverId = null
        )

        val details = mutableListOf<JualDetailModel>()
        // totalHpp sums the cost of parts only and feeds the HPP and inventory journal lines.
        var totalHpp = 0.0
        items.forEachIndexed { idx, item ->
            var hpp = 0.0
            var lokasi: String? = null
            val isPart = item.tipeItem == TIPE_PART
            // Cost is looked up only for parts that have a code. Service items and uncoded parts
            // keep hpp 0 and no location.
            if (isPart && !item.kodeBarang.isNullOrBlank()) {
                val stocks = sumberStok.stockKode(item.kodeBarang!!)
                // Prefer a stock row with a location and stock on hand
                val detail = stocks.firstOrNull { it.lokasi != null && it.stok > 0 } ?: stocks.firstOrNull()
                // An empty stock list gives hpp 0. With hpp 20000 and qty 3, subHpp is 60000.
                hpp = detail?.hpp ?: 0.0
                lokasi = detail?.lokasi
            }
            val subHpp = hpp * item.qty
            totalHpp += subHpp
            // urutan is the zero-based item index. namaItem falls back to the part code, then
            // "Spare Part" for parts or "Jasa Servis" for service.
            details += JualDetailModel(
                id = UUID.randomUUID().toString(),
                trxNo = noTrx,
                trxDate = now,
                urutan = idx,
                tipeItem = if (isPart) "PART" else "JASA",
                kodeBarang = if (isPart) item.kodeBarang else null,
                namaItem = item.namaItem ?: if (isPart) item.kodeBarang ?: "Spare Part" else "Jasa Servis",
                hpp = if (isPart) hpp else 0.0,
                harga = item.harga,
                diskon = 0.0,
                qty = item.qty,
                satuan = if (isPart) "PCS" else "JASA",
                subHpp = subHpp,
                subTotal = item.subTotal,
                subTotalNet = 0.0,
                flagMargin = 0,
                flagHarga = 1,
                convQty = 1.0,
                lokasi = lokasi,
                varianId = item.varianId,
                noBatch = item.noBatch,
                unitId = item.unitId,
                updatedAt = System.currentTimeMillis(),
                isDeleted = 0
            )
        }

        // The sale, the journal and the ticket link are written in one transaction. If a step
        // throws, none of them stays and the ticket keeps a blank noTrx, so a retry starts clean.
        db.transaksi {
            // The ticket is saved last, so its noTrx link exists only after the sale and the
            // journal have both been written.
            RepositoryHelper.getJualRepository().saveTransaction(head, details)
            createJurnal(noTicket, noTrx, head.id, now, bayarInvoice, sisa, totalPart, totalJasa, totalHpp, userId)

            // copy keeps every other ticket field and changes only the link and the timestamp.
            RepositoryHelper.getServiceTicketRepository().save(
                ticket.copy(
                    noTrx = noTrx,
                    updatedAt = System.currentTimeMillis()
                )
            )
        }

        return InvoiceResult(
            success = true,
            noTrx = noTrx,
            total = total,
            message = "Invoice $noTrx berhasil dibuat"
        )
    }

    private fun createJurnal(
        noTicket: String,
        noTrxJual: String,
        sourceId: String,
        tanggal: String,
        tunai: Double,
        sisa: Double,
        totalPart: Double,
        totalJasa: Double,
        totalHpp: Double,
        userId: String?
    ) {
        val db = DatabaseHelper.getDatabase()

        // Account mapped to the function code, or the given default code
        fun akun(functionCode: String, fallback: String): String =
            db.connectedAccountDao().selectByFunctionCode(functionCode)?.kodeAkun ?: fallback

        // Part and service revenue fall back to the general sales account when they have no
        // mapping of their own.
        val penjualanAkun = akun("PENJUALAN", "4411011001")
        val kasAkun = akun("KAS", "1111011001")
        val piutangAkun = akun("PIUTANG", "1111041001")
        val pendapatanPart = akun("PENDAPATAN_PART", penjualanAkun)
        val pendapatanJasa = akun("PENDAPATAN_JASA", penjualanAkun)
        val hppAkun = akun("HPP", "5511011001")
        val persediaanAkun = akun("PERSEDIAAN", "1111031001")

        // The journal number doubles as the head id, and detail ids run jurnalNo-1, jurnalNo-2 and
        // so on.
        val jurnalNo = IdGenerator.generateTrxNo(TransactionType.JURNAL)
        val total = totalPart + totalJasa
        val keterangan = "Invoice Service $noTicket → $noTrxJual"
        val head = JurnalHeadEntity(
            id = jurnalNo,
            jurnalNo = jurnalNo,
            tanggal = tanggal,
            refType = "JUAL-SERVICE",
            total = total,
            keterangan = keterangan,
            sourceType = "JualHead",
            sourceId = sourceId,
            intAct = 0,
            userIns = userId.orEmpty()
        )

        val details = mutableListOf<JurnalDetailEntity>()
        var idx = 0

        // urutan starts at 0 while the id suffix starts at 1. The account name falls back to the
        // account code when no account row is found.
        fun add(kodeAkun: String, debet: Double, kredit: Double, keteranganDetail: String) {
            val namaAkun = db.akunDao().selectByKodeAkun(kodeAkun)?.nama ?: kodeAkun
            details += JurnalDetailEntity(
                id = "$jurnalNo-${idx + 1}",
                jurnalNo = jurnalNo,
                urutan = idx++,
                kodeAkun = kodeAkun,
                namaAkun = namaAkun,
                debet = debet,
                kredit = kredit,
                keterangan = keteranganDetail
            )
        }

        // Debits are tunai + sisa + totalHpp and credits are totalHpp + totalPart + totalJasa.
        // Because tunai + sisa equals the total, the entry balances. For example, a total of
        // 150000, a payment of 100000 and hpp of 60000 give debits of 100000 + 50000 + 60000 and
        // credits of 60000 + 100000 + 50000, both 210000. Lines with a zero amount are skipped.
        if (tunai > 0.0) {
            add(kasAkun, tunai, 0.0, "Tunai")
        }
        if (sisa > 0.0) {
            add(piutangAkun, sisa, 0.0, "Piutang")
        }
        if (totalHpp > 0.0) {
            add(hppAkun, totalHpp, 0.0, "HPP Part")
            add(persediaanAkun, 0.0, totalHpp, "Persediaan")
        }
        if (totalPart > 0.0) {
            add(pendapatanPart, 0.0, totalPart, "Pendapatan Part")
        }
        if (totalJasa > 0.0) {
            add(pendapatanJasa, 0.0, totalJasa, "Pendapatan Jasa")
        }

        RepositoryHelper.getJurnalRepository().saveHeadAndDetails(head, details)
    }

    /**
     * TIPE_PART matches items stored as "KOMPONEN", while the sale details record them as "PART".
     */
    private const val STATUS_SELESAI = "SELESAI"
    private const val STATUS_DIAMBIL = "DIAMBIL"
    private const val TIPE_PART = "KOMPONEN"
    private const val TIPE_JASA = "JASA"
}
