/*
 * A stock-usage entry screen that loads every stock item from the active stock source and lets the
 * user filter them by a search query. For each item, the user types how much was used today. The
 * search text, the loaded list and the per-item typed amounts are held as Compose state and shared
 * between the list rows and the save button. The list is loaded once when the screen first
 * appears. Saving walks the typed amounts, passes each positive one to the usage DAO with the
 * current time and session user, then reloads the list.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.feature.tabs.DocTabs
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonGradientBackgroundAdaptive
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.portrait.StrukPalette
import snr.keikopos.util.BackHandler
import snr.keikopos.util.DateTimeUtils

/**
 * The snackbar host state and coroutine scope are remembered, so they survive recomposition. The
 * save coroutine and its messages use these same instances.
 */
@Composable fun StockUsageScreen(onBack: () -> Unit = {}){BackHandler(onBack=onBack);val wide by AppState.isWideScreenState();val snackbar=remember{SnackbarHostState()};val scope=rememberCoroutineScope();val srcStok=LocalRepositorySwitcher.current.sumberDataStok
    // The DAO is remembered, so the database is only reached on first composition. listStock stays
    // empty, showing no rows, until the initial load finishes.
    val usageDao=remember{DatabaseHelper.database.stockUsageDao()};val sesi=LocalSessionManager.current;var listStock by remember{mutableStateOf<List<StockEntity>>(emptyList())}
    // usageMap holds the raw typed text rather than numbers, so partial input such as "1." is kept
    // while typing. Each edit assigns a new map, which is what triggers recomposition.
    var search by remember{mutableStateOf("")};var usageMap by remember{mutableStateOf<Map<String,String>>(emptyMap())}
    // This runs once per time the screen enters composition. On failure the error is only printed,
    // the list stays empty, and no snackbar is shown.
    LaunchedEffect(Unit){try{listStock=srcStok.stockSemua()}catch(e:Exception){println("Error loading stock: ${e.message}")}}
    // match the query against name or code, ignoring case
    val filteredStock=remember(search,listStock){if(search.isBlank())listStock else listStock.filter{(it.nama?:"").contains(search,true)||(it.kode?:"").contains(search,true)}}
    // On wide screens the whole column is limited to 60% of the width. Otherwise it fills the
    // width.
    CommonGradientBackgroundAdaptive(DocTabs.pakaiTab,Modifier.fillMaxSize()){Column(Modifier.then(if(wide)Modifier.fillMaxWidth(.6f)else Modifier.fillMaxWidth())){CommonTopAppBar("Penggunaan Stok","Input stok yang dipakai hari ini",onBack=onBack,actions={})
        CustomInput(value=search,onValueChange={search=it},label="Cari barang...",modifier=Modifier.fillMaxWidth().padding(horizontal=CommonUiDimens.spacingMd))
        // The list takes all remaining height through weight(1f), which keeps the save button
        // pinned below it.
        Spacer(Modifier.height(CommonUiDimens.spacingSm));LazyColumn(Modifier.weight(1f).padding(horizontal=CommonUiDimens.spacingMd))
        {items(filteredStock){item->
            Card(Modifier.fillMaxWidth().padding(CommonUiDimens.spacingSm),shape=RoundedCornerShape(8.dp),elevation=CardDefaults.cardElevation(0.dp),border=BorderStroke(1.dp,Color.Black))
            {Row(Modifier.fillMaxWidth().padding(CommonUiDimens.spacingMd),verticalAlignment=Alignment.CenterVertically){
                // A null name shows as blank and a null quantity shows as 0.
                Column(Modifier.weight(1f)){Text(item.nama?:"",style=MaterialTheme.typography.bodyMedium,fontWeight=FontWeight.Bold,maxLines=1,overflow=TextOverflow.Ellipsis);Text("Sisa: ${item.qty?:0}",style=MaterialTheme.typography.bodySmall)}
                // The field shows the stored text, or "" when there is no entry. For example,
                // typing "2.5" on item id 7 stores "7" to "2.5". Non-numeric text is kept here but
                // skipped when saving.
                CustomInput(value=usageMap[item.id.toString()]?:"",onValueChange={usageMap=usageMap+(item.id.toString() to it)},label="Pakai",modifier=Modifier.width(if(wide)120.dp else 80.dp))}}}}
        // saving is only possible once some positive usage was entered
        val hasUsage=usageMap.values.any{(it.toDoubleOrNull()?:0.0)>0.0}
        val primaryAction=StrukPalette.primaryAction;val onPrimaryAction=StrukPalette.onPrimaryAction
        // Usage is keyed by the stock id as text, and only entries that parse to a number above
        // zero are deducted. On success the map is cleared and the list reloaded, so the shown
        // "Sisa" values match the new stock. Each deduction is recorded with it (StockUsage, read by the
        // Penggunaan Stok report and the stock card). If one deduction throws, the ones before it have
        // already been applied and are removed from the map, so pressing save again only retries the rest.
        CustomButton(text="SIMPAN",onClick={scope.launch{try{val tanggal=DateTimeUtils.getCurrentDateTimeString();usageMap.forEach{(id,used)->val qty=used.toDoubleOrNull()?:0.0;if(qty>0.0){usageDao.pakai(id,qty,tanggal,sesi.userId);usageMap=usageMap-id}};usageMap=emptyMap();listStock=srcStok.stockSemua();snackbar.showSnackbar("Stok berhasil disimpan")}catch(e:Exception){snackbar.showSnackbar("Gagal menyimpan: ${e.message}")}}},enabled=hasUsage,backgroundColor=primaryAction,contentColor=onPrimaryAction,modifier=Modifier.fillMaxWidth().padding(horizontal=CommonUiDimens.spacingMd))
        Spacer(Modifier.height(CommonUiDimens.spacingMd))}
        // The host sits after the column inside the background, so the save result messages appear
        // over the screen.
        SnackbarHost(snackbar,Modifier.padding(CommonUiDimens.spacingMd)){data->Snackbar(snackbarData=data)}}}
