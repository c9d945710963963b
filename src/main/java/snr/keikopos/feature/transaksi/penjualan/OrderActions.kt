/*
 * Extension functions on PenjualanViewModel that run the Sales Order screen. They put the view
 * into ORDER mode and load, save, cancel and print orders, and they move an open order into the
 * cashier cart for invoicing. Repository work runs in scope coroutines, and results are written
 * back to state inside Dispatchers.Main through the apply* helpers. An order can be edited only
 * while its status is OPEN and its noTrx is null, and loading, saving and cart loading each check
 * that rule again against the stored header. Saving takes a snapshot of the screen, stores the
 * header and numbered details, pushes unsynced rows and then starts a new document number.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.data.AppSettingService
import snr.keikopos.db.dao.KontakPelanggan
import snr.keikopos.db.dao.pelangganDokumen
import snr.keikopos.db.dao.petaBeratSatuan
import snr.keikopos.db.entities.JualOrderDetailEntity
import snr.keikopos.db.entities.JualOrderHeadEntity
import snr.keikopos.feature.laporan.html_builder.buildReportHtml
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.hardware.SuratPesananData
import snr.keikopos.hardware.SuratPesananPrinter
import snr.keikopos.hardware.SuratPesananRow
import snr.keikopos.models.JualDetailModel
import snr.keikopos.shared.repository.AppErrorLog
import snr.keikopos.shared.repository.JualOrderRepository
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

/**
 * Calls repositorySwitcher on every access, so each use gets whichever order repository the
 * switcher returns at that moment.
 */
internal val PenjualanViewModel.orderRepository: JualOrderRepository
    get() = repositorySwitcher.getJualOrderRepository()

/**
 * Takes the first 10 characters of the current date-time string. That value is the default order
 * date and delivery date, and the fallback when soTglKirim is blank.
 */
internal fun todayDateString(): String = DateTimeUtils.getCurrentDateTimeString().take(10)

/** Tipe PPN aktif dari pengaturan; default INCLUDED. */
internal fun tipePpnAktif(): String =
    AppSettingService().getItem("tipe_ppn") ?: "INCLUDED"

/** Konversi JualDetailModel (UI) -> JualOrderDetailEntity (DB). */
private fun JualDetailModel.toOrderEntity(noOrder: String, idx: Int): JualOrderDetailEntity {
    // The detail id joins the order number and the 1-based position, so an order numbered A stores
    // its rows as A-1, A-2 and so on. Saving the same order again produces the same ids for the
    // same positions.
    return JualOrderDetailEntity(
        id = "${noOrder}-$idx",
        noOrder = noOrder,
        idx = idx,
        tanggal = tanggal,
        jenis = jenis,
        kodeBarang = kodeBarang,
        namaBarang = namaBarang,
        varianId = varianId,
        unitId = unitId,
        noBatch = noBatch,
        tglExpired = tglExpired,
        hpp = hpp,
        harga = harga,
        discount = discount,
        qty = qty,
        satuan = satuan,
        satuan2 = satuan2,
        konversi = konversi,
        subHpp = subHpp,
        subTotal = subTotal,
        subDiscount = subDiscount,
        bkp = bkp,
        pointEnabled = pointEnabled,
        lokasi = lokasi
    )
}

/** Konversi JualOrderDetailEntity (DB) -> JualDetailModel (UI/cart). */
internal fun JualOrderDetailEntity.toCartModel(noOrder: String): JualDetailModel {
    // Sets noTrx to the order number passed in and urutan to the stored idx, so cart rows keep the
    // order's numbering.
    return JualDetailModel(
        id = id,
        noTrx = noOrder,
        tanggal = tanggal,
        urutan = idx,
        jenis = jenis,
        kodeBarang = kodeBarang,
        namaBarang = namaBarang,
        hpp = hpp,
        harga = harga,
        discount = discount,
        qty = qty,
        satuan = satuan,
        subHpp = subHpp,
        subTotal = subTotal,
        subDiscount = subDiscount,
        bkp = bkp,
        pointEnabled = pointEnabled,
        satuan2 = satuan2,
        konversi = konversi,
        lokasi = lokasi,
        varianId = varianId,
        noBatch = noBatch,
        tglExpired = tglExpired,
        unitId = unitId
    )
}

// =====================================================================
// Helper state Sales Order
// =====================================================================

internal fun PenjualanViewModel.onSoTglKirimChange(value: String) {
    // Every change replaces state with a copy, so the screen sees a new state object on each edit.
    state = state.copy(soTglKirim = value)
}

internal fun PenjualanViewModel.onSoSalesmanChange(value: String) {
    state = state.copy(soSalesman = value)
}

internal fun PenjualanViewModel.onSoCatatanChange(value: String) {
    state = state.copy(soCatatan = value)
}

internal fun PenjualanViewModel.closeSalesOrderDocument() {
    // A null soPrintHtml means no document is showing. previewSuratPesananHtml and saveSalesOrder
    // with printing set it to a non-null value.
    state = state.copy(soPrintHtml = null)
}

