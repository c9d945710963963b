/*
 * Shared buttons: a filled button, an outlined button and a round icon button. Many alias
 * parameter names collapse through elvis chains into one value before anything is drawn. Each
 * button passes its tooltip text and the caller's modifier to DenganTooltip, which puts that
 * modifier on the outermost element and hands back a separate modifier for the button itself.
 * Filled buttons take colours from their variant unless explicit colours override them, and black
 * or white text is chosen by luminance over an explicit background. Filled and outlined buttons
 * share one row layout for the spinner, icon and label.
 */
package snr.keikopos.global

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.successSoft

// Tombol bersama. Pemanggil menamai argumen yang sama dengan beberapa nama (mis. tooltip,
// tooltipText, helperText); semua nama itu diterima dan dipetakan ke satu arti.

/**
 * Membungkus [content] dengan tooltip teks bila [teks] tidak kosong. [modifier] pemanggil (berat,
 * lebar, ...) dipasang pada elemen terluar: pada bungkus tooltip, atau pada isi bila tanpa tooltip;
 * [content] menerima modifier untuk elemennya sendiri.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DenganTooltip(teks: String?, modifier: Modifier = Modifier, content: @Composable (Modifier) -> Unit) {
    // Blank or null text adds no wrapper at all, so the content receives the caller's modifier
    // directly.
    if (teks.isNullOrBlank()) { content(modifier); return }
    // TooltipArea mengukur isinya tanpa batas minimum dari induk (mis. lebar dari berat di Row):
    // batas itu dicatat di bungkus lalu diberikan lagi kepada isi.
    val minInduk = remember { IntArray(2) }
    // The tooltip appears after the pointer rests on the content for 600 ms.
    TooltipArea(
        tooltip = {
            Surface(shape = RoundedCornerShape(4.dp), color = MaterialTheme.colorScheme.inverseSurface, shadowElevation = 2.dp) {
                Text(teks, Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = MaterialTheme.colorScheme.inverseOnSurface, style = MaterialTheme.typography.bodySmall)
            }
        },
        modifier = modifier.layout { m, c ->
            minInduk[0] = c.minWidth; minInduk[1] = c.minHeight
            // The wrapper passes the constraints through unchanged and takes exactly the size of
            // what it measured. Its only job is recording the minimums.
            m.measure(c).let { p -> layout(p.width, p.height) { p.place(0, 0) } }
        },
        delayMillis = 600,
        content = {
            content(Modifier.layout { m, c ->
                m.measure(c.copy(minWidth = minInduk[0].coerceAtMost(c.maxWidth), minHeight = minInduk[1].coerceAtMost(c.maxHeight)))
                    .let { p -> layout(p.width, p.height) { p.place(0, 0) } }
            })
        },
    )
}

/** Deskripsi aksesibilitas bila [teks] ada. */
internal fun Modifier.deskripsi(teks: String?): Modifier = if (teks == null) this else semantics { contentDescription = teks }

/** Warna tombol isi penuh. */
enum class CustomButtonVariant { Primary, Secondary, Success, Warning, Danger, Neutral }

/**
 * Returns the container colour and the content colour for a variant. Success and Warning use theme
 * extension colours with white content, and the rest use matching Material scheme pairs.
 */
@Composable
private fun warnaVarian(v: CustomButtonVariant): Pair<Color, Color> = with(MaterialTheme.colorScheme) {
    when (v) {
        CustomButtonVariant.Primary -> primary to onPrimary
        CustomButtonVariant.Secondary -> secondary to onSecondary
        CustomButtonVariant.Success -> successSoft to Color.White
        CustomButtonVariant.Warning -> orangeMaterial to Color.White
        CustomButtonVariant.Danger -> error to onError
        CustomButtonVariant.Neutral -> surfaceVariant to onSurfaceVariant
    }
}

/**
 * Shared button content. The leading slot shows a spinner while busy, otherwise the composable
 * icon, otherwise the vector icon. When the text is empty, no Text is composed, so spacedBy leaves
 * no trailing gap.
 */
