/*
 * Provides the shared text-input widgets, all drawn through KotakIsian, which wraps BasicTextField
 * in the Material outlined decoration. CustomInput and CustomExposedDropdown accept many
 * alternative parameter names for the same setting and settle each with a fixed precedence before
 * drawing. List widgets go through KotakPilihan, which owns neither the open state nor the
 * highlighted row. Instead, its callers hold those and receive its tap and key reports. Fields
 * keep their own TextFieldValue only to preserve cursor and selection, while the caller's string
 * stays the value that counts.
 */
package snr.keikopos.global

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.PopupProperties

/**
 * Kotak isian bergaris tepi yang dipakai bersama. Dasar semua isian kit: [CustomInput],
 * [CustomExposedDropdown], [CustomSuggestAppendDropdown], isian tanggal.
 */
@Composable
internal fun KotakIsian(
    teks: TextFieldValue,
    onTeks: (TextFieldValue) -> Unit,
    modifier: Modifier,
    label: String?,
    placeholder: String?,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    singleLine: Boolean = true,
    compact: Boolean = false,
    fontSize: Int? = null,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    containerColor: Color? = null,
) {
    // One interaction source is shared by the field, the decoration and the container, so the
    // outline's focus styling follows the real field focus.
    val interaksi = remember { MutableInteractionSource() }
    // Text is 14 sp by default or 13 sp when compact, and disabled text is drawn at half opacity.
    val gaya = LocalTextStyle.current.copy(
        fontSize = (fontSize ?: if (compact) 13 else 14).sp,
        fontWeight = fontWeight,
        textAlign = textAlign ?: TextAlign.Start,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = if (enabled) 1f else 0.5f),
    )
    // Only container colours are overridden. The same containerColor, or transparent, is used in
    // every state, so the background does not shift on focus or when disabled.
    val warna = OutlinedTextFieldDefaults.colors(
        focusedContainerColor = containerColor ?: Color.Transparent,
        unfocusedContainerColor = containerColor ?: Color.Transparent,
        disabledContainerColor = containerColor ?: Color.Transparent,
    )
    // The caller's modifier gets a minimum height of 34 dp compact or 44 dp otherwise. An empty
    // label counts as none, so passing "" gives no floating label.
    BasicTextField(
        value = teks,
        onValueChange = onTeks,
        modifier = modifier.heightIn(min = if (compact) 34.dp else 44.dp),
        enabled = enabled,
        readOnly = readOnly,
        textStyle = gaya,
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions,
        singleLine = singleLine,
        visualTransformation = visualTransformation,
        interactionSource = interaksi,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        decorationBox = { isi ->
            OutlinedTextFieldDefaults.DecorationBox(
                value = teks.text,
                innerTextField = isi,
                enabled = enabled,
                singleLine = singleLine,
                visualTransformation = visualTransformation,
                interactionSource = interaksi,
                label = label?.takeIf { it.isNotEmpty() }?.let { { Text(it, maxLines = 1) } },
                placeholder = placeholder?.let { { Text(it, maxLines = 1, style = gaya.copy(color = MaterialTheme.colorScheme.onSurfaceVariant)) } },
                leadingIcon = leadingIcon,
                trailingIcon = trailingIcon,
                colors = warna,
                contentPadding = if (compact) PaddingValues(horizontal = 10.dp, vertical = 6.dp) else PaddingValues(horizontal = 12.dp, vertical = 10.dp),
                container = {
                    OutlinedTextFieldDefaults.Container(
                        enabled = enabled, isError = false, interactionSource = interaksi,
                        colors = warna, shape = MaterialTheme.shapes.small,
                    )
                },
            )
        },
    )
}

