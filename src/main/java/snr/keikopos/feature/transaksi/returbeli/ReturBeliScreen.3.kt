package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.shared.CariSupplier
import snr.keikopos.feature.shared.PilihFakturSheet
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.models.v_BarangModel

private fun selectBarang(viewModel: ReturBeliViewModel, barang: v_BarangModel) {
    viewModel.onBarangSelected(barang)
}

private fun addMultipleBarangs(viewModel: ReturBeliViewModel, items: Map<BarangEntity, Int>) {
    viewModel.addMultipleBarangs(items)
}

private fun onScannedKode(
    viewModel: ReturBeliViewModel,
    setShowScanner: (Boolean) -> Unit,
    barcode: String
) {
    // The barcode is set as the code input before checkBarang runs, and the scanner closes only
    // after the check is started.
    viewModel.onKodeInputChange(barcode)
    viewModel.checkBarang()
    setShowScanner(false)
}

@Composable
private fun ColumnScope.cariSupplierContent(
    viewModel: ReturBeliViewModel,
    setShowCariSupplier: (Boolean) -> Unit,
) {
    CariSupplier(
        onDismiss = { setShowCariSupplier(false) },
        onSelect = { selectedSupplier ->
            viewModel.onSupplierChange(selectedSupplier.kode)
            setShowCariSupplier(false)
        }
    )
}

@Composable
private fun ColumnScope.fakturBelumLunasContent(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel
) {
    PilihFakturSheet(
        title = "Faktur Pembelian Belum Lunas",
        items = state.listFakturBelumLunas,
        onSelect = { faktur ->
            val kas = state.listFakturBelumLunas.firstOrNull { it.id == faktur.id }
                ?: faktur
            viewModel.onFakturPotongSelected(kas)
        },
        onDismiss = { viewModel.tutupPilihFaktur() },
        isRefresh = state.memuatFaktur,
        emptyHint = if (state.listFakturBelumLunas.isEmpty() && !state.memuatFaktur) {
            "Tidak ada faktur belum lunas untuk supplier ini."
        } else null
    )
}

private fun onSupplierBarcodeScanned(
    viewModel: ReturBeliViewModel,
    setShowSupplierScanner: (Boolean) -> Unit,
    barcode: String
) {
    // The scanned barcode is passed as-is as the supplier code, the same value the search sheet
    // passes from selectedSupplier.kode.
    viewModel.onSupplierChange(barcode)
    setShowSupplierScanner(false)
}

private fun selectVarian(viewModel: ReturBeliViewModel, varian: BarangVarianEntity) {
    viewModel.selectVarian(varian)
}

private fun selectUnit(viewModel: ReturBeliViewModel, unit: BarangUnitEntity) {
    viewModel.selectUnit(unit)
}

private fun onBatchSelect(viewModel: ReturBeliViewModel, noBatch: String, tglExpired: String) {
    viewModel.onBatchDialogSelect(noBatch, tglExpired)
}

private fun ignoreChecked(checked: Boolean) {}

/**
 * The checked value is ignored; each call flips the supplier info section, so the result depends
 * on the current state, not the argument.
 */
private fun toggleInfoSection(viewModel: ReturBeliViewModel, checked: Boolean) {
    viewModel.toggleSupplierInfo()
}

private fun onInfoTextIgnored(text: String) {}

private fun onInfoTextIgnoredSecond(text: String) {}

@Composable
private fun infoSectionIconButtons(
    onScanSupplier: () -> Unit,
    onSearchSupplier: () -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.trailingIconGap),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CustomIconButton(
            imageVector = Icons.Default.QrCode,
            onClick = onScanSupplier,
            contentDescription = "Scan barcode",
            tooltip = "Scan barcode supplier"
        )
        CustomIconButton(
            imageVector = Icons.Default.Search,
            onClick = onSearchSupplier,
            contentDescription = "Cari",
            tooltip = "Cari supplier"
        )
    }
}