internal fun PenjualanViewModel.requestLeaveSalesOrder() {
    state = state.copy(soShowLeaveConfirm = true)
}

internal fun PenjualanViewModel.dismissLeaveSalesOrder() {
    state = state.copy(soShowLeaveConfirm = false)
}

/** Toggle panel riwayat SO (mengubah showOrderHistory + posisi fokus sesuai arah). */
internal fun PenjualanViewModel.toggleOrderHistory() {
    // The new visibility is the opposite of the current one. Opening clears the focus target, and
    // closing sends focus back to the Kode field.
    val opening = !state.showOrderHistory
    state = state.copy(
        showOrderHistory = opening,
        focusRequesterTarget = if (opening) PenjualanState.FocusTarget.None else PenjualanState.FocusTarget.Kode
    )
}

// =====================================================================
// loadSalesOrderDefaults
// =====================================================================

/** Aktifkan mode Sales Order dengan tanggal default hari ini dan status OPEN,
 *  lalu muat opsi salesman. */
internal fun PenjualanViewModel.loadSalesOrderDefaults() {
    // ORDER mode starts with the order date and delivery date both set to today, with status OPEN
    // and editing allowed. A loaded order can later lock the screen through soReadOnly.
    val today = todayDateString()
    state = state.copy(
        trxMode = PenjualanState.TrxMode.ORDER,
        soTglOrder = today,
        soTglKirim = today,
        soStatus = "OPEN",
        soReadOnly = false
    )
    // Runs after the state copy and launches its own coroutine, so the defaults are visible before
    // the salesman list arrives.
    loadSalesmanOptions()
}

/** Muat daftar salesman dari repository order; bila gagal, dipakai daftar kosong. */
internal fun PenjualanViewModel.loadSalesmanOptions() {
    scope.launch {
        val rows = try {
            // If this call throws, the list becomes empty, so the salesman options are replaced
            // with nothing rather than left stale.
            orderRepository.getSalesmanList()
        } catch (error: Exception) {
            println("[SalesOrder] Gagal memuat daftar salesman: ${error.message}")
            emptyList()
        }
        // State is only changed on the Main dispatcher, after the repository call has finished in
        // the scope coroutine.
        withContext(Dispatchers.Main) { applySalesmanOptions(rows) }
    }
}

/** Mulai dokumen Sales Order baru: generate nomor baru lalu terapkan ke layar. */
internal fun PenjualanViewModel.newSalesOrderDocument() {
    scope.launch {
        val newNo = try {
            // If number generation throws, the empty string is still applied. persistSalesOrder
            // then refuses to save because the number is blank.
            IdGenerator.generateTrxNo(TransactionType.JUAL_ORDER)
        } catch (error: Exception) {
            println("[SalesOrder] Gagal generate nomor SO: ${error.message}")
            ""
        }
        val today = todayDateString()
        withContext(Dispatchers.Main) { applyNewSalesOrderDocument(newNo, today) }
    }
}

/** Muat Sales Order yang sudah tersimpan ke layar Sales Order. Dokumen dikunci (read-only)
 *  bila status SO bukan OPEN atau sudah punya nomor faktur. */
internal fun PenjualanViewModel.loadSalesOrder(noOrder: String) {
    scope.launch {
        try {
            // Waits for any initial load job that is still running before reading the order, so
            // this order's data is applied after that job has finished.
            initialLoadJob?.join()

            val head = orderRepository.getByNoOrder(noOrder)
            if (head == null) {
                notify("Sales Order $noOrder tidak ditemukan", ToastLevel.Danger)
                return@launch
            }
            val details = orderRepository.getDetails(noOrder)
            // This is the same editability rule that persistSalesOrder and loadOrderIntoCart use.
            // For example, an OPEN order that already has an invoice number still loads read-only.
            val locked = head.status != "OPEN" || head.noTrx != null

            withContext(Dispatchers.Main) {
                applyLoadedSalesOrder(head, locked, details, noOrder)
            }

            // Pasang pelanggan SO, kecuali kosong atau pelanggan umum "000".
            val custRef = head.customer
            if (!custRef.isNullOrBlank() && custRef != "000") {
                // The customer code is applied on Main first, and then addCustomerFromKodeInput
                // resolves it the same way a typed code would be resolved.
                withContext(Dispatchers.Main) { applyCustomerToSalesOrder(custRef) }
                addCustomerFromKodeInput()
            }
        } catch (error: Exception) {
            // Any failure in the lookup, the detail read or the customer step ends up here as a
            // single Danger toast.
            notify("Gagal memuat Sales Order: ${error.message}", ToastLevel.Danger)
        }
    }
}

// =====================================================================
// loadOrderIntoCart — Muat SO ke Cart untuk Di-Invoice
// =====================================================================