/**
 * Isian teks. Nilai disimpan pemanggil ([value]/[onValueChange]); semua nama lain untuk argumen
 * yang sama diterima. Teks keterangan (supportingText, helperText, tooltip, ...) tampil sebagai
 * tooltip. [isSearchBar] menambah ikon cari dan tombol hapus; [showClearButton] mengatur tombol
 * hapus itu. [isPassword] menyembunyikan isi; [maxLength] membatasi panjang; [selectAllOnFocus]
 * memilih seluruh isi saat mendapat fokus; [alwaysShowPlaceholder] dan [floatingLabel] = false
 * menampilkan label sebagai teks petunjuk di dalam kotak.
 */
@Composable
fun CustomInput(
    value: String = "",
    onValueChange: (String) -> Unit = {},
    label: String? = null,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    textAlign: TextAlign? = null,
    onFocusChanged: ((FocusState) -> Unit)? = null,
    focusRequester: FocusRequester? = null,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    singleLine: Boolean = true,
    isPassword: Boolean = false,
    maxLength: Int? = null,
    fontSize: Int? = null,
    fontWeight: FontWeight? = null,
    backgroundColor: Color? = null,
    compact: Boolean = false,
    isSearchBar: Boolean = false,
    showClearButton: Boolean? = null,
    selectAllOnFocus: Boolean = false,
    alwaysShowPlaceholder: Boolean = false,
    floatingLabel: Boolean = true,
    contentDescription: String? = null,
    tooltip: String? = null,
    supportingText: String? = null,
    inputData: String? = null,
    valueChange: ((String) -> Unit)? = null,
    labelText: String? = null,
    lbl: String? = null,
    mod: Modifier? = null,
    placeholderText: String? = null,
    phaTxt: String? = null,
    leading: (@Composable () -> Unit)? = null,
    customIcon: (@Composable () -> Unit)? = null,
    trailingContent: (@Composable () -> Unit)? = null,
    ta: TextAlign? = null,
    isReadOnly: Boolean = false,
    size: Int? = null,
    isPhoneLandscape: Boolean = false,
    accessibilityLabel: String? = null,
    accessibilityDescription: String? = null,
    contentDescriptionFor: String? = null,
    searchContentDescription: String? = null,
    descCustomIcon: String? = null,
    description: String? = null,
    tooltipText: String? = null,
    tips: String? = null,
    assistiveText: String? = null,
    helperText: String? = null,
    helper: String? = null,
    hint: String? = null,
) {
    // Aliases resolve left to right: inputData wins over value, and valueChange over
    // onValueChange. The other alias groups below follow the same rule.
    val teks = inputData ?: value
    val ubah = valueChange ?: onValueChange
    // An empty label counts as no label; CommonInputField, for instance, passes "".
    val judul = (labelText ?: lbl ?: label)?.takeIf { it.isNotEmpty() }
    val petunjuk = placeholder ?: placeholderText ?: phaTxt
    // labelDiDalam moves the label into the placeholder slot, where it shows only while the field
    // is empty. An explicit placeholder still takes precedence over it.
    val labelDiDalam = alwaysShowPlaceholder || !floatingLabel
    // The first non-null help-text alias becomes the tooltip, with description checked last.
    val tip = tooltip ?: tooltipText ?: tips ?: supportingText ?: assistiveText ?: helperText ?: helper ?: hint ?: description
    val desk = contentDescription ?: accessibilityLabel ?: accessibilityDescription ?: contentDescriptionFor
        ?: searchContentDescription ?: descCustomIcon
    // A search bar gets the magnifier only when no leading icon is given under any alias.
    val ikonDepan = leadingIcon ?: leading ?: customIcon
        ?: if (isSearchBar) ({ Icon(Icons.Default.Search, null, Modifier.size(18.dp)) }) else null
    // The clear button appears when requested, or by default for a search bar, and only while
    // there is text and the field is editable; pressing it sends "" to the caller.
    val tombolHapus = (showClearButton ?: isSearchBar) && teks.isNotEmpty() && enabled && !(readOnly || isReadOnly)
    val ikonBelakang = trailingIcon ?: trailingContent
        ?: if (tombolHapus) ({ CustomIconButton(Icons.Default.Clear, { ubah("") }, contentDescription = "Hapus isian", size = 28.dp) }) else null
    // Isian menyimpan seleksinya sendiri; teks dari pemanggil tetap yang berlaku.
    var tfv by remember { mutableStateOf(TextFieldValue(teks)) }
    // While the caller's text equals what this field last held, the stored selection is kept. Any
    // outside change replaces it with the caller's text and puts the caret at the end.
    val tampil = if (tfv.text == teks) tfv else TextFieldValue(teks, TextRange(teks.length))
    // Select-all is deferred to an effect that runs after the focus event. The flag is reset there
    // so the next focus can trigger it again.
    var pilihSemua by remember { mutableStateOf(false) }
    LaunchedEffect(pilihSemua) {
        // The selection covers the whole current text, from 0 to its length.
        if (pilihSemua) { tfv = tampil.copy(selection = TextRange(0, tampil.text.length)); pilihSemua = false }
    }
    // The tooltip wrapper receives the resolved modifier and passes it back as m, to which the
    // focus and description modifiers are added. An edit that would exceed maxLength is dropped
    // whole and the previous value kept, so a long paste is rejected rather than cut. The caller
    // is told only when the text itself changes, not on caret moves.
    DenganTooltip(tip, mod ?: modifier) { m ->
        KotakIsian(
            teks = tampil,
            onTeks = { baru ->
                val dipotong = if (maxLength != null && baru.text.length > maxLength) tampil else baru
                tfv = dipotong
                if (dipotong.text != teks) ubah(dipotong.text)
            },
            modifier = m
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .onFocusChanged { fs ->
                    if (selectAllOnFocus && fs.isFocused) pilihSemua = true
                    // The caller's focus callback runs on every focus change, after the select-all
                    // flag is set.
                    onFocusChanged?.invoke(fs)
                }
                .deskripsi(desk),
            label = if (labelDiDalam) null else judul,
            placeholder = petunjuk ?: if (labelDiDalam) judul else null,
            enabled = enabled,
            readOnly = readOnly || isReadOnly,
            singleLine = singleLine,
            compact = compact || isPhoneLandscape,
            fontSize = fontSize ?: size,
            fontWeight = fontWeight,
            textAlign = textAlign ?: ta,
            visualTransformation = if (isPassword) PasswordVisualTransformation() else visualTransformation,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            leadingIcon = ikonDepan,
            trailingIcon = ikonBelakang,
            containerColor = backgroundColor,
        )
    }
}

