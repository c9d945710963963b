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

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EDCScreen(onBack: () -> Unit) {
	val scope = rememberCoroutineScope()
	val isWideScreen by AppViewportState.isWideScreenState()
	val snackbarHostState = remember { SnackbarHostState() }
	var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
	val sessionManager = LocalSessionManager.current
	val repositorySwitcher = LocalRepositorySwitcher.current

	BackHandler { onBack() }

	val edcRepo = repositorySwitcher.getEDCRepository()

	var listEDC by remember { mutableStateOf(emptyList<EDCModel>()) }
	var filteredEDC by remember { mutableStateOf(emptyList<EDCModel>()) }
	var searchText by remember { mutableStateOf("") }
	var urutKey by remember { mutableStateOf("bank") }
	var urutNaik by remember { mutableStateOf(true) }
	var edcItem by remember { mutableStateOf(EDCModel("", "")) }
	var isEdit by remember { mutableStateOf(false) }
	var idEdcForm by remember { mutableStateOf<String?>(null) }
	var showListDialog by remember { mutableStateOf(false) }
	var showDeleteConfirm by remember { mutableStateOf(false) }
	var isProcessing by remember { mutableStateOf(false) }
	var edcSuffix by remember { mutableStateOf("") }
	val focusNoAccount = remember { FocusRequester() }
	val focusBank = remember { FocusRequester() }
	var allAkun by remember { mutableStateOf(emptyList<AkunEntity>()) }

	// Next free suffix after the EDC header code 111102
	fun computeNextSuffix(): String {
		// Deleted accounts are counted too, so a suffix is never handed out again after its
		// account is deleted. Codes whose remainder is not a number, including the bare prefix,
		// are skipped. Codes 1111021 and 1111023 give "4", and no codes give "1".
		val terpakai = allAkun
			.filter { it.headerId == 111102 && it.kodeAkun.startsWith("111102") }
			.mapNotNull { it.kodeAkun.removePrefix("111102").toIntOrNull() }
		return ((terpakai.maxOrNull() ?: 0) + 1).toString()
	}

	// EDC entries are the non-deleted accounts under header 111102
	val loadData: suspend () -> Unit = {
		try {
			val coARepo = repositorySwitcher.getCoARepository()
			// allAkun is refreshed together with listEDC, so computeNextSuffix stays consistent
			// after any reload.
			allAkun = coARepo.getAllAkun().first()
			// Both the EDC id and noAccount are taken from kodeAkun.
			listEDC = allAkun
				.filter { it.headerId == 111102 && it.isDeleted == 0 }
				.map { akun -> EDCModel(akun.kodeAkun, akun.kodeAkun, akun.nama, akun.rowVersion) }
		} catch (e: Exception) {
			// On failure both lists keep their previous contents and no toast is shown.
			println("Error loading EDC: ${e.message}")
		}
	}

	// This reruns whenever the search text, the data or the sort settings change. filteredEDC is
	// never edited directly.
	LaunchedEffect(searchText, listEDC, urutKey, urutNaik) {
		val tersaring = if (searchText.isBlank()) {
			listEDC
		} else {
			listEDC.filter {
				it.noAccount.contains(searchText, ignoreCase = true) ||
					(it.bank?.contains(searchText, ignoreCase = true) ?: false)
			}
		}
		val hasil = if (urutKey == "noAccount") {
			tersaring.sortedBy { it.noAccount }
		} else {
			// Any urutKey other than "noAccount" sorts by bank. Entries with a null bank sort
			// first when ascending.
			tersaring.sortedBy { it.bank }
		}
		// Descending order is the ascending result reversed, so entries with equal keys also swap
		// places.
		filteredEDC = if (urutNaik) hasil else hasil.reversed()
	}

	val saveEDC: suspend () -> Unit = {
		try {
			isProcessing = true
			edcRepo.saveEDC(edcItem)
			toastLevel = ToastLevel.Success
			// The snackbar runs in its own coroutine because showSnackbar suspends until it is
			// dismissed. Without this, the form reset would wait for it.
			scope.launch { snackbarHostState.showSnackbar("EDC berhasil disimpan") }
			isEdit = false
			idEdcForm = null
			// The form is cleared before reloading so that the next copy keeps an empty id and
			// bank and only prefills the code.
			edcItem = EDCModel("", "")
			loadData()
			// This must run after loadData, because loadData refreshes allAkun and the suffix is
			// computed from that list.
			edcSuffix = computeNextSuffix()
			// The form is prefilled with prefix plus suffix, for example "111102" + "4" gives
			// "1111024".
			edcItem = edcItem.copy(noAccount = "111102$edcSuffix")
			if (AppViewportState.isHardwareKeyboardAvailable()) {
				focusNoAccount.requestFocus()
			}
		} catch (e: Exception) {
			toastLevel = ToastLevel.Danger
			scope.launch { snackbarHostState.showSnackbar("Gagal menyimpan EDC: ${e.message}") }
		} finally {
			// isProcessing is cleared on both success and failure.
			isProcessing = false
		}
	}

	val deleteEDC: suspend () -> Unit = {
		if (isEdit) {
			try {
				isProcessing = true
				edcRepo.deleteEDC(edcItem.id)
				// A failed CoA delete is only logged. The EDC delete above has already succeeded,
				// so the success toast still shows.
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
				loadData()
				edcSuffix = computeNextSuffix()
				edcItem = edcItem.copy(noAccount = "111102$edcSuffix")
				if (AppViewportState.isHardwareKeyboardAvailable()) {
					focusNoAccount.requestFocus()
				}
				// The refresh signal is sent only after a delete; saving does not send it.
				scope.launch { kirimIsyaratRefresh() }
			} catch (e: Exception) {
				toastLevel = ToastLevel.Danger
				scope.launch { snackbarHostState.showSnackbar("Gagal menghapus EDC: ${e.message}") }
			} finally {
				isProcessing = false
			}
		}
	}

	// Loading an entry switches to edit mode. When the code lacks the prefix, removePrefix leaves
	// it whole and the whole code becomes the suffix.
	val terapkanEdcKeForm: (EDCModel) -> Unit = { edc ->
		edcItem = edc
		idEdcForm = edc.id
		isEdit = true
		edcSuffix = edc.noAccount.removePrefix("111102")
	}

	// The code is trimmed before the lookup. A lookup that throws is logged and treated as no
	// match.
	val enterKodeEdc: suspend () -> Unit = {
		val kodeBersih = edcItem.noAccount.trim()
		val hasil = try {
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

	// This runs once when the screen first enters composition.
	LaunchedEffect(Unit) {
		try {
			val coARepo = repositorySwitcher.getCoARepository()
			allAkun = coARepo.getAllAkun().first()
		} catch (e: Exception) {
			println("Error loading akun: ${e.message}")
		}
		loadData()
		// The suffix must be computed after loadData has filled allAkun. If it ran earlier, an
		// empty list would give "1".
		edcSuffix = computeNextSuffix()
		edcItem = edcItem.copy(noAccount = "111102$edcSuffix")
		// Wait one frame so the field is attached before focusing
		withFrameNanos { }
		if (AppViewportState.isHardwareKeyboardAvailable()) {
			focusNoAccount.requestFocus()
		}
	}

	LaunchedEffectIsyarat {
		loadData()
	}

	// skipPartiallyExpanded makes the sheet open fully instead of stopping halfway.
	val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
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
				// Tapping the active sort key flips the direction. Tapping the other key switches
				// to it in ascending order.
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
			LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f, fill = false)) {
				items(filteredEDC) { edc ->
					Row(
						modifier = Modifier
							.fillMaxWidth()
							.clickable {
								// The search text is kept, so the list opens already filtered the
								// next time.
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
				// Only KeyDown is handled, so one press leaves the screen once. Returning true
				// consumes the key.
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
			                    // "Baru" only moves focus to the bank field and does not clear the
			                    // form. It is disabled while editing.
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
			                                // saveEDC catches its own errors, so focus is
			                                // requested here after a failed save as well.
			                                saveEDC()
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
			                        Text(if (isEdit) "Update" else "Simpan", fontSize = 16.sp, maxLines = 1)
			                    }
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
			                    // Input is trimmed on every change, so the code never holds
			                    // spaces.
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
			                                    // Only a code longer than the bare prefix resets the
			                                    // form. The field is left holding just "111102", not
			                                    // the next code, while edcSuffix is recomputed. The
			                                    // list sheet opens either way.
			                                    edcItem = edcItem.copy(
			                                        noAccount = "111102",
			                                        id = "",
			                                        bank = ""
			                                    )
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
			                // "-" means no existing record is loaded.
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
