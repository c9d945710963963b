package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliModel

// Falls back to the transaction number when the record has no id.
private fun returBeliKey(it: ReturBeliHeadModel): String = if (it.id.isBlank()) it.noTrx else it.id

private fun returBeliNoTrx(it: ReturBeliHeadModel): String = it.noTrx

private fun returBeliTanggal(it: ReturBeliHeadModel): String = it.tanggal

private fun returBeliNamaSupplier(it: ReturBeliHeadModel): String = it.namaSupplier

private fun returBeliNominal(it: ReturBeliHeadModel): Double = it.nominal

private fun returBeliMetodeBayar(it: ReturBeliHeadModel): String = it.metodeBayar

private fun returBeliBank(it: ReturBeliHeadModel): String = it.bank

private fun returBeliNoFakturPotong(it: ReturBeliHeadModel): String = it.noFakturPotong

private fun returBeliUserId(it: ReturBeliHeadModel): String = it.userId

private fun returBeliIsDeleted(it: ReturBeliHeadModel): Boolean = it.isDeleted

// Details count as loaded once an entry exists for the transaction, even if it is empty.
@Composable
private fun returBeliItemDetails(expandedDetails: Map<String, List<ReturBeliModel>>, item: ReturBeliHeadModel) {
    // Details are looked up by noTrx, not by the id-based key. A missing entry gives an empty list
    // with sudahDimuat false, so the child can tell "not fetched yet" apart from "no detail rows".
    DetailReturBeliAnak(
        details = expandedDetails[item.noTrx] ?: emptyList(),
        sudahDimuat = expandedDetails.containsKey(item.noTrx)
    )
}

private fun forwardPageChange(onPageChange: (Int) -> Unit, page: Int) {
    onPageChange(page)
}

private fun forwardPerHalamanChange(onPerHalamanChange: (Int) -> Unit, perHalaman: Int) {
    onPerHalamanChange(perHalaman)
}

/**
 * Takes the LazyListScope as a parameter, so it must be called from inside a LazyColumn content
 * block. History cards are always built with showEdit false.
 */
private fun returBeliHistoryItems(
    listTampil: List<ReturBeliHeadModel>,
    expandedNoTrx: String?,
    onExpand: (String?) -> Unit,
    expandedDetails: Map<String, List<ReturBeliModel>>,
    isWideScreen: State<Boolean>,
    onUndelete: (ReturBeliHeadModel) -> Unit,
    onDelete: (ReturBeliHeadModel) -> Unit,
    lazyColumn: LazyListScope
) {
    // Expansion is keyed by noTrx, so at most one card is open at a time. Clicking the open card
    // sends null to collapse it, and clicking another card switches to that one.
    lazyColumn.items(listTampil) { item ->
        KartuReturBeliRiwayat(
            noTrx = returBeliNoTrx(item),
            tanggal = returBeliTanggal(item),
            namaSupplier = returBeliNamaSupplier(item),
            nominal = returBeliNominal(item),
            metodeBayar = returBeliMetodeBayar(item),
            bank = returBeliBank(item),
            noFakturPotong = returBeliNoFakturPotong(item),
            userId = returBeliUserId(item),
            isDeleted = returBeliIsDeleted(item),
            showEdit = false,
            isExpanded = expandedNoTrx == item.noTrx,
            useTwoPane = isWideScreen.value,
            onClick = { onExpand(if (expandedNoTrx == item.noTrx) null else item.noTrx) },
            onDelete = { onDelete(item) },
            onUndelete = { onUndelete(item) },
            detailContent = { returBeliItemDetails(expandedDetails, item) }
        )
        // The spacer sits inside each item, so the gap follows every card, including the last.
        Spacer(Modifier.height(CommonUiDimens.spacingSm))
    }
}

private fun forwardPageChangeFooter(onPageChange: (Int) -> Unit, page: Int) {
    onPageChange(page)
}

/**
 * Shows a single centered label-and-amount column, with the total formatted as currency.
 */
@Composable
private fun TotalReturRow(totalSum: Double) {
    Row(
        modifier = Modifier.padding(CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Total Retur", style = MaterialTheme.typography.labelSmall)
            Text(formatCurrency(totalSum), fontWeight = FontWeight.Bold)
        }
    }
}
