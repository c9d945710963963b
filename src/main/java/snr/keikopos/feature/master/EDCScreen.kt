/*
 * Manages EDC, bank and QRIS entries, which are stored as chart-of-accounts records under the
 * header code 111102, through a Compose screen with an entry form and a searchable list sheet. On
 * start the screen loads all accounts and derives the EDC list from them. It then pre-fills the
 * form with the header code plus the next free suffix. A LaunchedEffect rebuilds the shown list
 * from the search text and sort settings whenever any of them changes. Choosing a row, or pressing
 * Enter on a matching code, loads that entry into the form in edit mode, and save or delete writes
 * through the repositories before reloading accounts and working out a new suffix. The top-level
 * helpers below take MutableState holders as parameters and read or write them, mirroring the
 * screen's own local state for the sheet, the list and the form handlers.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.global.AppViewportState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.LaunchedEffectIsyarat
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.kirimIsyaratRefresh
import snr.keikopos.models.EDCModel
import snr.keikopos.util.BackHandler
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.filled.Search
import snr.keikopos.global.CustomInput
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.SnackbarData
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.toProperCase

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EDCScreen(onBack: () -> Unit) {
	val scope = rememberCoroutineScope()
	val isWideScreen by AppViewportState.isWideScreenState()
	val snackbarHostState = remember { SnackbarHostState() }
	val toastLevelState = remember { mutableStateOf(ToastLevel.Info) }
	var toastLevel by toastLevelState
	val sessionManager = LocalSessionManager.current
	val repositorySwitcher = LocalRepositorySwitcher.current

	BackHandler { onBack() }

	// Fetched on every recomposition from the switcher provided through the composition local, so
	// the save and delete lambdas use whichever EDC repository the switcher returns at that
	// moment.
	val edcRepo = repositorySwitcher.getEDCRepository()

	var listEDC by remember { mutableStateOf(emptyList<EDCModel>()) }
	var filteredEDC by remember { mutableStateOf(emptyList<EDCModel>()) }
	var searchText by remember { mutableStateOf("") }
	// Holds either "bank" or "noAccount"; the filter effect sorts by bank for any value other than
	// "noAccount", and urutNaik true means ascending.
	var urutKey by remember { mutableStateOf("bank") }
	var urutNaik by remember { mutableStateOf(true) }
	// These fields keep their State holders as well as delegated vars because SaveEdcAction is
	// given the holders themselves, so the values it writes show up in this form.
	val edcItemState = remember { mutableStateOf(EDCModel("", "")) }
	var edcItem by edcItemState
	val isEditState = remember { mutableStateOf(false) }
	var isEdit by isEditState
	val idEdcFormState = remember { mutableStateOf<String?>(null) }
	var idEdcForm by idEdcFormState
	var showListDialog by remember { mutableStateOf(false) }
	var showDeleteConfirm by remember { mutableStateOf(false) }
	val isProcessingState = remember { mutableStateOf(false) }
	var isProcessing by isProcessingState
	val edcSuffixState = remember { mutableStateOf("") }
	var edcSuffix by edcSuffixState
	// focusNoAccount is the code field's requester and focusBank is the bank field's; the save,
	// delete and startup paths return focus to the code field.
	val focusNoAccount = remember { FocusRequester() }
	val focusBank = remember { FocusRequester() }
	val allAkunState = remember { mutableStateOf(emptyList<AkunEntity>()) }
	var allAkun by allAkunState

	// Next free suffix after the EDC header code 111102
	fun computeNextSuffix(): String {
		// Deleted accounts are not filtered out, so a suffix that a deleted account used is not
		// handed out again; for example, the codes 1111021001 and 1111021004 give the suffixes
		// 1001 and 1004.
		val terpakai = allAkun
			.filter { it.headerId == 111102 && it.kodeAkun.startsWith("111102") }
			.mapNotNull { it.kodeAkun.removePrefix("111102").toIntOrNull() }
		// With the example above, the maximum is 1004 and the result is "1005"; with no matching
		// accounts the maximum defaults to 0 and the result is "1", without padding.
		return ((terpakai.maxOrNull() ?: 0) + 1).toString()
	}

	// EDC entries are the non-deleted accounts under header 111102
	val loadData: suspend () -> Unit = {
		try {
			val coARepo = repositorySwitcher.getCoARepository()
			// Only the first emission of the flow is taken, so this is a one-off snapshot; allAkun
			// must be refreshed here before computeNextSuffix runs, because the suffix is computed
			// from this list.
			allAkun = coARepo.getAllAkun().first()
			// Keeps only active accounts whose headerId is 111102, and builds each EDCModel from
			// the account code (passed twice), its name and its row version.
			listEDC = allAkun
				.filter { it.headerId == 111102 && it.isDeleted == 0 }
				.map { akun -> EDCModel(akun.kodeAkun, akun.kodeAkun, akun.nama, akun.rowVersion) }
		} catch (e: Exception) {
			// On failure the error is only printed, and both allAkun and listEDC keep their
			// previous values.
			println("Error loading EDC: ${e.message}")
		}
	}

	// Reruns whenever the search text, the source list or either sort setting changes, and writes
	// its result to filteredEDC, which is the list that the sheet displays.
	LaunchedEffect(searchText, listEDC, urutKey, urutNaik) {
		// A blank query, including one made only of spaces, keeps every entry; otherwise an entry
		// matches when the query appears in its code or in its bank name, ignoring case; for
		// example, "bca" matches a bank named "BCA Debit".
		val tersaring = if (searchText.isBlank()) {
			listEDC
		} else {
			listEDC.filter {
				it.noAccount.contains(searchText, ignoreCase = true) ||
					(it.bank?.contains(searchText, ignoreCase = true) ?: false)
			}
		}
		// Any key other than "noAccount" falls back to sorting by bank, and because sortedBy puts
		// null values first, entries without a bank come first when the order is ascending.
		val hasil = if (urutKey == "noAccount") {
			tersaring.sortedBy { it.noAccount }
		} else {
			tersaring.sortedBy { it.bank }
		}
		// The descending order is made by reversing the ascending result, so entries with equal
		// keys also swap their relative order.
		filteredEDC = if (urutNaik) hasil else hasil.reversed()
	}

	val saveEDC: suspend () -> Unit = {
		try {
			isProcessing = true
			edcRepo.saveEDC(edcItem)
			toastLevel = ToastLevel.Success
			scope.launch { snackbarHostState.showSnackbar("EDC berhasil disimpan") }
			isEdit = false
			idEdcForm = null
			edcItem = EDCModel("", "")
			loadData()
			edcSuffix = computeNextSuffix()
			edcItem = edcItem.copy(noAccount = "111102$edcSuffix")
			if (AppViewportState.isHardwareKeyboardAvailable()) {
				focusNoAccount.requestFocus()
			}
		} catch (e: Exception) {
			toastLevel = ToastLevel.Danger
			scope.launch { snackbarHostState.showSnackbar("Gagal menyimpan EDC: ${e.message}") }
		} finally {
			isProcessing = false
		}
	}

	// SIMPAN goes through the fuller save: session, suffix and bank checks, the edited EDC's id kept.
	val simpanEdc = SaveEdcAction(
		sessionManager, snackbarHostState, edcRepo, repositorySwitcher, scope, loadData, focusNoAccount, toastLevelState,
		edcSuffixState, edcItemState, isProcessingState, isEditState, idEdcFormState, allAkunState,
	)

	// The delete runs only while the form is in edit mode, so an entry must be loaded first; the
	// Hapus button is also disabled when not in edit mode.
	val deleteEDC: suspend () -> Unit = {
		if (isEdit) {
			try {
				isProcessing = true
				// The EDC record is removed first, using the form's id, and the chart-of-accounts
				// row is removed afterwards, using the account code.
				edcRepo.deleteEDC(edcItem.id)
				// The account delete has its own try block, so a failure there is only printed;
				// the success message and the form reset still follow.
				try {
					val coARepo = repositorySwitcher.getCoARepository()
					coARepo.deleteAkun(edcItem.noAccount)
				} catch (e: Exception) {
					println("Error deleting from CoA: ${e.message}")
				}
				toastLevel = ToastLevel.Success
				scope.launch { snackbarHostState.showSnackbar("EDC berhasil dihapus") }
				isEdit = false
				idEdcForm = null
				edcItem = EDCModel("", "")
				// The reload must finish before the suffix is computed, since computeNextSuffix
				// reads the allAkun list that loadData has just refreshed.
				loadData()
				// The form is cleared first and then given the header code plus the new suffix,
				// for example "1111021005", so that it is ready for the next entry.
				edcSuffix = computeNextSuffix()
				edcItem = edcItem.copy(noAccount = "111102$edcSuffix")
				if (AppViewportState.isHardwareKeyboardAvailable()) {
					focusNoAccount.requestFocus()
				}
				// Sends the refresh signal in a separate coroutine after the local reload has
				// finished.
				scope.launch { kirimIsyaratRefresh() }
			} catch (e: Exception) {
				toastLevel = ToastLevel.Danger
				scope.launch { snackbarHostState.showSnackbar("Gagal menghapus EDC: ${e.message}") }
			} finally {
				isProcessing = false
			}
		}
	}

	// Loads an entry into the form and switches to edit mode; the suffix is the code without the
	// "111102" prefix, and a code without that prefix is kept whole because removePrefix leaves it
	// unchanged.
	val terapkanEdcKeForm: (EDCModel) -> Unit = { edc ->
		edcItem = edc
		idEdcForm = edc.id
		isEdit = true
		edcSuffix = edc.noAccount.removePrefix("111102")
	}

	// Handles Enter in the code field by matching the trimmed code against the current listEDC and
	// the form's id.
	val enterKodeEdc: suspend () -> Unit = {
		val kodeBersih = edcItem.noAccount.trim()
		val hasil = try {
			// Any exception thrown by the lookup is printed and treated as no match.
			edcUntukKode(listOf(listEDC), kodeBersih, idEdcForm)
		} catch (e: Exception) {
			println("Error mencari EDC: ${e.message}")
			null
		}
		if (hasil != null) {
			terapkanEdcKeForm(hasil)
		} else if (kodeMasterBisaDicek(kodeBersih)) {
			idEdcForm = null
		}
	}

	// Runs once, when the screen enters composition.
	LaunchedEffect(Unit) {
		try {
			val coARepo = repositorySwitcher.getCoARepository()
			allAkun = coARepo.getAllAkun().first()
		} catch (e: Exception) {
			println("Error loading akun: ${e.message}")
		}
		// loadData fetches the accounts again and fills listEDC; the suffix is computed only after
		// it returns, so the pre-filled code reflects the loaded accounts.
		loadData()
		edcSuffix = computeNextSuffix()
		edcItem = edcItem.copy(noAccount = "111102$edcSuffix")
		// Wait one frame so the field is attached before focusing
		withFrameNanos { }
		if (AppViewportState.isHardwareKeyboardAvailable()) {
			focusNoAccount.requestFocus()
		}
	}

	// The block passed here calls loadData, so the list and allAkun are reloaded each time
	// LaunchedEffectIsyarat runs it.
	LaunchedEffectIsyarat {
		loadData()
	}

	// skipPartiallyExpanded opens the sheet fully rather than at a half-height stop.
	val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
	// The sheet exists only while showListDialog is true; its dismiss callback sets the flag to
	// false, which removes the sheet.
	if (showListDialog) {
		CommonResponsiveSheet(
			true,
			{ showListDialog = false },
			sheetState,
			isWideScreen = isWideScreen,
			widthFraction = 0.9f
		) {
			OutlinedTextField(
				value = searchText,
				onValueChange = { searchText = it },
				label = { Text("Cari EDC") },
				singleLine = true,
				modifier = Modifier.fillMaxWidth()
			)
			Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
				// Tapping the active sort key flips its direction, while tapping the other key
				// switches to it and starts in ascending order; for example, while the list is
				// sorted by bank ascending, one tap on Kode EDC sorts it by code ascending.
				TextButton(onClick = {
					if (urutKey == "noAccount") {
						urutNaik = !urutNaik
					} else {
						urutKey = "noAccount"
						urutNaik = true
					}
				}) {
					Text("Kode EDC")
				}
				TextButton(onClick = {
					if (urutKey == "bank") {
						urutNaik = !urutNaik
					} else {
						urutKey = "bank"
						urutNaik = true
					}
				}) {
					Text("Bank/QRIS")
				}
			}
			// weight with fill = false lets the list shrink to its content but take no more than
			// the space left in the sheet.
			LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f, fill = false)) {
				items(filteredEDC) { edc ->
					Row(
						modifier = Modifier
							.fillMaxWidth()
							.clickable {
								// Loads the tapped entry into the form and closes the sheet in a
								// single click.
								terapkanEdcKeForm(edc)
								showListDialog = false
							}
							.padding(8.dp),
						horizontalArrangement = Arrangement.SpaceBetween
					) {
						Text(edc.noAccount)
						Text(edc.bank ?: "-")
					}
				}
			}
		}
	}

	Column(
		modifier = Modifier
			.fillMaxSize()
			.onKeyEvent {
				// Only key-down events for Escape or Back are consumed, and they leave the screen;
				// all other keys return false and pass through to the children.
				if (it.type == KeyEventType.KeyDown && (it.key == Key.Escape || it.key == Key.Back)) {
					onBack()
					true
				} else {
					false
				}
			}
	) {
		CommonTopAppBar(
			"Data EDC",
			"Kelola data EDC/Rekening Bank/QRIS",
			onBack = onBack,
			icon = { Icon(AppIcons.CreditCard, contentDescription = null) }
		)
		CommonSurfaceCard(Modifier.fillMaxSize()) {
			CommonMasterBarcodeScreenLayout(
			    snackbarHostState = snackbarHostState,
			    isWideScreen = isWideScreen
			) {
			    Card(
			        modifier = Modifier
			            .fillMaxWidth()
			            .widthIn(max = 800.dp)
			            .padding(top = 6.dp),
			        shape = RoundedCornerShape(12.dp),
			        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
			        border = BorderStroke(1.dp, KeikoColors.OutlineSoft),
			        colors = CardDefaults.cardColors(containerColor = KeikoColors.S1)
			    ) {
			        Column(modifier = Modifier.padding(12.dp)) {
			            // ── HEADER ──
			            Row(
			                modifier = Modifier.fillMaxWidth(),
			                verticalAlignment = Alignment.CenterVertically,
			                horizontalArrangement = Arrangement.SpaceBetween
			            ) {
			                Text(
			                    "Form EDC",
			                    style = MaterialTheme.typography.titleSmall.copy(
			                        fontWeight = FontWeight.Bold,
			                        fontSize = 14.sp
			                    )
			                )

			                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
			                    // Only moves focus to the bank field and does not clear the form;
			                    // it is disabled in edit mode, so a loaded entry is left through
			                    // Escape on the code field instead.
			                    Button(
			                        onClick = { focusBank.requestFocus() },
			                        enabled = !isEdit,
			                        shape = RoundedCornerShape(12.dp),
			                        border = BorderStroke(1.dp, KeikoColors.Primary),
			                        colors = ButtonDefaults.buttonColors(containerColor = KeikoColors.S1, contentColor = KeikoColors.Primary),
			                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
			                        modifier = Modifier.sizeIn(minWidth = 80.dp, minHeight = 40.dp)
			                    ) {
			                        Text("Baru", fontSize = 16.sp, maxLines = 1)
			                    }
			                    Button(
			                        onClick = {
			                            scope.launch {
			                                // simpanEdc catches its own errors, so focus is
			                                // requested here after a failed save as well.
			                                simpanEdc()
			                                focusNoAccount.requestFocus()
			                            }
			                        },
			                    enabled = true,
			                    shape = RoundedCornerShape(12.dp),
			                    border = BorderStroke(1.dp, KeikoColors.Accent),
			                    colors = ButtonDefaults.buttonColors(
			                        containerColor = KeikoColors.Accent,
			                        disabledContainerColor = KeikoColors.OutlineSoft,
			                        contentColor = KeikoColors.OnAccent,
			                        disabledContentColor = KeikoColors.T2
			                    ),
			                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
			                        modifier = Modifier.sizeIn(minWidth = 80.dp, minHeight = 40.dp)
			                    ) {
			                        // The same button acts as update or save, depending on whether
			                        // an entry is loaded.
			                        Text(if (isEdit) "Update" else "Simpan", fontSize = 16.sp, maxLines = 1)
			                    }
			                    // The launched delete reads isEdit and edcItem when it runs, not
			                    // when the button is pressed.
			                    Button(
			                        onClick = { scope.launch { deleteEDC() } },
			                        modifier = Modifier.sizeIn(minWidth = 80.dp, minHeight = 40.dp),
			                        enabled = isEdit,
			                        shape = RoundedCornerShape(12.dp),
			                        border = BorderStroke(1.dp, KeikoColors.Danger),
			                        colors = ButtonDefaults.buttonColors(containerColor = KeikoColors.S1, contentColor = KeikoColors.Danger),
			                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
			                    ) {
			                        Text("Hapus", fontSize = 16.sp, maxLines = 1)
			                    }
			                }
			            }

			            Spacer(Modifier.height(8.dp))

			            // ── FORM INPUT 2 KOLOM ──
			            Row(
			                modifier = Modifier
			                    .fillMaxWidth()
			                    .background(KeikoColors.LabelBg, RoundedCornerShape(8.dp))
			                    .padding(8.dp),
			                verticalAlignment = Alignment.CenterVertically,
			                horizontalArrangement = Arrangement.spacedBy(8.dp)
			            ) {
			                // 1. NO ACCOUNT/KODE EDC (Kolom 4 - 4/12)
			                Column(modifier = Modifier.weight(4f)) {
			                    // Every edit is trimmed before it is stored, so spaces cannot
			                    // enter the account code.
			                    BarcodeKodeMasterField(
			                        value = edcItem.noAccount,
			                        onValueChange = { newVal ->
			                            edcItem = edcItem.copy(noAccount = newVal.trim())
			                        },
			                        label = "Kode EDC",
			                        placeholder = "Ketik akhir kode atau scan...",
			                        isEditMode = isEdit,
			                        onEscape = {
			                            edcItem.noAccount.trim().uppercase().let { current ->
			                                if (current.startsWith("111102") && current.length > 6) {
			                                    // Escape resets only a code that is longer than the
			                                    // bare prefix; for example, "1111021003" becomes
			                                    // "111102" with the id and bank cleared, while a
			                                    // bare "111102" is left as it is.
			                                    edcItem = edcItem.copy(
			                                        noAccount = "111102",
			                                        id = "",
			                                        bank = ""
			                                    )
			                                    // The form also leaves edit mode and gets a new
			                                    // suffix, but the code stays as the bare prefix; in
			                                    // both branches the list sheet opens afterwards.
			                                    idEdcForm = null
			                                    isEdit = false
			                                    edcSuffix = computeNextSuffix()
			                                }
			                            }
			                            showListDialog = true
			                        },
			                        onEnter = { scope.launch { enterKodeEdc() } },
			                        focusRequester = focusNoAccount,
			                        modifier = Modifier.fillMaxWidth(),
			                        searchButtonLabel = "Lihat EDC"
			                    )
			                }

			                // 2. NAMA BANK (Kolom 8 - 8/12)
			                Column(modifier = Modifier.weight(8f)) {
			                    // Every keystroke is stored in edcItem.bank as typed, without
			                    // trimming or case changes.
			                    TableAwareTextBox(
			                        label = "Bank/QRIS",
			                        value = edcItem.bank ?: "",
			                        onValueChange = { newVal ->
			                            edcItem = edcItem.copy(bank = newVal)
			                        },
			                        hint = "Ketik Nama Bank...",
			                        modifier = Modifier.fillMaxWidth(),
			                        isEditMode = isEdit,
			                        focusRequester = focusBank
			                    )
			                }
			            }

			            // ── BARIS BAWAH: Info ID ──
			            Row(
			                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
			                verticalAlignment = Alignment.CenterVertically,
			                horizontalArrangement = Arrangement.SpaceBetween
			            ) {
			                // Shows the id of the loaded entry, or "-" while a new entry is being
			                // entered.
			                Text("ID: ${idEdcForm ?: "-"}", style = MaterialTheme.typography.bodySmall, color = KeikoColors.T2, fontSize = 16.sp)

			                TextButton(
			                    onClick = { showListDialog = true },
			                    enabled = false
			                ) {
			                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
			                        Icon(AppIcons.Search, "List", tint = KeikoColors.Info, modifier = Modifier.size(16.dp))
			                        Text("Cari Full Tabel", style = MaterialTheme.typography.labelMedium, color = KeikoColors.Info, fontSize = 16.sp)
			                    }
			                }
			            }
			        }
			    }
			}
		}
	}
}

// Top-level helpers of the EDC screen: small reader and writer functions for
// the screen's delegated state values, and a function that works out the next
// free EDC suffix from the account list.

private val HEADER_PREFIX = "111102"


/**
 * Reads the current value of the wide-screen state, so a caller inside composition re-reads it
 * when the value changes.
 */