@Composable
private fun IsiTombol(teks: String, icon: ImageVector?, sibuk: Boolean, ikonLain: (@Composable () -> Unit)? = null) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        when {
            // LocalContentColor here is the colour the enclosing button provides, so the spinner
            // matches the label colour.
            sibuk -> CircularProgressIndicator(Modifier.size(16.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
            ikonLain != null -> ikonLain()
            icon != null -> Icon(icon, null, Modifier.size(18.dp))
        }
        if (teks.isNotEmpty()) Text(teks, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Tombol isi penuh. Warna dari [variant] (bawaan Primary) kecuali [containerColor]/[contentColor]
 * diberikan. [isLoading] menampilkan putaran dan menonaktifkan tombol. Teks keterangan (tooltip,
 * helper, ...) tampil sebagai tooltip.
 */
@Composable
fun CustomButton(
    text: String = "",
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    variant: CustomButtonVariant = CustomButtonVariant.Primary,
    enabled: Boolean = true,
    isLoading: Boolean = false,
    containerColor: Color? = null,
    contentColor: Color? = null,
    tooltip: String? = null,
    leadingIcon: ImageVector? = null,
    label: String? = null,
    loading: Boolean = false,
    backgroundColor: Color? = null,
    primaryAction: Color? = null,
    onPrimaryAction: Color? = null,
    onCustomClick: (() -> Unit)? = null,
    tooltipText: String? = null,
    contentDescription: String? = null,
    accessibilityContentDescription: String? = null,
    description: String? = null,
    helper: String? = null,
    helperText: String? = null,
    additionalInfo: String? = null,
    supportingText: String? = null,
    catatan: String? = null,
) {
    // Aliases are resolved before delegating: label beats text, onCustomClick beats onClick, and
    // either loading flag makes the button busy. description feeds the tooltip chain, not the
    // accessibility text, which comes only from contentDescription or
    // accessibilityContentDescription.
    TombolPenuh(
        label ?: text, onCustomClick ?: onClick, modifier, icon ?: leadingIcon, null, variant, enabled, isLoading || loading,
        containerColor ?: backgroundColor ?: primaryAction, contentColor ?: onPrimaryAction,
        tooltip ?: tooltipText ?: helper ?: helperText ?: additionalInfo ?: supportingText ?: catatan ?: description,
        contentDescription ?: accessibilityContentDescription,
    )
}

/** Bentuk [CustomButton] dengan ikon depan berupa composable. */
@Composable
fun CustomButton(
    text: String,
    leadingIcon: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: CustomButtonVariant = CustomButtonVariant.Primary,
) = TombolPenuh(text, onClick, modifier, null, leadingIcon, variant, true, false, null, null, null, null)

/**
 * Filled button that both CustomButton forms delegate to. isi and konten are explicit container
 * and content colours; tip is the tooltip text and desc the accessibility description.
 */
@Composable
private fun TombolPenuh(
    teks: String, onClick: () -> Unit, modifier: Modifier, icon: ImageVector?, ikonLain: (@Composable () -> Unit)?,
    variant: CustomButtonVariant, enabled: Boolean, sibuk: Boolean, isi: Color?, konten: Color?, tip: String?, desc: String?,
) {
    // The variant pair is only a fallback, used for whichever colour is not given explicitly.
    val (latar, depan) = warnaVarian(variant)
    // Hanya warna teks yang diberi: latar dibuat lembut dari warna itu; hanya latar: teks kontras.
    val latarAkhir = isi ?: konten?.copy(alpha = 0.16f)?.compositeOver(MaterialTheme.colorScheme.surface) ?: latar
    // Tanpa teks dengan ikon: selebar ikon dan jaraknya saja. Batas minimum lebar bukan nol membuat
    // lebar minimum bawaan Button tidak berlaku; luas sentuh minimum juga tidak dipaksakan.
    val ikonSaja = teks.isEmpty() && (icon != null || ikonLain != null)
    // The caller's modifier goes to the tooltip wrapper when there is a tooltip. The button always
    // receives m, so weights or widths from the caller still reach it.
    DenganTooltip(tip, modifier) { m ->
        CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides if (ikonSaja) 0.dp else LocalMinimumInteractiveComponentSize.current) {
            // A busy button is disabled, which blocks repeat clicks while the spinner shows. The
            // content colour is konten if set, else the contrast colour of isi, else the
            // variant's. For example, a light isi such as yellow gets black text.
            Button(
                onClick = onClick,
                modifier = m.heightIn(min = 36.dp).then(if (ikonSaja) Modifier.widthIn(min = 1.dp) else Modifier).deskripsi(desc),
                enabled = enabled && !sibuk,
                shape = RoundedCornerShape(CommonUiDimens.cornerSm),
                colors = ButtonDefaults.buttonColors(containerColor = latarAkhir, contentColor = konten ?: if (isi != null) warnaTeksKontras(isi) else depan),
                contentPadding = PaddingValues(horizontal = if (ikonSaja) 8.dp else 14.dp, vertical = 6.dp),
            ) { IsiTombol(teks, icon, sibuk, ikonLain) }
        }
    }
}

/**
 * Tombol bergaris tepi. [useOutlinedBorder] false menghilangkan garis; [fullWidth] melebarkan
 * tombol; [compact] memperkecil tingginya. [showDefaultTooltip] memakai teks tombol sebagai
 * tooltip bila tidak ada keterangan lain.
 */
@Composable
fun CustomOutlinedButton(
    text: String = "",
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    color: Color? = null,
    containerColor: Color? = null,
    useOutlinedBorder: Boolean = true,
    fullWidth: Boolean = false,
    compact: Boolean = false,
    tooltip: String? = null,
    showDefaultTooltip: Boolean = false,
    imageVector: ImageVector? = null,
    leadingIcon: ImageVector? = null,
    contentColor: Color? = null,
    textColor: Color? = null,
    onCustomClick: (() -> Unit)? = null,
    contentDescription: String? = null,
    accessibilityLabel: String? = null,
    descIcon: String? = null,
    label: String? = null,
    tooltipText: String? = null,
    tooltipTitle: String? = null,
    helpText: String? = null,
    helperText: String? = null,
    additionalInfo: String? = null,
    supportingText: String? = null,
    description: String? = null,
    catatan: String? = null,
) {
    // One colour serves both the text and the border; the border is 70% alpha when enabled and
    // outlineVariant when disabled.
    val warna = color ?: contentColor ?: textColor ?: MaterialTheme.colorScheme.primary
    // catatan comes last here, after description, which differs from the CustomButton chain order.
    val tip = tooltip ?: tooltipText ?: tooltipTitle ?: helpText ?: helperText ?: additionalInfo ?: supportingText ?: description ?: catatan
    // label is used only as the accessibility description. The visible text always comes from
    // text.
    val desc = contentDescription ?: accessibilityLabel ?: descIcon ?: label
    // With showDefaultTooltip, the button text becomes the tooltip only when no other tooltip name
    // is set. An empty text still yields no tooltip, because blank text is skipped.
    DenganTooltip(tip ?: if (showDefaultTooltip) text else null, modifier) { m ->
        OutlinedButton(
            onClick = onCustomClick ?: onClick,
            modifier = m.then(if (fullWidth) Modifier.fillMaxWidth() else Modifier)
                .heightIn(min = if (compact) 30.dp else 36.dp)
                .deskripsi(desc),
            enabled = enabled,
            shape = RoundedCornerShape(CommonUiDimens.cornerSm),
            colors = ButtonDefaults.outlinedButtonColors(containerColor = containerColor ?: Color.Transparent, contentColor = warna),
            border = if (useOutlinedBorder) BorderStroke(1.dp, if (enabled) warna.copy(alpha = 0.7f) else MaterialTheme.colorScheme.outlineVariant) else null,
            contentPadding = if (compact) PaddingValues(horizontal = 10.dp, vertical = 2.dp) else PaddingValues(horizontal = 14.dp, vertical = 6.dp),
        ) { IsiTombol(text, icon ?: imageVector ?: leadingIcon, false) }
    }
}

/**
 * Tombol ikon bulat. Ukuran tombol dari [size] (nama lain: buttonSize, ukuran, ctlH,
 * touchTargetSize, sizeIcon, dan iconSize bila size tidak diberikan); jarak ikon ke tepi dari
 * [padding] (iconPadding, pad, atau iconSize bila size diberikan). [containerColor] memberi latar
 * penuh; [loading] menampilkan putaran. Teks keterangan tampil sebagai tooltip.
 */
@Composable
fun CustomIconButton(
    icon: ImageVector? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    tint: Color? = null,
    tooltip: String? = null,
    size: Dp? = null,
    padding: Dp? = null,
    enabled: Boolean = true,
    containerColor: Color? = null,
    loading: Boolean = false,
    testTag: String? = null,
    imageVector: ImageVector? = null,
    iconVector: ImageVector? = null,
    vector: ImageVector? = null,
    iconTint: Color? = null,
    color: Color? = null,
    contentColor: Color? = null,
    tintColor: Color? = null,
    iconColor: Color? = null,
    extraColor: Color? = null,
    warna: Color? = null,
    buttonSize: Dp? = null,
    ukuran: Dp? = null,
    ctlH: Dp? = null,
    touchTargetSize: Dp? = null,
    sizeIcon: Dp? = null,
    iconSize: Dp? = null,
    iconPadding: Dp? = null,
    pad: Dp? = null,
    isthinking: Boolean = false,
    description: String? = null,
    desc: String? = null,
    contentDesc: String? = null,
    iconDescription: String? = null,
    iconContentDescription: String? = null,
    semanticsTitle: String? = null,
    label: String? = null,
    text: String? = null,
    title: String? = null,
    prefix: String? = null,
    tooltipText: String? = null,
    tooltipDesc: String? = null,
    helpText: String? = null,
    helperText: String? = null,
    hint: String? = null,
    tipText: String? = null,
    supportingText: String? = null,
    sarana: String? = null,
    catatan: String? = null,
) {
    // The first non-null image name wins. When it is null and the button is not busy, the box is
    // an empty clickable circle.
    val gambar = icon ?: imageVector ?: iconVector ?: vector
    val warnaIkon = tint ?: iconTint ?: color ?: contentColor ?: tintColor ?: iconColor ?: extraColor ?: warna
        ?: MaterialTheme.colorScheme.onSurfaceVariant
    // With all size names unset, the button is 36dp. iconSize sits last in this chain, so it sizes
    // the button only when no earlier name is given.
    val ukuranTombol = size ?: buttonSize ?: ukuran ?: ctlH ?: touchTargetSize ?: sizeIcon ?: iconSize ?: 36.dp
    // When size is set, iconSize becomes the inner padding instead. For example, size 40dp with
    // iconSize 8dp gives 8dp padding and a 24dp icon. Without any padding name, the padding is 20%
    // of the button: 36dp gives 7.2dp and leaves 21.6dp for the icon.
    val jarak = padding ?: iconPadding ?: pad ?: (if (size != null) iconSize else null) ?: (ukuranTombol * 0.2f)
    // The first non-null of these names becomes the accessibility description, and the
    // visible-looking names text, title and prefix are used only here.
    val desk = contentDescription ?: description ?: desc ?: contentDesc ?: iconDescription ?: iconContentDescription
        ?: semanticsTitle ?: label ?: text ?: title ?: prefix
    // The tooltip never falls back to the content description, so an icon button shows a tooltip
    // only when one of these names is set.
    val tip = tooltip ?: tooltipText ?: tooltipDesc ?: helpText ?: helperText ?: hint ?: tipText ?: supportingText ?: sarana ?: catatan
    // Either flag makes the button busy, and a busy button ignores clicks.
    val sibuk = loading || isthinking
    // In the modifier chain, the clip comes before background and clickable, so both the fill and
    // the ripple stay circular. Padding is applied last, so the whole circle is clickable while
    // only the icon shrinks.
    DenganTooltip(tip, modifier) { m ->
        Box(
            m
                .size(ukuranTombol)
                .clip(CircleShape)
                .then(if (containerColor != null) Modifier.background(containerColor) else Modifier)
                .clickable(enabled = enabled && !sibuk, onClick = onClick)
                .then(if (testTag != null) Modifier.testTag(testTag) else Modifier)
                .deskripsi(desk)
                .padding(jarak),
            contentAlignment = Alignment.Center,
        ) {
            // The spinner and the icon fill the padded area. A disabled icon is drawn at 38% alpha
            // of its tint, while the spinner keeps the full tint.
            when {
                sibuk -> CircularProgressIndicator(Modifier.fillMaxSize(), color = warnaIkon, strokeWidth = 2.dp)
                gambar != null -> Icon(gambar, null, Modifier.fillMaxSize(),
                    tint = if (enabled) warnaIkon else warnaIkon.copy(alpha = 0.38f))
            }
        }
    }
}

/** Hitam atau putih, mana yang terbaca di atas [latar]. */
internal fun warnaTeksKontras(latar: Color): Color = if (latar.luminance() > 0.5f) Color.Black else Color.White