/** Muat item Sales Order [noOrder] ke cart kasir agar bisa difaktur. SO yang sudah
 *  terkirim/difakturkan atau tanpa item ditolak. */
internal fun PenjualanViewModel.loadOrderIntoCart(noOrder: String) {
    scope.launch {
        try {
            // Waits for the initial load for the same reason as loadSalesOrder, before any order
            // lookup.
            initialLoadJob?.join()

            val head = orderRepository.getByNoOrder(noOrder)
            if (head == null) {
                notify("Sales Order $noOrder tidak ditemukan", ToastLevel.Danger)
                return@launch
            }
            // An order that is not OPEN, or that is already linked to an invoice, is never loaded
            // again. This stops the same order from being invoiced twice.
            if (head.status != "OPEN" || head.noTrx != null) {
                notify(
                    "Order $noOrder sudah terkirim (No. faktur ${head.noTrx ?: "-"}) — faktur ulang tidak diizinkan",
                    ToastLevel.Warning
                )
                return@launch
            }
            val details = orderRepository.getDetails(noOrder)
            // An order with no items is rejected before the cart is touched.
            if (details.isEmpty()) {
                notify("Sales Order $noOrder tidak punya item", ToastLevel.Warning)
                return@launch
            }

            // Muat pelanggan SO berdasarkan kode; kegagalan hanya di-log.
            val soCustomer = try {
                // A blank customer code, or code "000", skips the lookup and gives null. A lookup
                // that throws also gives null, so the cart still loads without customer data.
                head.customer
                    ?.takeIf { it.isNotBlank() && it != "000" }
                    ?.let { customerRepository.getCustomerByKode(it) }
            } catch (error: Exception) {
                println("Gagal memuat pelanggan SO $noOrder: ${error.message}")
                null
            }

            withContext(Dispatchers.Main) {
                // applyOrderToCart receives the customer found above, which may be null, along
                // with the header and details.
                applyOrderToCart(details, head, soCustomer, noOrder)
            }

            val custRef = head.customer
            if (!custRef.isNullOrBlank() && custRef != "000") {
                // Runs only for a real customer code, which is the same filter used for the
                // soCustomer lookup.
                addCustomerFromKodeInput()
            }
        } catch (error: Exception) {
            notify("Gagal memuat Sales Order: ${error.message}", ToastLevel.Danger)
        }
    }
}

// =====================================================================
// Harga & Cek Stok
// =====================================================================

/** Muat ulang harga item cart dari harga master sesuai tipe harga pelanggan saat ini
 *  (default STANDARD). */
internal fun PenjualanViewModel.refreshOrderPricing() {
    scope.launch {
        // Falls back to STANDARD when the customer has no price type. The Info toast appears only
        // after reloadCartPricing returns without throwing.
        reloadCartPricing(state.customerTipeHarga ?: "STANDARD")
        notify(
            "Harga item diperbarui dari harga master",
            ToastLevel.Info
        )
    }
}

/** Baca-saja: bandingkan qty tiap item cart terhadap stok di lokasi terpilih.
 *  Mengembalikan daftar peringatan (kosong bila aman). Tidak mengubah qty/state. */
internal suspend fun PenjualanViewModel.checkOrderStock(): List<String> {
    // Each warning reads "name: pesan qty / stok stock". For example, 5 ordered against 3 in stock
    // gives "Item: pesan 5 / stok 3".
    val warnings = mutableListOf<String>()
    for (item in state.cartItems) {
        // Rows without an item code are skipped.
        val kode = item.kodeBarang ?: continue
        if (item.unitId != null) continue // item dengan unitId tidak dicek
        try {
            // A missing stock row counts as stock 0.0, so any positive qty on that row produces a
            // warning.
            val row = barangRepository.getVBarangByKodePreferLokasi(kode, state.selectedLokasi)
            val stok = row?.stok ?: 0.0
            val qty = item.qty ?: 0.0
            if (qty > stok) {
                warnings += "${item.namaBarang ?: kode}: pesan ${formatQty(qty)} / stok ${formatQty(stok)}"
            }
        } catch (error: Exception) {
            // A failed check for one item is logged and reported, and then the loop continues with
            // the remaining items. One error therefore never drops the whole result.
            println("[SalesOrder] Gagal cek stok $kode: ${error.message}")
            AppErrorLog.lapor(
                "UI",
                "checkOrderStock",
                "[SalesOrder] Gagal cek stok $kode: ${error.message}",
                error::class.simpleName
            )
        }
    }
    return warnings
}

/**
 * Whole numbers print without a decimal part and other values print as given. For example, 3.0
 * prints as "3" and 2.5 prints as "2.5".
 */