fun isWideScreenValue(isWideScreen: State<Boolean>) = isWideScreen.value

private fun toastLevelValue(toastLevel: MutableState<ToastLevel>): ToastLevel = toastLevel.value

fun setToastLevelValue(toastLevel: MutableState<ToastLevel>, value: ToastLevel) {
    toastLevel.value = value
}

private fun listEDCValue(listEDC: MutableState<List<EDCModel>>): List<EDCModel> = listEDC.value

private fun setListEDCValue(listEDC: MutableState<List<EDCModel>>, value: List<EDCModel>) {
    listEDC.value = value
}

private fun filteredEDCValue(filteredEDC: MutableState<List<EDCModel>>): List<EDCModel> = filteredEDC.value

private fun setFilteredEDCValue(filteredEDC: MutableState<List<EDCModel>>, value: List<EDCModel>) {
    filteredEDC.value = value
}

private fun searchTextValue(searchText: MutableState<String>): String = searchText.value

private fun setSearchTextValue(searchText: MutableState<String>, value: String) {
    searchText.value = value
}

private fun urutKeyValue(urutKey: MutableState<String>): String = urutKey.value

private fun setUrutKeyValue(urutKey: MutableState<String>, value: String) {
    urutKey.value = value
}

private fun urutNaikValue(urutNaik: MutableState<Boolean>): Boolean = urutNaik.value

