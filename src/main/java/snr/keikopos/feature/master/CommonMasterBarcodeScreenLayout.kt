/*
 * Supplies shared pieces for master screens that have a code field. These are a scrolling form
 * page with a snackbar overlay, a code input driven by keyboard or scan, and a plain labelled text
 * box. All three pass their inputs to CustomInput or Compose layouts and hold no state of their
 * own.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput

/** Tata letak layar master berkode: isi form yang bisa digulir dengan snackbar di bawahnya. */
@Composable
fun CommonMasterBarcodeScreenLayout(
    snackbarHostState: SnackbarHostState,
    isWideScreen: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The Box lets the snackbar sit over the bottom of the page instead of scrolling away with the
    // form.
    Box(Modifier.fillMaxSize()) {
        // Wide screens get 16 dp padding and narrow ones 8 dp. The padding is applied after
        // verticalScroll, so it scrolls with the content.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(if (isWideScreen) 16.dp else 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content,
        )
        // Bottom padding keeps the snackbar 16 dp above the bottom edge.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp))
    }
}

/**
 * Kolom kode master yang bisa diisi lewat ketik atau scan: Enter memanggil [onEnter], Escape dan
 * tombol cari ([searchButtonLabel]) memanggil [onEscape]. [isEditMode] hanya menandai keadaan form.
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun BarcodeKodeMasterField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    isEditMode: Boolean,
    onEscape: () -> Unit,
    onEnter: () -> Unit,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier,
    searchButtonLabel: String,
) {
    // Both the Next and Done IME actions call onEnter, so it fires whichever action the keyboard
    // sends.
    CustomInput(
        value = value,
        onValueChange = onValueChange,
        label = label,
        placeholder = placeholder,
        focusRequester = focusRequester,
        modifier = modifier.onPreviewKeyEvent {
            // Only an Escape key-down is consumed, returning true so the field does not also
            // handle it. Every other key passes on to the input.
            if (it.type == KeyEventType.KeyDown && it.key == Key.Escape) { onEscape(); true } else false
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
        keyboardActions = KeyboardActions(onNext = { onEnter() }, onDone = { onEnter() }),
        trailingIcon = { CustomIconButton(Icons.Default.Search, onEscape, contentDescription = searchButtonLabel, tooltip = searchButtonLabel) },
    )
}

/** Kolom teks form master dengan label dan petunjuk [hint]. [isEditMode] hanya menandai keadaan form. */
@Suppress("UNUSED_PARAMETER")
@Composable
fun TableAwareTextBox(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    isEditMode: Boolean,
    focusRequester: FocusRequester,
) {
    // hint is passed as the placeholder, and the caller's focusRequester is attached so focus can
    // be moved here.
    CustomInput(value = value, onValueChange = onValueChange, label = label, placeholder = hint, modifier = modifier, focusRequester = focusRequester)
}