/** Isian ringkas dengan teks petunjuk; [floatingLabel] false = tanpa label mengambang. */
@Composable
fun CommonInputField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    floatingLabel: Boolean = true,
) = CustomInput(value, onValueChange, "", modifier, placeholder = placeholder, floatingLabel = floatingLabel, compact = true)

/**
 * Pilihan dari daftar. [value] adalah nilai terpilih; bila [optionValues] diberikan, daftar
 * menampilkan [options] tetapi melaporkan nilai yang sejajar. Memilih butir memanggil semua
 * penangan pilihan yang diberikan. Bila [onTextChange] ada, kotak bisa diketik untuk menyaring
 * butir (dicocokkan dengan [filterItems] bila ada). Enter memanggil [onDone] (atau [onNext]),
 * Tab memanggil [onTabNext].
 */
@Composable
fun CustomExposedDropdown(
    value: String = "",
    label: String = "",
    options: List<String> = emptyList(),
    onValueChange: ((String) -> Unit)? = null,
    modifier: Modifier = Modifier,
    optionValues: List<String>? = null,
    placeholder: String? = null,
    focusRequester: FocusRequester? = null,
    fontSize: Int? = null,
    onFocusChanged: ((FocusState) -> Unit)? = null,
    onDone: (() -> Unit)? = null,
    onNext: (() -> Unit)? = null,
    onTabNext: (() -> Unit)? = null,
    onTextChange: ((String) -> Unit)? = null,
    filterItems: List<String>? = null,
    contentDescription: String? = null,
    selectedValue: String? = null,
    selected: String? = null,
    items: List<String>? = null,
    menuItems: List<String>? = null,
    itemValues: List<String>? = null,
    onSelected: ((String) -> Unit)? = null,
    onOptionSelected: ((String) -> Unit)? = null,
    onValueSelected: ((String) -> Unit)? = null,
    onSelectedChange: ((String) -> Unit)? = null,
    onItemSelected: ((String) -> Unit)? = null,
    hint: String? = null,
    tooltipText: String? = null,
    helperText: String? = null,
    helpText: String? = null,
    helper: String? = null,
    supportingText: String? = null,
    assistiveText: String? = null,
) {
    // Display labels and reported values are parallel lists matched by index; items and menuItems
    // override options.
    val label2 = items ?: menuItems ?: options
    val nilai2 = optionValues ?: itemValues
    val terpilih = selectedValue ?: selected ?: value
    // The selected value is shown as its label. With values ["1","2"] and labels
    // ["Tunai","Kartu"], value "2" shows "Kartu". A value not in the list, or the absence of a
    // value list, shows the raw value.
    val tampilTerpilih = nilai2?.indexOf(terpilih)?.takeIf { it >= 0 }?.let { label2.getOrNull(it) } ?: terpilih
    val tip = tooltipText ?: hint ?: helperText ?: helpText ?: helper ?: supportingText ?: assistiveText
    var buka by remember { mutableStateOf(false) }
    // ketikan is null while the user is not typing, and the box then shows the selected label.
    var ketikan by remember { mutableStateOf<String?>(null) }
    var sorot by remember { mutableStateOf(0) }
    // Blank typing counts as no filter, so every item shows.
    val saring = ketikan?.takeIf { it.isNotBlank() }
    // tampil holds indices into label2 rather than labels, so a pick in the filtered menu maps
    // back to the right value. When filterItems is given, it supplies the text matched at the same
    // index.
    val tampil = label2.indices.filter { i ->
        saring == null || (filterItems?.getOrNull(i) ?: label2[i]).contains(saring, ignoreCase = true)
    }
    fun pilih(i: Int) {
        // Falls back to the label when there is no value list or the value list is shorter than
        // the labels.
        val v = nilai2?.getOrNull(i) ?: label2[i]
        // Every non-null selection handler is called with the same value, in this fixed order.
        listOfNotNull(onValueChange, onSelected, onOptionSelected, onValueSelected, onSelectedChange, onItemSelected)
            .forEach { it(v) }
        buka = false
        // Clearing ketikan ends filtering and puts the chosen label back in the box.
        ketikan = null
    }
    val teks = ketikan ?: tampilTerpilih
    // Typing is possible only when onTextChange is given; otherwise onTeks is null and the box is
    // read-only. Each keystroke resets the highlight to the first row, opens the menu and forwards
    // the raw text.
    DenganTooltip(tip, modifier) { m ->
        KotakPilihan(
            teks = teks,
            onTeks = if (onTextChange == null) null else { baru -> ketikan = baru; sorot = 0; buka = true; onTextChange(baru) },
            pilihan = tampil.map { label2[it] },
            buka = buka,
            onBuka = { buka = it; if (it) sorot = 0 },
            sorot = sorot,
            onSorot = { sorot = it },
            onPilih = { pilih(tampil[it]) },
            onEnterTertutup = (onDone ?: onNext)?.let { a -> { a() } },
            onTab = onTabNext,
            modifier = m
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .onFocusChanged { fs -> onFocusChanged?.invoke(fs) }
                .deskripsi(contentDescription),
            label = label,
            placeholder = placeholder,
            fontSize = fontSize,
        )
    }
}