private fun setUrutNaikValue(urutNaik: MutableState<Boolean>, value: Boolean) {
    urutNaik.value = value
}

fun edcItemValue(edcItem: MutableState<EDCModel>): EDCModel = edcItem.value

fun setEdcItemValue(edcItem: MutableState<EDCModel>, value: EDCModel) {
    edcItem.value = value
}

fun isEditValue(isEdit: MutableState<Boolean>): Boolean = isEdit.value

fun setIsEditValue(isEdit: MutableState<Boolean>, value: Boolean) {
    isEdit.value = value
}

private fun idEdcFormValue(idEdcForm: MutableState<String>): String = idEdcForm.value

fun setIdEdcFormValue(idEdcForm: MutableState<String>, value: String) {
    idEdcForm.value = value
}

private fun showListDialogValue(showListDialog: MutableState<Boolean>): Boolean = showListDialog.value

fun setShowListDialogValue(showListDialog: MutableState<Boolean>, value: Boolean) {
    showListDialog.value = value
}


private fun showDeleteConfirmValue(showDeleteConfirm: MutableState<Boolean>): Boolean = showDeleteConfirm.value

private fun setShowDeleteConfirmValue(showDeleteConfirm: MutableState<Boolean>, value: Boolean) {
    showDeleteConfirm.value = value
}

