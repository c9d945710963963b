/*
 * Shows a bottom-sheet form that records patient and prescribing-doctor details for a sale
 * containing narcotic or psychotropic drugs. The form is fully controlled: each value arrives as a
 * parameter and each edit goes back through its callback. The caller therefore owns the state and
 * any validation, and reports problems through error. The keyboard's Next action moves focus field
 * by field and ends on the confirm button. Confirming and closing go to onConfirm and onClose, and
 * isSaving disables Batal and becomes the confirm button's loading flag.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton

/**
 * The opt-in is required because rememberModalBottomSheetState is an experimental Material3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SipnapFormModal(
    visible: Boolean,
    namaPasien: String,
    onNamaPasienChange: (String) -> Unit,
    nik: String,
    onNikChange: (String) -> Unit,
    alamat: String,
    onAlamatChange: (String) -> Unit,
    dokter: String,
    onDokterChange: (String) -> Unit,
    noSIP: String,
    onNoSipChange: (String) -> Unit,
    asalResep: String,
    onAsalResepChange: (String) -> Unit,
    asalResepOptions: List<String>,
    error: String?,
    narcoticNames: List<String>,
    onConfirm: () -> Unit,
    onClose: () -> Unit,
    isSaving: Boolean = false
) {
    // When hidden, nothing below is composed, so the remembered sheet state and focus requesters
    // leave composition and are created fresh each time the form reopens.
    if (!visible) return

    // skipPartiallyExpanded makes the sheet open fully expanded instead of stopping at a half
    // height, so the whole form is reachable at once.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true
    )

    // Each requester is attached to one target through focusRequester. Each field's onNext then
    // requests the next one, giving the chain nama, NIK, alamat, dokter, SIP, confirm.
    val namaFocus = remember { FocusRequester() }
    val nikFocus = remember { FocusRequester() }
    val alamatFocus = remember { FocusRequester() }
    val dokterFocus = remember { FocusRequester() }
    val sipFocus = remember { FocusRequester() }
    val confirmFocus = remember { FocusRequester() }

    // On a wide screen the sheet is given a width fraction of 0.42f, and otherwise 1f.
    val isWide = CommonUiDimens.isWideScreen()

    // visible is always true by this point because of the early return. Dismissing the sheet calls
    // onClose, so hiding it depends on the caller setting visible to false.
    CommonResponsiveSheet(
        visible = visible,
        onDismiss = onClose,
        sheetState = sheetState,
        useFullWidthOnWide = isWide,
        wideWidthFraction = if (isWide) 0.42f else 1f
    ) {
        // Vertical scrolling keeps the lower fields and the buttons reachable when the keyboard or
        // a short screen leaves too little height.
        Column(
            modifier = Modifier
                .padding(24.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
        ) {
            Text(
                text = "Pencatatan Wajib Obat NAFZA (SIPNAP)",
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.error
            )

            Spacer(Modifier.height(6.dp))
            Text(
                "Transaksi ini berisi obat Narkotika / Psikotropika. Peraturan wajib mencatat identitas pasien dan dokter pemberi resep. Silakan lengkapi form di bawah.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // The drug line appears only when at least one name is given. For example, the names A
            // and B render as "Obat NAFZA: A, B".
            if (narcoticNames.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                Text(
                    "Obat NAFZA: " + narcoticNames.joinToString(", "),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.error
                )
            }

            Spacer(Modifier.height(16.dp))

            // The asterisk in a label only marks the field as required. Nothing here blocks
            // confirming with empty fields, so those checks belong to the caller's onConfirm and
            // error.
            CustomInput(
                value = namaPasien,
                onValueChange = onNamaPasienChange,
                label = "Nama Pasien *",
                placeholder = "Nama lengkap pasien yang menebus resep",
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(namaFocus),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { nikFocus.requestFocus() })
            )

            Spacer(Modifier.height(10.dp))

            // A numeric keyboard is requested, but the input is not filtered here, and the
            // 16-digit length appears only in the placeholder text.
            CustomInput(
                value = nik,
                onValueChange = onNikChange,
                label = "NIK Pasien *",
                placeholder = "Nomor Induk Kependudukan pasien (16 digit)",
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(nikFocus),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Next
                ),
                keyboardActions = KeyboardActions(onNext = { alamatFocus.requestFocus() })
            )

            Spacer(Modifier.height(10.dp))

            CustomInput(
                value = alamat,
                onValueChange = onAlamatChange,
                label = "Alamat Pasien",
                placeholder = "Alamat pasien (opsional)",
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(alamatFocus),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { dokterFocus.requestFocus() })
            )

            Spacer(Modifier.height(10.dp))

            CustomInput(
                value = dokter,
                onValueChange = onDokterChange,
                label = "Nama Dokter *",
                placeholder = "Nama dokter penulis resep",
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(dokterFocus),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { sipFocus.requestFocus() })
            )

            Spacer(Modifier.height(10.dp))

            // Next from the SIP field goes straight to the confirm button, skipping the dropdown,
            // which has no focus requester in the chain.
            CustomInput(
                value = noSIP,
                onValueChange = onNoSipChange,
                label = "No. SIP Dokter",
                placeholder = "Nomor Surat Izin Praktik dokter (opsional)",
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(sipFocus),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                keyboardActions = KeyboardActions(onNext = { confirmFocus.requestFocus() })
            )

            Spacer(Modifier.height(10.dp))

            // The selection is reported through onAsalResepChange and displayed only through the
            // caller's asalResep value.
            CustomExposedDropdown(
                label = "Asal Resep",
                options = asalResepOptions,
                selected = asalResep,
                onSelectedChange = onAsalResepChange,
                hint = "Asal/instansi tempat resep dikeluarkan"
            )

            // Any non-null error, even an empty one, adds the spacer and a Text.
            if (error != null) {
                Spacer(Modifier.height(12.dp))
                Text(
                    text = error,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            Spacer(Modifier.height(28.dp))

            // Weights of 1f and 2f give the confirm button two thirds of the width left after the
            // 12dp gap.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Batal is disabled while isSaving is true, so it cannot trigger onClose during a
                // save.
                CustomOutlinedButton(
                    text = "Batal",
                    onClick = onClose,
                    enabled = !isSaving,
                    tooltip = "Batalkan pencatatan SIPNAP",
                    modifier = Modifier.weight(1f)
                )

                // No enabled flag is passed here, so what the button does while isLoading is true
                // is decided inside CustomButton.
                CustomButton(
                    text = "Lanjutkan & Simpan Transaksi",
                    onClick = onConfirm,
                    isLoading = isSaving,
                    tooltip = "Verifikasi data pasien lalu simpan transaksi",
                    modifier = Modifier
                        .weight(2f)
                        .focusRequester(confirmFocus)
                )
            }
        }
    }
}
