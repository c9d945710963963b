package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.JualOrderHeadEntity
import snr.keikopos.global.CustomInput

/* =========================================================
 * SALES ORDER LIST VIEW
 * ========================================================= */

private fun getOrders(ordersDelegate: MutableState<List<JualOrderHeadEntity>>) = ordersDelegate.value
/**
 * Each accessor reads or writes the delegate it is passed and keeps no state of its own.
 */
private fun setOrders(ordersDelegate: MutableState<List<JualOrderHeadEntity>>, v: List<JualOrderHeadEntity>) { ordersDelegate.value = v }
private fun getIsLoading(isLoadingDelegate: MutableState<Boolean>) = isLoadingDelegate.value
private fun setIsLoading(isLoadingDelegate: MutableState<Boolean>, v: Boolean) { isLoadingDelegate.value = v }

private fun getSearch(searchDelegate: MutableState<String>) = searchDelegate.value
private fun setSearch(searchDelegate: MutableState<String>, v: String) { searchDelegate.value = v }

private fun getStatusFilter(statusFilterDelegate: MutableState<String>) = statusFilterDelegate.value
private fun setStatusFilter(statusFilterDelegate: MutableState<String>, v: String) { statusFilterDelegate.value = v }

private fun getUrut(urutDelegate: MutableState<String>) = urutDelegate.value
private fun setUrut(urutDelegate: MutableState<String>, v: String) { urutDelegate.value = v }
private fun getUrutNaik(urutNaikDelegate: MutableState<Boolean>) = urutNaikDelegate.value
private fun setUrutNaik(urutNaikDelegate: MutableState<Boolean>, v: Boolean) { urutNaikDelegate.value = v }

private fun getFromDate(fromDateDelegate: MutableState<String>) = fromDateDelegate.value
private fun setFromDate(fromDateDelegate: MutableState<String>, v: String) { fromDateDelegate.value = v }
private fun getToDate(toDateDelegate: MutableState<String>) = toDateDelegate.value
private fun setToDate(toDateDelegate: MutableState<String>, v: String) { toDateDelegate.value = v }

private fun getPrintHtml(printHtmlDelegate: MutableState<String?>) = printHtmlDelegate.value
private fun setPrintHtml(printHtmlDelegate: MutableState<String?>, v: String?) { printHtmlDelegate.value = v }
private fun getDeleteTarget(deleteTargetDelegate: MutableState<JualOrderHeadEntity?>) = deleteTargetDelegate.value
private fun setDeleteTarget(deleteTargetDelegate: MutableState<JualOrderHeadEntity?>, v: JualOrderHeadEntity?) { deleteTargetDelegate.value = v }

/**
 * tanggal is a String, so ordering by it is lexical. Dates only sort in calendar order if they are
 * stored with the year first and zero-padded, for example 2024-01-05 before 2024-01-15.
 */
private fun pembandingSoTanggal(it: JualOrderHeadEntity): String = it.tanggal
private fun pembandingSoNamaCustomer(it: JualOrderHeadEntity): String = it.namaCustomer
private fun pembandingSoStatus(it: JualOrderHeadEntity): String = it.status
private fun pembandingSoSalesman(it: JualOrderHeadEntity): String = it.salesman
/**
 * Unlike the other selectors, this one returns Double?. Any sort built on it has to place orders
 * with a null total somewhere, and where they land comes from the sorting call, not from here.
 */
private fun pembandingSoTotal(it: JualOrderHeadEntity): Double? = it.total

@Composable
private fun SearchInput(
    searchDelegate: MutableState<String>,
    m: Modifier
) {
    // Delegating to the passed MutableState means every keystroke writes to state the caller owns.
    // A recomposition of this input does not reset the query, and the list sees each change right
    // away.
    var search by searchDelegate
    CustomInput(
        value = search,
        onValueChange = { search = it },
        placeholder = "Cari No. SO / Pelanggan / Salesman",
        modifier = m,
        leadingIcon = {
            Icon(
                Icons.Default.Search,
                contentDescription = null,
                modifier = Modifier
                    .padding(6.dp)
                    .size(24.dp),
            )
        },
        tooltipText = "Cari Sales Order berdasarkan nomor SO, kode/nama pelanggan, atau salesman"
    )
}

private fun onUrutChange(urutDelegate: MutableState<String>, it: String) { setUrut(urutDelegate, it) }
private fun onUrutNaikChange(urutNaikDelegate: MutableState<Boolean>, it: Boolean) { setUrutNaik(urutNaikDelegate, it) }
private fun onStatusFilterChange(statusFilterDelegate: MutableState<String>, it: String) { setStatusFilter(statusFilterDelegate, it) }

/**
 * This set does the same thing as the one without the suffix. Each set writes to whichever
 * delegate it is given, so handlers that share a delegate also share the sort state.
 */
private fun onUrutChange2(urutDelegate: MutableState<String>, it: String) { setUrut(urutDelegate, it) }
private fun onUrutNaikChange2(urutNaikDelegate: MutableState<Boolean>, it: Boolean) { setUrutNaik(urutNaikDelegate, it) }
private fun onStatusFilterChange2(statusFilterDelegate: MutableState<String>, it: String) { setStatusFilter(statusFilterDelegate, it) }

private fun onUrutChange3(urutDelegate: MutableState<String>, it: String) { setUrut(urutDelegate, it) }
private fun onUrutNaikChange3(urutNaikDelegate: MutableState<Boolean>, it: Boolean) { setUrutNaik(urutNaikDelegate, it) }

private fun onFromDateChange(fromDateDelegate: MutableState<String>, it: String) { setFromDate(fromDateDelegate, it) }
private fun onToDateChange(toDateDelegate: MutableState<String>, it: String) { setToDate(toDateDelegate, it) }
/**
 * These two are public, unlike the other accessors. Writing a new value to the key is what signals
 * a reload, so the value should change on each request. Writing the same Int again does not change
 * the state.
 */
fun getReloadKey(reloadKeyDelegate: MutableState<Int>) = reloadKeyDelegate.value
fun setReloadKey(reloadKeyDelegate: MutableState<Int>, v: Int) { reloadKeyDelegate.value = v }
/**
 * Sets both ends of the range to the same day, so the filter covers exactly one day. The range
 * check lives with the caller, and so does the date format of hariIni.
 */
private fun applyTodayRange(hariIni: String, fromDateDelegate: MutableState<String>, toDateDelegate: MutableState<String>) {
    setFromDate(fromDateDelegate, hariIni)
    setToDate(toDateDelegate, hariIni)
}