private fun isProcessingValue(isProcessing: MutableState<Boolean>): Boolean = isProcessing.value

fun setIsProcessingValue(isProcessing: MutableState<Boolean>, value: Boolean) {
    isProcessing.value = value
}

fun edcSuffixValue(edcSuffix: MutableState<String>): String = edcSuffix.value

fun setEdcSuffixValue(edcSuffix: MutableState<String>, value: String) {
    edcSuffix.value = value
}

private fun allAkunValue(allAkun: MutableState<List<AkunEntity>>): List<AkunEntity> = allAkun.value

private fun setAllAkunValue(allAkun: MutableState<List<AkunEntity>>, value: List<AkunEntity>) {
    allAkun.value = value
}


// Next suffix after the highest numeric suffix among active accounts under the
// header prefix; starts at 1001 when there is none.
fun computeNextSuffix(allAkun: MutableState<List<AkunEntity>>): String {
    // Unlike the screen's local computeNextSuffix, this one ignores headerId and skips deleted
    // accounts, and it drops as many characters as the prefix has instead of calling removePrefix.
    val existingSuffixes = allAkunValue(allAkun)
        .filter { it.kodeAkun.startsWith(HEADER_PREFIX) && it.isDeleted == 0 }
        .mapNotNull { it.kodeAkun.drop(HEADER_PREFIX.length).toIntOrNull() }

    // With no numeric suffix the maximum defaults to 1000, so the first suffix is "1001"; codes
    // such as 1111021001 and 1111021007 give "1008".
    val maxSuffix = existingSuffixes.maxOrNull() ?: 1000
    // padStart only affects results shorter than four digits; for example, a highest suffix of 5
    // gives "0006", while 1007 gives "1008" unchanged.
    return (maxSuffix + 1).toString().padStart(4, '0')
}

