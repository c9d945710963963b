/*
 * Shared Compose building blocks for screens. CommonSurfaceCard is the base that the expandable,
 * empty-state and menu cards wrap, so its rounded shape, thin border, shadow and inner padding
 * carry through to all of them. Colours are read from MaterialTheme and KeikoTheme at composition
 * time, and most spacing and corner sizes come from CommonUiDimens. Where a function accepts
 * several parameter names for one meaning, an elvis chain resolves them, and the first non-null
 * name in the chain wins.
 */
package snr.keikopos.global

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.theme.KeikoTheme
import snr.keikopos.theme.StatusRona
import snr.keikopos.theme.isianTegas

/** Kartu permukaan bertepi tipis; [onClick] membuatnya bisa diklik. Isi disusun vertikal. */
@Composable
fun CommonSurfaceCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    color: Color? = null,
    containerColor: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape object is used for the clip, the Surface shape and the border, so the three
    // outlines match.
    val bentuk = RoundedCornerShape(CommonUiDimens.cornerMd)
    // The clip comes before clickable, so the press ripple stays inside the rounded corners. When
    // onClick is null, no click handling is attached. For the colour, color beats containerColor,
    // and the theme surface is used when both are null.
    Surface(
        modifier = modifier.clip(bentuk).then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        shape = bentuk,
        color = color ?: containerColor ?: MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, KeikoTheme.extraColors.surfaceBorder),
        shadowElevation = 1.dp,
    ) { Column(Modifier.padding(CommonUiDimens.spacingMd), content = content) }
}

/** Latar layar penuh dengan gradasi lembut dari warna latar ke warna primer yang sangat pudar. */
@Composable
fun CommonGradientBackground(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    // The primary colour at 4% alpha is composited over the background to make an opaque tint. The
    // gradient runs from the plain background at the top to that faint primary tint at the bottom.
    val latar = MaterialTheme.colorScheme.background
    Box(
        modifier.fillMaxSize().background(Brush.verticalGradient(listOf(latar, MaterialTheme.colorScheme.primary.copy(alpha = 0.04f).compositeOver(latar)))),
        content = content,
    )
}

/** Seperti [CommonGradientBackground]; saat tab dokumen dipakai ([pakaiTab]) latarnya polos. */
@Composable
fun CommonGradientBackgroundAdaptive(pakaiTab: Boolean, modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    // With pakaiTab true the background is the flat theme background and no gradient is drawn.
    // Otherwise the call is forwarded to CommonGradientBackground with the same modifier and
    // content.
    if (pakaiTab) Box(modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), content = content)
    else CommonGradientBackground(modifier, content)
}

/**
 * Kartu berjudul yang bisa dibuka-tutup. Klik judul memanggil [onToggle] atau
 * [onExpandedChange] dengan keadaan baru. [isDarkCollapsed] menampilkan kepala berwarna gelap.
 */