private fun formatQty(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()

/**
 * Same formatting as formatQty. It is used by the HTML builder for quantities and the PPN rate.
 */
private fun fmtQty(value: Double): String =
    if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()

// =====================================================================
// Tombol Aksi
// =====================================================================

/** Simpan dokumen Sales Order saat ini (header + item detail). SO yang sudah difakturkan
 *  ditolak. Mengembalikan apakah penyimpanan berhasil. */
internal suspend fun PenjualanViewModel.persistSalesOrder(): Boolean {
    return try {
        val noOrder = state.noTrx
        // A blank number, such as one left when number generation failed, stops the save before
        // any repository call.
        if (noOrder.isBlank()) {
            notify("Nomor Sales Order tidak valid", ToastLevel.Danger)
            return false
        }

        val existing = orderRepository.getByNoOrder(noOrder)
        // A missing header means this is a new order. An existing header may be overwritten only
        // while it is still editable.
        if (existing != null && (existing.status != "OPEN" || existing.noTrx != null)) {
            notify("Sales Order $noOrder sudah difakturkan dan tidak bisa diubah", ToastLevel.Danger)
            return false
        }

        val now = DateTimeUtils.getCurrentDateTimeString()
        // An existing order keeps its id, its creation date, its rowVersion and its serverId. A
        // new order uses the number as its id, the current time as its date, and the current epoch
        // milliseconds as its rowVersion. A blank customer is stored as "000"/"UMUM". The save
        // always writes status OPEN, noTrx null and syncStatus 0.
        val head = JualOrderHeadEntity(
            id = existing?.id ?: noOrder,
            noOrder = noOrder,
            tanggal = existing?.tanggal ?: now,
            tglKirim = state.soTglKirim.ifBlank { todayDateString() },
            customer = state.customerKode.ifBlank { "000" },
            namaCustomer = state.customerNama.ifBlank { "UMUM" },
            salesman = state.soSalesman.trim().ifBlank { null },
            lokasi = state.selectedLokasi.ifBlank { null },
            catatan = state.soCatatan.trim().ifBlank { null },
            grandTotal = state.grandTotal,
            discountTotal = state.discountTotal,
            extraDiscount = 0.0,
            dpp = state.dpp,
            ppnRate = state.ppnRate,
            ppnAmount = state.ppnAmount,
            status = "OPEN",
            noTrx = null,
            createdBy = sessionManager.userId ?: "admin",
            rowVersion = existing?.rowVersion ?: Clock.System.now().toEpochMilliseconds(),
            syncStatus = 0,
            isDeleted = 0,
            serverId = existing?.serverId,
            null
        )
        // Items are numbered from 1 in cart order. A missing row date falls back to the current
        // time, and a missing location falls back to the selected location.
        val items = state.cartItems.mapIndexed { index, item ->
            item.toOrderEntity(noOrder, index + 1).copy(
                tanggal = item.tanggal ?: now,
                lokasi = item.lokasi ?: state.selectedLokasi
            )
        }
        orderRepository.save(head, items)
        // Launched without waiting, so a failed upload is only logged and does not change the true
        // result.
        pushOrderQuickly()
        true
    } catch (error: Exception) {
        println("[SalesOrder] Simpan gagal: ${error.message}")
        notify("Gagal menyimpan Sales Order: ${error.message}", ToastLevel.Danger)
        false
    }
}

/** Simpan Sales Order setelah cek stok (peringatan tidak memblokir penyimpanan).
 *  Bila [shouldPrint], dokumen yang tersimpan disiapkan untuk dicetak. */
internal fun PenjualanViewModel.saveSalesOrder(shouldPrint: Boolean = false) {
    // isSaving is set before the coroutine starts, so a second press during a save is turned away
    // here.
    if (state.isSaving) {
        notify("Sedang menyimpan, tunggu sebentar...", ToastLevel.Warning)
        return
    }
    // The read-only flag set when an order was loaded blocks any save. persistSalesOrder still
    // checks the stored status as well.
    if (state.soReadOnly) {
        notify("Sales Order ini sudah difakturkan — perubahan tidak diizinkan", ToastLevel.Warning)
        return
    }
    if (state.cartItems.isEmpty()) {
        notify("Belum ada item untuk dipesan", ToastLevel.Warning)
        return
    }
    if (state.soTglKirim.isBlank()) {
        notify("Tanggal kirim belum diisi", ToastLevel.Warning)
        return
    }

    state = state.copy(isSaving = true)
    scope.launch {
        // Stock warnings are collected first, but they never stop the save. They only change the
        // final toast.
        val warnings = checkOrderStock()
        // Snapshot diambil sebelum persist, karena layar input di-reset sesudahnya.
        val printedNoOrder = state.noTrx
        // The print header is built from the screen as it is now, because the reset after saving
        // clears it.
        val printedHead = JualOrderHeadEntity(
            id = printedNoOrder, noOrder = printedNoOrder, tanggal = DateTimeUtils.getCurrentDateTimeString(),
            tglKirim = state.soTglKirim, customer = state.customerKode,
            namaCustomer = state.customerNama,
            salesman = state.soSalesman.trim().ifBlank { null },
            lokasi = state.selectedLokasi,
            catatan = state.soCatatan.trim().ifBlank { null },
            grandTotal = state.grandTotal, discountTotal = state.discountTotal,
            dpp = state.dpp,
            ppnRate = state.ppnRate,
            ppnAmount = state.ppnAmount,
            status = "OPEN",
            createdBy = sessionManager.userId ?: "admin"
        )
        val printedItems = state.cartItems

        // isSaving is cleared on Main whatever the result. On failure nothing else happens,
        // because persistSalesOrder has already shown its own error.
        val saved = persistSalesOrder()

        withContext(Dispatchers.Main) {
            state = state.copy(isSaving = false)
            if (!saved) return@withContext

            if (shouldPrint) {
                // The HTML comes from the snapshot taken before saving, not from the new document
                // that is about to start.
                state = state.copy(
                    soPrintHtml = soDocumentHtml(printedHead, printedItems, "SURAT PESANAN")
                )
            }

            // Mulai dokumen SO berikutnya (nomor baru + reset layar).
            newSalesOrderDocument()

            if (warnings.isNotEmpty()) {
                val message = buildString {
                    append(
                        if (shouldPrint) "Surat Pesanan siap dicetak. "
                        else "Sales Order tersimpan. "
                    )
                    append("Peringatan — barang kurang stok: ")
                    // At most three warnings are listed. For example, five warnings show the first
                    // three followed by "(+2 lainnya)".
                    append(warnings.take(3).joinToString("; "))
                    if (warnings.size > 3) append(" (+${warnings.size - 3} lainnya)")
                }
                notify(message, ToastLevel.Warning)
            } else {
                notify(
                    if (shouldPrint) "Sales Order dicetak" else "Sales Order tersimpan",
                    ToastLevel.Success
                )
            }
        }
    }
}

/** Batalkan Sales Order yang masih OPEN: SO tersimpan dihapus, lalu dokumen baru dimulai.
 *  SO yang sudah difakturkan tidak bisa dibatalkan. */
internal fun PenjualanViewModel.cancelSalesOrder() {
    val noOrder = state.noTrx
    // Only an editable OPEN order can be cancelled. The check uses screen state, not the database.
    val bisaDibatalkan = !state.soReadOnly && state.soStatus == "OPEN"

    if (!bisaDibatalkan) {
        notify("Sales Order yang sudah difakturkan tidak bisa dibatalkan", ToastLevel.Warning)
        return
    }

    scope.launch {
        try {
            val existing = orderRepository.getByNoOrder(noOrder)
            // An order that was never saved has no header, so only the draft is discarded and
            // nothing is deleted.
            if (existing == null) {
                notify("Draft Sales Order dibatalkan", ToastLevel.Info)
            } else {
                orderRepository.delete(existing)
                notify("Sales Order $noOrder dibatalkan", ToastLevel.Success)
            }
        } catch (error: Exception) {
            // On failure the error toast is shown and the code still falls through to start a new
            // document.
            notify("Gagal membatalkan Sales Order: ${error.message}", ToastLevel.Danger)
        }
        // Selalu mulai dokumen baru setelah cancel, dengan nomor baru.
        newSalesOrderDocument()
    }
}

/**
 * Tandai Sales Order [noOrder] sebagai terkirim dengan tautan faktur [noTrx].
 * Kegagalan hanya di-log.
 *
 * @return `true` bila SO berhasil ditandai terkirim; `false` bila tidak berubah atau gagal.
 */
internal suspend fun PenjualanViewModel.markOrderDelivered(noOrder: String, noTrx: String, tglKirim: String?): Boolean =
    try {
        // The repository decides whether the row changed. A false result, for example for an order
        // that was already delivered, is only logged.
        val updated = orderRepository.markDelivered(noOrder, noTrx, tglKirim)
        if (!updated) println("[SalesOrder] SO $noOrder sudah terkirim — tautan faktur $noTrx diabaikan")
        updated
    } catch (error: Exception) {
        println("[SalesOrder] Gagal menandai SO terkirim: ${error.message}")
        false
    }

/**
 * Tandai ulang SO [noOrder] sebagai terkirim dengan faktur [noTrx], memakai tanggal kirim SO.
 * SO yang sudah TERKIRIM dengan nomor faktur dibiarkan. Kegagalan hanya di-log.
 *
 * @return `true` bila SO terkirim/berhasil ditandai; `false` bila SO tidak ada atau gagal.
 */
internal suspend fun PenjualanViewModel.restoreOrderDelivered(noOrder: String, noTrx: String): Boolean {
    return try {
        val head = orderRepository.getByNoOrder(noOrder)
        if (head == null) {
            println("[SalesOrder] SO $noOrder tidak ditemukan — tidak bisa ditandai TERKIRIM lagi")
            return false
        }
        // If the order is already TERKIRIM with an invoice, it is left alone and the call reports
        // success without writing or pushing.
        if (head.status == "TERKIRIM" && head.noTrx != null) {
            return true
        }
        // Reuses the order's own delivery date. The push below runs whether or not markDelivered
        // changed anything.
        val updated = orderRepository.markDelivered(noOrder, noTrx, head.tglKirim)
        pushOrderQuickly()
        updated
    } catch (error: Exception) {
        println("[SalesOrder] Gagal menandai ulang SO terkirim: ${error.message}")
        false
    }
}

/** Kirim segera perubahan SO yang belum tersinkron; kegagalan hanya di-log. */
internal fun PenjualanViewModel.pushOrderQuickly() {
    scope.launch {
        try {
            // Runs in a separate coroutine. Callers return before the upload finishes, and an
            // error only reaches the log and AppErrorLog.
            orderRepository.uploadUnsynced()
        } catch (error: Exception) {
            println("[SalesOrder] Immediate sync status SO gagal: ${error.message}")
            AppErrorLog.lapor(
                "UI",
                "pushOrderQuickly",
                "[SalesOrder] Immediate sync status SO gagal: ${error.message}",
                error::class.simpleName
            )
        }
    }
}

/**
 * Kembalikan SO [noOrder] ke status OPEN. Bila berubah, perubahan langsung dikirim.
 * Kegagalan hanya di-log.
 *
 * @return `true` bila SO berhasil dikembalikan ke OPEN; `false` bila tak berubah atau gagal.
 */
internal suspend fun PenjualanViewModel.revertOrderToOpen(noOrder: String): Boolean =
    try {
        // Changes are pushed only when a row actually moved back to OPEN.
        val updated = orderRepository.markOpen(noOrder)
        if (updated) {
            println("[SalesOrder] SO $noOrder dikembalikan ke OPEN")
            pushOrderQuickly()
        }
        updated
    } catch (error: Exception) {
        println("[SalesOrder] Gagal mengembalikan SO ke OPEN: ${error.message}")
        false
    }

/** Buat HTML pratinjau Surat Pesanan dari cart (tanpa simpan). */
internal fun PenjualanViewModel.previewSuratPesananHtml() {
    // Builds a preview from screen state only. Nothing is saved, and isSaving is neither checked
    // nor set.
    if (state.cartItems.isEmpty()) {
        notify("Belum ada item untuk dicetak", ToastLevel.Warning)
        return
    }
    val nowStr = DateTimeUtils.getCurrentDateTimeString()
    val docPreview = JualOrderHeadEntity(
        id = state.noTrx, noOrder = state.noTrx,
        tanggal = nowStr, tglKirim = state.soTglKirim, customer = state.customerKode,
        namaCustomer = state.customerNama,
        salesman = state.soSalesman.trim().ifBlank { null },
        lokasi = state.selectedLokasi,
        catatan = state.soCatatan.trim().ifBlank { null },
        grandTotal = state.grandTotal, discountTotal = state.discountTotal,
        dpp = state.dpp,
        ppnRate = state.ppnRate,
        ppnAmount = state.ppnAmount
    )
    // The document shows until closeSalesOrderDocument sets soPrintHtml back to null.
    state = state.copy(soPrintHtml = soDocumentHtml(docPreview, state.cartItems, "SURAT PESANAN"))
}

/** Cetak Surat Pesanan ke printer dokumen dari cart aktif di layar Sales Order
 *  (belum tentu tersimpan). */
internal fun PenjualanViewModel.cetakSuratPesananDariLayar(judul: String = "SURAT PESANAN") {
    // The same empty-cart check as the preview. An empty order is never sent to the printer.
    if (state.cartItems.isEmpty()) {
        notify("Belum ada item untuk dicetak", ToastLevel.Warning)
        return
    }
    // Header disusun dari state layar, bukan dari SO tersimpan.
    val nowStr = DateTimeUtils.getCurrentDateTimeString()
    val docHead = JualOrderHeadEntity(
        id = state.noTrx,
        noOrder = state.noTrx,
        tanggal = nowStr,
        tglKirim = state.soTglKirim,
        customer = state.customerKode,
        namaCustomer = state.customerNama,
        salesman = state.soSalesman.trim().ifBlank { null },
        lokasi = state.selectedLokasi,
        catatan = state.soCatatan.trim().ifBlank { null },
        grandTotal = state.grandTotal,
        discountTotal = state.discountTotal,
        dpp = state.dpp,
        ppnRate = state.ppnRate,
        ppnAmount = state.ppnAmount
    )
    // The outcome of cetakSuratPesanan becomes a toast. The failure message, such as the
    // missing-printer notice, is shown as a Warning.
    scope.launch {
        cetakSuratPesanan(
            toSuratPesananData(
                docHead,
                state.cartItems,
                judul,
                petaBeratSatuan(),
                pelangganDokumen(state.customerKode),
                sessionManager.userName,
                state.tipePpn
            )
        )
            .onSuccess { notify("Surat Pesanan dikirim ke printer", ToastLevel.Success) }
            .onFailure { error ->
                notify(error.message ?: "Gagal mencetak Surat Pesanan", ToastLevel.Warning)
            }
    }
}

/** Cetak Surat Pesanan [head]/[items] ke printer dokumen. */
internal fun PenjualanViewModel.printSuratPesananKePrinter(head: JualOrderHeadEntity, items: List<JualDetailModel>, judul: String = "SURAT PESANAN") {
    // Unlike the screen version, the contact lookup uses the given head's customer code. The PPN
    // type still comes from the current state.
    scope.launch {
        cetakSuratPesanan(
            toSuratPesananData(
                head,
                items,
                judul,
                petaBeratSatuan(),
                pelangganDokumen(head.customer),
                sessionManager.userName,
                state.tipePpn
            )
        )
            .onSuccess { notify("Surat Pesanan dikirim ke printer", ToastLevel.Success) }
            .onFailure { error ->
                notify(error.message ?: "Gagal mencetak Surat Pesanan", ToastLevel.Warning)
            }
    }
}

/** Susun data terstruktur Surat Pesanan untuk dicetak oleh printer. Berat per baris
 *  dihitung dari [beratPerKode]; baris tanpa berat bernilai 0. */
internal fun toSuratPesananData(
    head: JualOrderHeadEntity,
    items: List<JualDetailModel>,
    judul: String = "SURAT PESANAN",
    beratPerKode: Map<String, Double> = emptyMap(),
    kontakPelanggan: KontakPelanggan = KontakPelanggan(null, null),
    dicetakOleh: String? = null,
    tipePpn: String = "EXCLUDED"
): SuratPesananData {
    // The weights are read by row index, and any row past the end of that list gets 0.0.
    val beratPerBaris = hitungBeratPerBaris(items, beratPerKode)
    // A blank order number falls back to the header id. The date is cut to its first 16
    // characters, and a missing date gives an empty string.
    return SuratPesananData(
        noOrder = head.noOrder.ifBlank { head.id },
        tanggal = head.tanggal?.take(16) ?: "",
        tglKirim = head.tglKirim,
        customerKode = head.customer,
        customerNama = head.namaCustomer,
        salesman = head.salesman,
        lokasi = head.lokasi,
        catatan = head.catatan,
        ppnRate = head.ppnRate,
        ppnAmount = head.ppnAmount,
        tipePpn = tipePpn,
        items = items.mapIndexed { idx, item ->
            SuratPesananRow(
                kodeBarang = item.kodeBarang ?: "",
                namaBarang = item.namaBarang ?: "",
                qty = item.qty ?: 0.0,
                satuan = item.satuan ?: "",
                harga = item.harga ?: 0.0,
                diskon = item.subDiscount ?: 0.0,
                total = item.subTotal ?: 0.0,
                berat = beratPerBaris.getOrElse(idx) { 0.0 },
                lokasi = item.lokasi,
                bkp = (item.bkp ?: 1) != 0
            )
        },
        totalBerat = beratPerBaris.sum(),
        judul = judul,
        customerAlamat = kontakPelanggan.alamat,
        customerTelepon = kontakPelanggan.telepon,
        dicetakOleh = dicetakOleh
    )
}

/** Cetak [data] ke printer dokumen. [Result] failure bila printer belum dipilih atau
 *  pencetakan gagal. */
internal fun cetakSuratPesanan(data: SuratPesananData): Result<Unit> =
    try {
        // A printer that is not active gives a failure without printing. Anything thrown while
        // building or printing is logged and also returned as a failure, so callers never see an
        // exception.
        val printer = SuratPesananPrinter()
        if (!printer.isTargetPrinterAktif()) {
            Result.failure(
                IllegalStateException("Printer dokumen belum dipilih — atur di Pengaturan > Alat Kasir (Printer Faktur).")
            )
        } else {
            printer.print(data)
            Result.success(Unit)
        }
    } catch (error: Exception) {
        println("[SalesOrder] Gagal mencetak Surat Pesanan: ${error.message}")
        Result.failure(error)
    }

/** Bangun HTML dokumen (Surat Pesanan) untuk [head]/[items] memakai pajak dari state dan
 *  data perusahaan dari sesi aktif. */
internal fun PenjualanViewModel.soDocumentHtml(
    head: JualOrderHeadEntity,
    items: List<JualDetailModel>,
    title: String
): String = buildSalesOrderHtml(
    head,
    items,
    title,
    state.ppnRate,
    state.ppnAmount,
    state.tipePpn,
    companyName = sessionManager.currentPerusahaan?.naPer.orEmpty(),
    companyAddress = sessionManager.currentPerusahaan?.alamat.orEmpty(),
    companyPhone = sessionManager.currentPerusahaan?.tlp.orEmpty()
)

/** Susun HTML dokumen Surat Pesanan (tanpa state viewmodel). Kolom: No, Kode, Nama Barang,
 *  Qty, Satuan, Harga, Disc, Subtotal. Catatan kaki menampilkan Subtotal, PPN (hanya bila
 *  EXCLUDED) dan TOTAL PESANAN. */
internal fun buildSalesOrderHtml(
    head: JualOrderHeadEntity,
    items: List<JualDetailModel>,
    title: String,
    ppnRate: Double,
    ppnAmount: Double,
    tipePpn: String = "EXCLUDED",
    companyName: String,
    companyAddress: String,
    companyPhone: String
): String {
    // These are sums over the given items, not the stored grandTotal, and missing values count as
    // 0.
    val subtotal = items.sumOf { it.subTotal ?: 0.0 }
    val totalDiskon = items.sumOf { it.subDiscount ?: 0.0 }
    // The comparison ignores case. With INCLUDED, or any value other than EXCLUDED, the PPN is 0,
    // the PPN row is left out and the total equals the subtotal.
    val ppn = if (tipePpn.equals("EXCLUDED", ignoreCase = true)) {
        ppnAmount
    } else 0.0
    // subTotal is already net of the row discount, so the total adds only PPN. With subTotal 90
    // (after subDiscount 10) and PPN 11, the total is 101.
    val totalAkhir = subtotal + ppn

    // Tabel item disusun sebagai string jadi; teks transaksi di-escape HTML (esc).
    val tabelItem = buildString {
        // These eight headers set the column count, and each footer row spans it exactly. The
        // Subtotal row uses 6 plus discount plus subtotal, and the other rows use 7 plus amount.
        append("<table><thead><tr>")
        listOf(
            "No" to "4%", "Kode" to "12%", "Nama Barang" to "34%", "Qty" to "8%",
            "Satuan" to "8%", "Harga" to "12%", "Disc" to "10%", "Subtotal" to "12%"
        ).forEach { (th, lebar) ->
            append("<th style=\"width:$lebar;max-width:$lebar;\">$th</th>")
        }
        append("</tr></thead><tbody>")
        // Row numbers start at 1. Item texts pass through esc and amounts go through
        // formatCurrency.
        items.forEachIndexed { i, item ->
            append("<tr>")
            append("<td>${i + 1}</td>")
            append("<td>${item.kodeBarang.orEmpty().esc()}</td>")
            append("<td>${item.namaBarang.orEmpty().esc()}</td>")
            append("<td class=\"right\">${fmtQty(item.qty ?: 0.0)}</td>")
            append("<td>${item.satuan.orEmpty().esc()}</td>")
            append("<td class=\"right\">${formatCurrency(item.harga ?: 0.0)}</td>")
            append("<td class=\"right\">${formatCurrency(item.subDiscount ?: 0.0)}</td>")
            append("<td class=\"right\">${formatCurrency(item.subTotal ?: 0.0)}</td>")
            append("</tr>")
        }
        append("</tbody><tfoot>")
        append("<tr class=\"total-row\"><td colspan=\"6\">Subtotal</td>")
            .append("<td class=\"right\">${formatCurrency(totalDiskon)}</td>")
            .append("<td class=\"right\">${formatCurrency(subtotal)}</td></tr>")
        if (ppn > 0) {
            // The rate prints with fmtQty, so 11.0 appears as "PPN 11%".
            append("<tr class=\"total-row\"><td colspan=\"7\">PPN ${fmtQty(ppnRate)}%</td>")
                .append("<td class=\"right\">${formatCurrency(ppn)}</td></tr>")
        }
        append("<tr class=\"total-row\"><td colspan=\"7\">TOTAL PESANAN</td>")
            .append("<td class=\"right\">${formatCurrency(totalAkhir)}</td></tr>")
        append("</tfoot></table>")
    }

    // A missing customer code shows as "000" and a missing name as "UMUM", matching the defaults
    // used when saving.
    val pelanggan = "${head.customer ?: "000"} — ${head.namaCustomer ?: "UMUM"}"
    val blokInfo = buildList {
        add("No. SO: ${head.noOrder}")
        add("Tanggal: ${head.tanggal?.take(16) ?: "-"}")
        add("Tgl Kirim: ${head.tglKirim ?: "-"}")
        add("Pelanggan: $pelanggan")
        // Salesman, location and note lines are added only when they have text, so blank fields do
        // not leave empty lines.
        if (!head.salesman.isNullOrBlank()) add("Salesman: ${head.salesman}")
        if (!head.lokasi.isNullOrBlank()) add("Gudang: ${head.lokasi}")
        if (!head.catatan.isNullOrBlank()) add("Catatan: ${head.catatan}")
    }
    return buildReportHtml(
        title = title,
        docLabel = "",
        tableHtml = tabelItem,
        companyName = companyName,
        companyAddress = companyAddress,
        companyPhone = companyPhone,
        replaceRawUrlWithQr = true,
        blocks = blokInfo
    )
}

/** Escape karakter HTML (& < >) untuk teks yang dimasukkan ke sel tabel. */
private fun String.esc(): String = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
