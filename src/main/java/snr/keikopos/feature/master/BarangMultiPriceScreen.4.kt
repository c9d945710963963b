package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel

@Composable
fun BarangMultiPriceHeaderItem(
    isWideScreen: State<Boolean>
) {
    // Header
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = "Satuan",
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
        Text(
            text = "Qty",
            modifier = Modifier.weight(1f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.labelMedium
        )
        Text(
            text = "Harga",
            modifier = Modifier.weight(1.2f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.labelMedium
        )
        Text(
            text = "Harga Gab",
            modifier = Modifier.weight(1.2f),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.labelMedium
        )
        // Barcode is shown only on wide screens and takes a 1.2 weight share. Narrow rows split
        // the space left after the 60 dp action column by weights summing to 4.4, and wide rows by
        // 5.6, so Satuan gets about 23% or 18% of that space.
        if (isWideScreen.value == true) {
            Text(
                text = "Barcode",
                modifier = Modifier.weight(1.2f),
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.labelMedium
            )
        }
        // A fixed width instead of a weight keeps the action column at 60 dp on every screen
        // width.
        Text(
            text = "Aksi",
            modifier = Modifier.width(60.dp),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelMedium
        )
    }
}

/**
 * Not composable, so it can be called from inside a lazy list content block to add one row per
 * price entry.
 */
fun LazyListBarangMultiPriceItems(
    listMultiPrice: MutableState<List<BarangMultiPriceModel>>,
    scope: CoroutineScope,
    deleteMultiPrice: suspend (BarangMultiPriceModel) -> Unit,
    isWideScreen: State<Boolean>,
    scopeList: LazyListScope
) {
    scopeList.items(listMultiPrice.value) { item ->
        BarangMultiPriceItemContainer(
            data = item,
            onDelete = {
                scope.launch {
                    deleteMultiPrice(item)
                }
            },
            isWideScreen = isWideScreen.value
        )
    }
}

@Composable
fun CustomSnackbar(
    data: SnackbarData,
    toastLevel: MutableState<ToastLevel>
) {
    // The snackbar uses the level stored in the state at the moment it composes.
    CustomToastSnackbar(
        data = data,
        toastLevel = toastLevel.value,
    )
}
