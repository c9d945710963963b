/*
 * Renders two settings pickers, one for visual Style and one for display mode, as rows of
 * selectable cards with small previews. Each picker keeps a fixed list of OpsiGaya keys,
 * lowercases the incoming value and marks the card whose key equals it. A click only reports that
 * key through onPilih and holds no state of its own, so the selection changes only when the caller
 * passes the new value back in. Both pickers draw every option with KartuGaya, which adds the
 * frame and title and hands the key to MiniPratinjauGaya to draw a per-key wireframe in the
 * current MaterialTheme colors.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.theme.cleanDarkPrimary
import snr.keikopos.theme.cleanLightPrimary
import snr.keikopos.theme.garisLembut
import snr.keikopos.theme.garisTegas
import snr.keikopos.theme.glassLightPrimary
import snr.keikopos.theme.glassPrimary
import snr.keikopos.theme.iosDarkPrimary
import snr.keikopos.theme.iosLightPrimary
import snr.keikopos.theme.isianLembut
import snr.keikopos.theme.isianTegas

/**
 * Pemilih Style (Material/iOS/Glass/Clean) — kartu pilihan dengan pratinjau mini.
 * Pilihan aktif diberi bingkai tebal + isian lembut warna utama.
 */
@Composable
fun PemilihGaya(styleVariant: String, onPilih: (String) -> Unit) {
    // Built once with no remember keys; the keys are lowercase so they can match the lowercased
    // aktif value.
    val gaya = remember {
        listOf(
            OpsiGaya("material", "Material"),
            OpsiGaya("ios", "iOS"),
            OpsiGaya("glass", "Glass"),
            OpsiGaya("clean", "Clean"),
        )
    }
    // Lowercasing lets "iOS" or "IOS" select the "ios" card; a value that matches no key leaves
    // every card unselected.
    val aktif = styleVariant.lowercase()
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
    ) {
        Column {
            Text("Style", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Medium)
            Text(
                "Bentuk kartu, sudut, dan kerapatan tampilan. Pratinjau kecil di tiap pilihan " +
                    "menunjukkan bedanya sekilas.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
            // Column count comes from the width this box may take: 300.dp gives 2 per row (two
            // rows of 2), 500.dp gives 3 (rows of 3 and 1), and 800.dp or more gives 4 in one row.
            val perBaris = if (maxWidth < 360.dp) 2 else if (maxWidth < 720.dp) 3 else 4
            Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                // chunked cuts the four options into rows of perBaris, so only the last row can be
                // shorter.
                gaya.chunked(perBaris).forEach { baris ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each card and each trailing Spacer take weight 1, so with perBaris 3 the
                        // lone fourth card gets a third of the row, as wide as the cards above it.
                        baris.forEach { opsi ->
                            val terpilih = opsi.kunci == aktif
                            // The click lambda is remembered per onPilih and option, so the same
                            // instance is reused across recompositions until either of them
                            // changes.
                            KartuGaya(
                                opsi = opsi,
                                aktif = terpilih,
                                onClick = remember(onPilih, opsi) { { onPilih(opsi.kunci) } },
                                modifier = Modifier.weight(1f),
                            )
                        }
                        // Isi sel kosong agar lebar kartu di baris terakhir tetap sama.
                        repeat(perBaris - baris.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
    }
}

/**
 * Pemilih Mode Tampilan — Standar (kartu) vs Desktop (papan kerja padat). Pratinjau mini tiap
 * kartu memberi tahu bentuknya sekilas.
 */
@Composable
fun PemilihModeTampilan(mode: String, onPilih: (String) -> Unit) {
    // Only two options, so there is no width-based wrapping and both cards split one row equally.
    val pilihan = remember {
        listOf(
            OpsiGaya("standar", "Standar"),
            OpsiGaya("desktop", "Desktop"),
        )
    }
    // Matching works as in PemilihGaya: the value is lowercased and compared with "standar" and
    // "desktop".
    val aktif = mode.lowercase()
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
    ) {
        Column {
            Text("Mode Tampilan", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Medium)
            Text(
                "Desktop = papan kerja padat (sidebar + tabel) untuk komputer. Standar = kartu " +
                    "seperti di layar sentuh. Warnanya mengikuti Style di atas.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
            verticalAlignment = Alignment.Top,
        ) {
            pilihan.forEach { opsi ->
                val terpilih = opsi.kunci == aktif
                KartuGaya(
                    opsi = opsi,
                    aktif = terpilih,
                    onClick = remember(onPilih, opsi) { { onPilih(opsi.kunci) } },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/** Kartu pilihan satu opsi: pratinjau mini di atas + judul di bawah; aktif = bingkai tebal. */
@Composable
private fun KartuGaya(
    opsi: OpsiGaya,
    aktif: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One shape is used for the clip and the border, so the outline follows the rounded fill
    // exactly.
    val bentuk = RoundedCornerShape(CommonUiDimens.cornerSm)
    // Modifier order matters here: clip comes before background so the fill is rounded, and
    // clickable sits before padding so the whole card, padding included, takes the tap.
    Column(
        modifier = modifier
            .clip(bentuk)
            .background(
                if (aktif) isianLembut(MaterialTheme.colorScheme.primary)
                else isianTegas(MaterialTheme.colorScheme.surfaceVariant),
            )
            .border(
                width = if (aktif) 2.dp else 1.dp,
                color = if (aktif) MaterialTheme.colorScheme.primary
                else garisLembut(MaterialTheme.colorScheme.outline),
                shape = bentuk,
            )
            .clickable(onClick = onClick)
            .padding(CommonUiDimens.spacingXs),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The preview receives the raw key; "standar" matches no branch there and so shows the
        // Material preview.
        MiniPratinjauGaya(opsi.kunci, Modifier.fillMaxWidth().height(38.dp))
        Text(
            opsi.judul,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            fontWeight = if (aktif) FontWeight.Bold else FontWeight.Normal,
            color = if (aktif) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Wireframe mini khas tiap Style: warna diambil dari MaterialTheme yang aktif (ikut Light/Dark),
 * sementara bentuk (sudut/dekorasi) ditentukan oleh struktur komposisi tiap Style.
 */
@Composable
private fun MiniPratinjauGaya(kunci: String, modifier: Modifier = Modifier) {
    // Dark is judged by the luminance of the theme's background color, so the preview follows the
    // theme actually applied rather than a separate flag.
    val gelap = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val permukaan = MaterialTheme.colorScheme.surface
    val redup = MaterialTheme.colorScheme.surfaceVariant
    // Half-transparent outline used only by the "clean" preview's border.
    val garis = MaterialTheme.colorScheme.outline.copy(alpha = 0.45f)
    // Aksen khas per Style; selain itu memakai warna utama tema.
    val aksen = when (kunci) {
        "ios" -> if (gelap) iosDarkPrimary else iosLightPrimary
        "clean" -> if (gelap) cleanDarkPrimary else cleanLightPrimary
        "glass" -> if (gelap) glassPrimary else glassLightPrimary
        else -> MaterialTheme.colorScheme.primary
    }
    // Any key other than ios, clean and glass, including "desktop", takes its accent from the
    // theme's primary color.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // One wireframe per key; any key not listed, such as "material" or "standar", falls to the
        // last branch.
        when (kunci) {
            "ios" -> Row(
                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp))
                    .background(permukaan).padding(5.dp),
                horizontalArrangement = Arrangement.spacedBy(3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Three equal-weight 8.dp pills in a rounded 12.dp tile; only the first one is
                // filled with the accent.
                Box(Modifier.weight(1f).height(8.dp).clip(RoundedCornerShape(6.dp)).background(aksen))
                Box(Modifier.weight(1f).height(8.dp).clip(RoundedCornerShape(6.dp)).background(redup))
                Box(Modifier.weight(1f).height(8.dp).clip(RoundedCornerShape(6.dp)).background(redup))
            }

            "clean" -> Box(
                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(4.dp))
                    .border(1.dp, garis, RoundedCornerShape(4.dp)),
            ) {
                // A 4.dp accent strip pinned to the top edge; only its top corners are rounded so
                // it sits inside the 4.dp outline.
                Box(
                    Modifier.align(Alignment.TopCenter).fillMaxWidth().height(4.dp)
                        .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 4.dp)).background(aksen),
                )
            }

            "glass" -> Box(
                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp))
                    .background(isianTegas(aksen))
                    .border(1.dp, garisTegas(aksen), RoundedCornerShape(8.dp)),
            ) {
                // Padding is applied before fillMaxWidth(0.5f), so the bar takes half of the width
                // left after the 6.dp inset, not half of the tile.
                Box(
                    Modifier.align(Alignment.TopStart).padding(6.dp).fillMaxWidth(0.5f)
                        .height(5.dp).clip(RoundedCornerShape(3.dp)).background(aksen),
                )
            }

            // Mode Desktop (bukan Style): papan datar bertabel.
            "desktop" -> Column(
                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(3.dp)).background(permukaan),
            ) {
                // A 7.dp tinted header bar, then four 4.dp rows; rows 0 and 2 are tinted and rows
                // 1 and 3 stay plain, which draws a striped table.
                Box(Modifier.fillMaxWidth().height(7.dp).background(isianTegas(aksen)))
                repeat(4) { baris ->
                    Box(
                        Modifier.fillMaxWidth().height(4.dp)
                            .background(if (baris % 2 == 0) isianTegas(redup) else permukaan),
                    )
                }
            }

            else -> Column( // Material: kartu datar membulat yang tenang
                modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(6.dp))
                    .background(permukaan).padding(5.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // A 70%-wide accent bar sits above a full-width muted line, centered vertically in
                // the tile by the Column arrangement.
                Box(Modifier.fillMaxWidth(0.7f).height(9.dp).clip(RoundedCornerShape(6.dp)).background(aksen))
                Spacer(Modifier.height(3.dp))
                Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(6.dp)).background(redup))
            }
        }
    }
}