private fun onEdcItemSelected(
    edcItem: MutableState<EDCModel>,
    idEdcForm: MutableState<String>,
    isEdit: MutableState<Boolean>,
    edcSuffix: MutableState<String>,
    item: EDCModel
) {
    // These writes match what terapkanEdcKeForm does in the screen, but here they go through the
    // passed holders.
    edcItem.value = item
    idEdcForm.value = item.id
    isEdit.value = true
    // The form only edits the part of the account number after the fixed "111102" prefix
    edcSuffix.value = if (item.noAccount.startsWith("111102")) item.noAccount.drop(6) else item.noAccount
}

/**
 * Lays out the list sheet's content: the title and close button appear only on wide screens,
 * followed by the list section.
 */
@Composable
private fun ColumnScope.EDCScreenSheetContent(
    showListDialog: MutableState<Boolean>,
    isWideScreen: State<Boolean>,
    urutKey: MutableState<String>,
    urutNaik: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredEDC: MutableState<List<EDCModel>>,
    terapkanEdcKeForm: (EDCModel) -> Unit
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // On narrow screens the title row is left out, and the sheet can still be closed by
        // dismissing it.
        if (CommonUiDimens.isWideScreen()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "Daftar EDC",
                    style = MaterialTheme.typography.titleLarge
                )
                CustomIconButton(
                    icon = Icons.Default.Cancel,
                    onClick = { showListDialog.value = false },
                    text = "Tutup",
                    contentDesc = "Tutup dialog daftar EDC"
                )
            }
            Spacer(Modifier.height(16.dp))
        }
        // Passes the same holders down, so that sorting, search and row taps change the screen's
        // own state.
        EDCListSection(isWideScreen, urutKey, urutNaik, searchText, filteredEDC,
            terapkanEdcKeForm, showListDialog, Modifier.fillMaxSize())
    }
}