/**
 * Kotak isian dengan menu pilihan di bawahnya. Klik kotak atau panah membuka menu; panah
 * atas/bawah menggeser sorotan, Enter memilih (saat menu tertutup memanggil [onEnterTertutup]),
 * Esc menutup. Menu tidak mengambil fokus sehingga ketikan tetap masuk ke kotak.
 */
@Composable
internal fun KotakPilihan(
    teks: String,
    onTeks: ((String) -> Unit)?,
    pilihan: List<String>,
    buka: Boolean,
    onBuka: (Boolean) -> Unit,
    sorot: Int,
    onSorot: (Int) -> Unit,
    onPilih: (Int) -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null,
    placeholder: String? = null,
    fontSize: Int? = null,
    onEnterTertutup: (() -> Unit)? = null,
    onTab: (() -> Unit)? = null,
) {
    // Kotak menyimpan seleksinya sendiri; teks dari pemanggil tetap yang berlaku.
    var tfv by remember { mutableStateOf(TextFieldValue(teks, TextRange(teks.length))) }
    // The local selection survives only while its text equals teks; otherwise the caret goes to
    // the end of teks.
    val nilaiIsian = if (tfv.text == teks) tfv else TextFieldValue(teks, TextRange(teks.length))
    // The Box anchors the DropdownMenu under the text field.
    Box(modifier) {
        // The caller is notified only when the text changes, not when only the caret moves. With
        // onTeks null the field is read-only and nothing is reported.
        KotakIsian(
            teks = nilaiIsian,
            onTeks = { baru -> tfv = baru; if (baru.text != teks) onTeks?.invoke(baru.text) },
            modifier = Modifier.fillMaxWidth()
                .pointerInput(buka) {
                    // The pointer handler restarts whenever buka changes, so the toggle below
                    // always reads the current value.
                    awaitEachGesture {
                        // The Initial pass sees the press before the text field handles it, so
                        // taps on an editable field also toggle the menu.
                        awaitFirstDown(pass = PointerEventPass.Initial)
                        // Only a completed tap toggles the menu. A cancelled gesture makes
                        // waitForUpOrCancellation return null and leaves the menu as it is.
                        if (waitForUpOrCancellation(PointerEventPass.Initial) != null) onBuka(!buka)
                    }
                }
                .onPreviewKeyEvent { e ->
                    if (e.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Returning true consumes the key before the text field sees it, and false
                    // lets it through.
                    when (e.key) {
                        // Enter on an open, non-empty menu picks the highlighted row, clamped into
                        // range. Otherwise it runs onEnterTertutup and is consumed only if that
                        // exists, so the field keeps its normal Enter.
                        Key.Enter, Key.NumPadEnter ->
                            if (buka && pilihan.isNotEmpty()) { onPilih(sorot.coerceIn(0, pilihan.lastIndex)); true }
                            else { onEnterTertutup?.invoke(); onEnterTertutup != null }
                        // Down first opens the menu and, once it is open, moves one row, stopping
                        // at the last row.
                        Key.DirectionDown -> { if (!buka) onBuka(true) else onSorot((sorot + 1).coerceAtMost(pilihan.lastIndex)); true }
                        // Up acts, and is consumed, only while the menu is open.
                        Key.DirectionUp -> { if (buka) onSorot((sorot - 1).coerceAtLeast(0)); buka }
                        // Esc is consumed only when it actually closes the menu.
                        Key.Escape -> if (buka) { onBuka(false); true } else false
                        // Tab is left to normal focus movement unless onTab is given.
                        Key.Tab -> { onTab?.invoke(); onTab != null }
                        else -> false
                    }
                },
            label = label,
            placeholder = placeholder,
            readOnly = onTeks == null,
            fontSize = fontSize,
            trailingIcon = { Icon(Icons.Default.ArrowDropDown, "Buka pilihan") },
        )
        // The menu never shows for an empty list, even when buka is true. A dismiss request closes
        // it through onBuka, and focusable = false keeps key events going to the text field.
        DropdownMenu(
            expanded = buka && pilihan.isNotEmpty(),
            onDismissRequest = { onBuka(false) },
            properties = PopupProperties(focusable = false),
        ) {
            // Indices are positions in pilihan, which for CustomExposedDropdown is already the
            // filtered list. The row whose text equals teks is bold, and the highlighted row gets
            // a background.
            pilihan.forEachIndexed { i, p ->
                DropdownMenuItem(
                    text = { Text(p, fontWeight = if (p == teks) FontWeight.Bold else null) },
                    onClick = { onPilih(i) },
                    modifier = if (i == sorot) Modifier.background(MaterialTheme.colorScheme.surfaceVariant) else Modifier,
                )
            }
        }
    }
}

/**
 * Isian teks dengan saran: saran yang memuat teks ketikan tampil di bawahnya; memilih saran
 * mengganti isi dengan saran itu (kursor di akhir) lalu memanggil [onSelect]. Enter saat menu
 * tertutup memanggil [onImeAction].
 */
@Composable
fun CustomSuggestAppendDropdown(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    label: String,
    suggestions: List<String>,
    modifier: Modifier = Modifier,
    onSelect: ((String) -> Unit)? = null,
    onImeAction: (() -> Unit)? = null,
) {
    // Open state and highlight live here, while the text itself belongs to the caller.
    var buka by remember { mutableStateOf(false) }
    var sorot by remember { mutableStateOf(0) }
    // Suggestions are those containing the trimmed text, ignoring case; blank text shows them all.
    val cocok = suggestions.filter { value.text.isBlank() || it.contains(value.text.trim(), ignoreCase = true) }
    // Each keystroke is sent as a new TextFieldValue with the caret at the end, dropping any
    // selection the caller held, and reopens the menu at the first row. A pick replaces the whole
    // text with the suggestion, then calls onSelect and closes the menu.
    KotakPilihan(
        teks = value.text,
        onTeks = { baru -> onValueChange(TextFieldValue(baru, TextRange(baru.length))); sorot = 0; buka = true },
        pilihan = cocok,
        buka = buka,
        onBuka = { buka = it; if (it) sorot = 0 },
        sorot = sorot,
        onSorot = { sorot = it },
        onPilih = { i ->
            val s = cocok[i]
            onValueChange(TextFieldValue(s, TextRange(s.length)))
            onSelect?.invoke(s)
            buka = false
        },
        onEnterTertutup = onImeAction,
        modifier = modifier,
        label = label,
    )
}

/** Pilihan sederhana dari daftar teks dengan lebar tetap [width]. */
@Composable
fun SrDropdown(selected: String, options: List<String>, onSelected: (String) -> Unit, label: String = "", width: Dp = 200.dp) =
    CustomExposedDropdown(selected, label, options, onSelected, Modifier.width(width))

/** Isian teks yang juga bisa memilih dari [options]. */
@Composable
fun SrInputDropdown(
    value: String,
    onValueChange: (String) -> Unit,
    onOptionSelected: (String) -> Unit,
    options: List<String>,
    label: String = "",
    modifier: Modifier = Modifier,
) = CustomExposedDropdown(value, label, options, onOptionSelected, modifier, onTextChange = onValueChange)

/** Isian tanggal "yyyy-MM-dd" dengan tombol kalender. */
@Composable
fun CustomDateInput(value: String, onValueChange: (String) -> Unit, label: String, modifier: Modifier = Modifier) {
    // Dialog visibility is local to this field.
    var kalender by remember { mutableStateOf(false) }
    // Typed text goes to the caller unchanged; the placeholder only hints at the expected form.
    CustomInput(
        value, onValueChange, label, modifier, placeholder = "yyyy-MM-dd",
        trailingIcon = { CustomIconButton(Icons.Default.DateRange, { kalender = true }, contentDescription = "Pilih tanggal", size = 28.dp) },
    )
    // A date picked in the dialog is passed straight to onValueChange and then the dialog is
    // closed. Dismissing it closes it without any change.
    if (kalender) PilihTanggalDialog(value, onDismiss = { kalender = false }) { onValueChange(it); kalender = false }
}
