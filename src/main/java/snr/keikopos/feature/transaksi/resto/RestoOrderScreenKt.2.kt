package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.dao.RestoCartDao
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomInput

// Menu pane of the order screen: search field, category row and item grid.
@Composable
private fun restoOrderScreenBody(
    isPhoneLandscape: Boolean,
    kategoriList: List<String>,
    filteredBarang: List<Any>,
    currentMejaId: String,
    scope: CoroutineScope,
    restoCartDao: RestoCartDao,
    searchQuery: MutableState<String>,
    selectedKategori: MutableState<String>,
    isWideScreen: State<Boolean>,
    cartPerMeja: SnapshotStateMap<String, Any>,
    tipeOrder: MutableState<String>,
    selectedSlotId: MutableState<String>,
    nextOrderNum: MutableIntState,
    orderSlots: MutableState<List<Any>>,
    gambarMap: MutableState<Map<String, Any>>,
) {
    // Phone landscape gets tighter padding, gaps, font and spacers throughout to save vertical
    // room.
    Column(
        modifier = Modifier
            .padding(if (isPhoneLandscape) CommonUiDimens.spacingXs else CommonUiDimens.spacingSm)
            .fillMaxHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The search key on the keyboard is a label only, since nothing here handles the IME
        // action.
        CustomInput(
            value = readSearchQuery(searchQuery),
            onValueChange = { updateSearchQuery(searchQuery = searchQuery, it = it) },
            placeholder = "Cari menu...",
            modifier = Modifier.fillMaxWidth(),
            fontSize = if (isPhoneLandscape) 13 else 15,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            isPhoneLandscape = isPhoneLandscape
        )

        Spacer(modifier = Modifier.height(if (isPhoneLandscape) 2.dp else 4.dp))

        // The row's scope is passed in so the category chips become items of this row.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) { buildKategoriRow(kategoriList = kategoriList, selectedKategori = selectedKategori, lazyRow = this) }

        Spacer(modifier = Modifier.height(if (isPhoneLandscape) 4.dp else 8.dp))

        val cellSize = when {
            // Phone landscape is excluded here so it gets 120dp even when the screen also reports
            // wide.
            readIsWideScreen(isWideScreen) && !isPhoneLandscape -> 150.dp
            isPhoneLandscape -> 120.dp
            else -> 110.dp
        }

        // Adaptive fits as many columns of at least cellSize as the width allows, counting the
        // gaps. For example, 600dp wide with 150dp cells and 12dp gaps gives 3 columns, and a pane
        // narrower than one cell still shows 1 column.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(cellSize),
            verticalArrangement = Arrangement.spacedBy(if (isPhoneLandscape) 6.dp else 12.dp),
            horizontalArrangement = Arrangement.spacedBy(if (isPhoneLandscape) 6.dp else 12.dp)
        ) {
            // The grid's own scope is passed in so the helper adds items straight into this grid.
            buildBarangGrid(
                filteredBarang = filteredBarang,
                currentMejaId = currentMejaId,
                scope = scope,
                restoCartDao = restoCartDao,
                cartPerMeja = cartPerMeja,
                tipeOrder = tipeOrder,
                selectedSlotId = selectedSlotId,
                nextOrderNum = nextOrderNum,
                orderSlots = orderSlots,
                isPhoneLandscape = isPhoneLandscape,
                gambarMap = gambarMap,
                gridScope = this
            )
        }
    }
}