// Change handlers for the sort settings of the EDC list.
private fun onUrutKeyChange(urutKey: MutableState<String>): (String) -> Unit = { urutKey.value = it }

private fun onUrutNaikChange(urutNaik: MutableState<Boolean>): (Boolean) -> Unit = { urutNaik.value = it }

@Composable
private fun edcSearchField(
    searchText: MutableState<String>,
    modifier: Modifier = Modifier
) {
    // Every keystroke writes to searchText, and the filter effect then rebuilds the list from the
    // new text.
    CustomInput(
        value = searchText.value,
        onValueChange = { searchText.value = it },
        label = "Cari Daftar EDC",
        modifier = modifier,
        placeholder = "No Account atau Bank...",
        searchContentDescription = "Cari EDC berdasarkan nomor rekening atau bank",
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }
    )
}

/**
 * Adds one row per filtered entry, plus a single message row when the list is empty, to a
 * LazyColumn that the caller supplies.
 */
private fun LazyListScope.edcListSection(
    filteredEDC: MutableState<List<EDCModel>>,
    isWideScreen: State<Boolean>,
    terapkanEdcKeForm: (EDCModel) -> Unit,
    showListDialog: MutableState<Boolean>
) {
    items(filteredEDC.value) { edc ->
        EDCListItem(
            edc = edc,
            isWideScreen = isWideScreen,
            terapkanEdcKeForm = terapkanEdcKeForm,
            showListDialog = showListDialog
        )
    }

    // The empty message is added after the items, so it shows only when there are no items at all,
    // including when the search matches nothing.
    if (filteredEDC.value.isEmpty()) {
        item {
            Text("Tidak ada data EDC ditemukan.", modifier = Modifier.padding(vertical = 16.dp))
        }
    }
}