@Composable
fun CommonExpandableCard(
    title: String,
    isExpanded: Boolean,
    modifier: Modifier = Modifier,
    onToggle: (() -> Unit)? = null,
    onExpandedChange: ((Boolean) -> Unit)? = null,
    isDarkCollapsed: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The card keeps no expanded state of its own. The caller owns isExpanded and must change it
    // in onToggle or onExpandedChange, otherwise clicking the header has no visible effect.
    CommonSurfaceCard(modifier) {
        // The dark header is shown only while the card is collapsed. Once expanded, it returns to
        // the normal surface colours even when isDarkCollapsed is true.
        val gelap = isDarkCollapsed && !isExpanded
        // Clicking calls both callbacks when both are given. onExpandedChange receives the
        // opposite of the current isExpanded, for example false when the card is open.
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(CommonUiDimens.cornerSm))
                .then(if (gelap) Modifier.background(MaterialTheme.colorScheme.inverseSurface) else Modifier)
                .clickable { onToggle?.invoke(); onExpandedChange?.invoke(!isExpanded) }
                .padding(vertical = CommonUiDimens.spacingXs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall,
                color = if (gelap) MaterialTheme.colorScheme.inverseOnSurface else MaterialTheme.colorScheme.onSurface)
            Icon(if (isExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore, if (isExpanded) "Tutup" else "Buka",
                tint = if (gelap) MaterialTheme.colorScheme.inverseOnSurface else MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Collapsed cards do not compose their content at all, so any state remembered inside the
        // content is dropped when the card closes.
        if (isExpanded) content()
    }
}

/** Kartu keadaan kosong dengan ikon dan [message]. */
@Composable
fun CommonEmptyStateCard(message: String, modifier: Modifier = Modifier) {
    // fillMaxWidth is appended to the caller's modifier, so the empty card always stretches across
    // its parent.
    CommonSurfaceCard(modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(CommonUiDimens.spacingLg), horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            Icon(Icons.Default.Inbox, null, Modifier.size(36.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(message, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Pita pesan galat. */
@Composable
fun CommonErrorBanner(message: String, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(CommonUiDimens.cornerSm))
            .background(MaterialTheme.colorScheme.errorContainer).padding(CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.ErrorOutline, null, tint = MaterialTheme.colorScheme.onErrorContainer)
        Text(message, color = MaterialTheme.colorScheme.onErrorContainer, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Daftar bergulir dengan jarak antar baris standar. */
@Composable
fun CommonScrollableList(
    modifier: Modifier = Modifier,
    listState: LazyListState = rememberLazyListState(),
    content: LazyListScope.() -> Unit,
) = LazyColumn(modifier, listState, verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), content = content)

/**
 * Badge teks kecil. Warna aksen (teks dan tepi) dari [color] atau nama lainnya, atau dari
 * [rona]; isian dari [containerColor], selain itu aksen yang dipudarkan. Teks keterangan tampil
 * sebagai tooltip.
 */
@Composable
fun BadgeBox(
    text: String,
    color: Color? = null,
    containerColor: Color? = null,
    fontSize: TextUnit = 11.sp,
    fontWeight: FontWeight? = null,
    tooltip: String? = null,
    rona: StatusRona? = null,
    maxLines: Int = 1,
    modifier: Modifier = Modifier,
    variant: StatusRona? = null,
    warna: Color? = null,
    accent: Color? = null,
    accentColor: Color? = null,
    bg: Color? = null,
    bgColor: Color? = null,
    textSize: TextUnit? = null,
    weight: FontWeight? = null,
    isBold: FontWeight? = null,
    tooltipText: String? = null,
    tipText: String? = null,
    helpMessage: String? = null,
    keteranganBadge: String? = null,
    contentDescription: String? = null,
    description: String? = null,
    desc: String? = null,
    sarana: String? = null,
) {
    // The accent sets the text and the border colour. The chain checks color, warna, accent,
    // accentColor, bg and bgColor in that order, then the ink of rona (or variant when rona is
    // null), and finally the theme primary.
    val aksen = color ?: warna ?: accent ?: accentColor ?: bg ?: bgColor ?: (rona ?: variant)?.ink ?: MaterialTheme.colorScheme.primary
    // Tooltip text also resolves by first non-null name. Only a non-blank result shows a tooltip,
    // because DenganTooltip skips blank text.
    val tip = tooltip ?: tooltipText ?: tipText ?: helpMessage ?: keteranganBadge ?: description ?: desc ?: sarana
    val bentuk = RoundedCornerShape(4.dp)
    // The text colour switches to warnaTeksKontras(containerColor) only when containerColor is set
    // and none of color, warna, accent or accentColor is. For example, containerColor black with
    // rona set gives white text, while the border still uses the rona ink at half alpha.
    DenganTooltip(tip, modifier) { m ->
        Text(
            text,
            m
                .clip(bentuk)
                .background(containerColor ?: isianTegas(aksen))
                .border(1.dp, aksen.copy(alpha = 0.5f), bentuk)
                .padding(horizontal = 6.dp, vertical = 1.dp)
                .deskripsi(contentDescription),
            color = if (containerColor != null && (color ?: warna ?: accent ?: accentColor) == null) warnaTeksKontras(containerColor) else aksen,
            fontSize = textSize ?: fontSize,
            fontWeight = fontWeight ?: weight ?: isBold,
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Kartu menu: ikon berwarna, judul, keterangan dan badge; klik membuka menunya. */
@Composable
fun MenuCard(
    title: String,
    description: String,
    badges: List<String> = emptyList(),
    onClick: () -> Unit,
    icon: ImageVector? = null,
    color: Color? = null,
    iconVector: ImageVector? = null,
    accentColor: Color? = null,
) {
    // The accent colours the icon, the icon tile fill via isianTegas, and every badge on the card.
    val aksen = color ?: accentColor ?: MaterialTheme.colorScheme.primary
    CommonSurfaceCard(Modifier.fillMaxWidth(), onClick = onClick) {
        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd), verticalAlignment = Alignment.CenterVertically) {
            // The 40dp tile is drawn even when both icon and iconVector are null; it is then just
            // an empty coloured square.
            Box(Modifier.size(40.dp).clip(RoundedCornerShape(CommonUiDimens.cornerMd)).background(isianTegas(aksen)), contentAlignment = Alignment.Center) {
                (icon ?: iconVector)?.let { Icon(it, null, tint = aksen) }
            }
            Column(Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (badges.isNotEmpty()) Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each badge gets the accent as its color argument, so badges always take the
                    // card's accent rather than a per-badge colour.
                    badges.forEach { BadgeBox(it, aksen) }
                }
            }
        }
    }
}

/** Tanda logo: kotak bersudut bulat berwarna primer dengan huruf "K". */
@Composable
fun KeikoLogoMark(size: Dp = 32.dp, contentDescription: String? = null, modifier: Modifier = Modifier) {
    // The corner radius scales with size: the default 32dp gives 8dp corners.
    Box(
        modifier.size(size).clip(RoundedCornerShape(size * 0.25f)).background(MaterialTheme.colorScheme.primary).deskripsi(contentDescription),
        contentAlignment = Alignment.Center,
    ) {
        // The font size is 55% of the mark's dp value taken as sp, so 32dp gives 17.6sp.
        Text("K", color = MaterialTheme.colorScheme.onPrimary, fontWeight = FontWeight.Black, fontSize = (size.value * 0.55f).sp)
    }
}

/** Logo dengan nama [brand] di sampingnya; tanda setinggi [ukuran], teks sebesar [ukuranTeks]. */
@Composable
fun KeikoLogo(modifier: Modifier = Modifier, ukuran: Dp = 22.dp, ukuranTeks: TextUnit = 14.sp, brand: String) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only the size is passed to the mark, so its content description stays null and the brand
        // Text carries the readable name.
        KeikoLogoMark(ukuran)
        Text(brand, fontSize = ukuranTeks, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface, maxLines = 1)
    }
}

/** Aksen biru untuk kepala kartu informasi. */
val BlueAccent = Color(0xFF1E88E5)