// EDC list: search bar with sort controls, a header row and the list itself.
@Composable
private fun EDCListSection(
    isWideScreen: State<Boolean>,
    urutKey: MutableState<String>,
    urutNaik: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredEDC: MutableState<List<EDCModel>>,
    terapkanEdcKeForm: (EDCModel) -> Unit,
    showListDialog: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The values are read inside this composable, so a change to either sort holder
            // recomposes the search row.
            val wide = isWideScreen.value
            // Each pair links a sort key that the filter effect recognises with the label shown
            // for it.
            val items = listOf("bank" to "Nama Bank", "noAccount" to "No Account")
            // BarisCariUrut receives the sort state and write-back callbacks, and the search field
            // is passed as trailing content with the Modifier it supplies.
            BarisCariUrut(
                isWideScreen = wide,
                itemsUrut = items,
                urutKey = urutKey.value,
                onUrutKeyChange = { urutKey.value = it },
                urutNaik = urutNaik.value,
                onUrutNaikChange = { urutNaik.value = it },
                trailingContent = { m ->
                    OutlinedTextField(
                        value = searchText.value,
                        onValueChange = { searchText.value = it },
                        label = { Text("Cari") },
                        singleLine = true,
                        modifier = m,
                        shape = RoundedCornerShape(8.dp)
                    )
                }
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Header tabel
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The 1.2 and 1.5 weights, together with the fixed 48 dp action column, match the body
            // rows, so the header lines up with the data.
            Text("Kode", modifier = Modifier.weight(1.2f), fontWeight = FontWeight.Bold, fontSize = 12.sp)
            Text("Nama Bank", modifier = Modifier.weight(1.5f), fontWeight = FontWeight.Bold, fontSize = 12.sp)
            Text(
                "Aksi",
                modifier = Modifier.width(48.dp),
                fontWeight = FontWeight.Bold,
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
        }
        HorizontalDivider()

        // Isi tabel
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Reads filteredEDC.value here, so the list recomposes each time the filter effect
            // writes a new list.
            items(filteredEDC.value) { edc ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(edc.kode, modifier = Modifier.weight(1.2f), fontSize = 12.sp, textAlign = TextAlign.Center)
                    Text(edc.bank, modifier = Modifier.weight(1.5f), fontSize = 12.sp)
                    // Loads the entry into the form and closes the sheet, in that order.
                    IconButton(onClick = { terapkanEdcKeForm(edc); showListDialog.value = false }, Modifier.width(48.dp)) {
                        Icon(Icons.Default.ArrowForward, contentDescription = "Terapkan", tint = Color(0xFF4CAF50))
                    }
                }
            }
        }
    }
}

private fun ignoreFirstText(text: String) {}
private fun ignoreSecondText(text: String) {}

private fun onEnterKodeDone(
    scope: CoroutineScope,
    focusBank: FocusRequester,
    enterKodeEdc: suspend () -> Unit,
    keyboardActionScope: KeyboardActionScope,
) {
    // The lookup is launched without being awaited, so the next line moves focus to the bank field
    // before the lookup has finished.
    scope.launch { enterKodeEdc() }
    focusBank.requestFocus()
}

// Accepts at most four digits as the account suffix.
private fun onEdcCodeChanged(
    edcSuffixState: MutableState<String>,
    edcItemState: MutableState<EDCModel>,
    newValue: String,
) {
    // Rejected input leaves both states unchanged; an empty string passes, because all is true on
    // an empty string, and it sets the code to the bare prefix.
    if (newValue.length <= 4 && newValue.all { it.isDigit() }) {
        setEdcSuffix(edcSuffixState, newValue)
        // The suffix is stored first and then appended to the prefix; for example, typing "12"
        // gives the code "11110212", while "12a" or "12345" is ignored.
        setEdcItem(edcItemState, edcItem(edcItemState).copy(kode = "111102" + newValue))
    }
}

@Composable
private fun searchIconButton(
    isWideScreenState: State<Boolean>,
    showListDialogState: MutableState<Boolean>,
) {
    // The icon is shown only on narrow screens, and tapping it opens the list sheet.
    if (!isWideScreen(isWideScreenState)) {
        CustomIconButton(
            imageVector = Icons.Default.Search,
            onClick = { setShowListDialog(showListDialogState, true) },
            contentDescription = "Cari",
            tint = MaterialTheme.colorScheme.primary,
            testTag = "Cari EDC",
        )
    }
}

private fun onSaveEdc(
    scope: CoroutineScope,
    saveEDC: suspend () -> Unit,
    keyboardActionScope: KeyboardActionScope,
) {
    // Returns as soon as the save is launched, and the save's own handling reports any result.
    scope.launch { saveEDC() }
}

private fun onNameChanged(
    edcItemState: MutableState<EDCModel>,
    text: String,
) {
    // The name is stored in proper case as it is typed, so the field shows the converted text.
    setEdcItem(
        edcItemState,
        edcItem(edcItemState).copy(nama = text.toProperCase())
    )
}

private fun resetForm(
    focusNoAccount: FocusRequester,
    isEditState: MutableState<Boolean>,
    idEdcFormState: MutableState<String>,
    edcItemState: MutableState<EDCModel>,
    allAkunState: MutableState<List<AkunEntity>>,
    edcSuffixState: MutableState<String>,
) {
    // The form leaves edit mode first; a null id is stored as empty text by setIdEdcForm.
    setIsEdit(isEditState, false)
    setIdEdcForm(idEdcFormState, null)
    setEdcItem(edcItemState, EDCModel("", ""))
    // The suffix comes from the top-level computeNextSuffix and uses the accounts already in
    // allAkunState, without reloading them.
    setEdcSuffix(edcSuffixState, computeNextSuffix(allAkunState))
    // Reads back the blank item set just above and fills in its code, so the form ends with only
    // the prefix and the new suffix.
    setEdcItem(
        edcItemState,
        edcItem(edcItemState).copy(kode = "111102" + edcSuffix(edcSuffixState))
    )
    // Focus is moved only when a hardware keyboard is present, which avoids raising an on-screen
    // keyboard after a reset.
    if (AppViewportState.isHardwareKeyboardAvailable()) {
        focusNoAccount.requestFocus()
    }
}

@Composable
private fun toastSnackbarContent(
    toastLevelState: MutableState<ToastLevel>,
    data: SnackbarData,
) {
    // The level is read at the time the snackbar is composed, so the colour follows whatever level
    // was set last before the message appeared.
    CustomToastSnackbar(
        data = data,
        toastLevel = toastLevel(toastLevelState),
    )
}

// ---- Pembaca/penulis state dan baris daftar yang dipanggil bagian-bagian di atas ----

private fun edcItem(edcItem: MutableState<EDCModel>): EDCModel = edcItem.value
/**
 * These plain accessors are used by the handlers above, so each read and write goes directly
 * through the passed holder.
 */
private fun setEdcItem(edcItem: MutableState<EDCModel>, value: EDCModel) { edcItem.value = value }
private fun edcSuffix(edcSuffix: MutableState<String>): String = edcSuffix.value
private fun setEdcSuffix(edcSuffix: MutableState<String>, value: String) { edcSuffix.value = value }
private fun setIsEdit(isEdit: MutableState<Boolean>, value: Boolean) { isEdit.value = value }
/** Form tanpa id (null) disimpan sebagai teks kosong. */
private fun setIdEdcForm(idEdcForm: MutableState<String>, value: String?) { idEdcForm.value = value.orEmpty() }
private fun toastLevel(toastLevel: MutableState<ToastLevel>): ToastLevel = toastLevel.value

/** Satu baris daftar EDC: kode akun dan bank; klik memuatnya ke form. */
@Composable
private fun EDCListItem(
    edc: EDCModel,
    isWideScreen: State<Boolean>,
    terapkanEdcKeForm: (EDCModel) -> Unit,
    showListDialog: MutableState<Boolean>,
) {
    // The whole row is clickable, and the two weights match the list header's Kode and Nama Bank
    // columns.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = EDCListSectionItemClick(terapkanEdcKeForm, edc, isWideScreen, showListDialog))
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(edc.noAccount, Modifier.weight(1.2f))
        Text(edc.bank, Modifier.weight(1.5f))
    }
}
