/*
 * Builds one gallery section of button samples: a heading, then two rows of buttons showing
 * variants, states and an icon button. The heading's subtitle reads the control height and radius
 * from DesktopMetrics, so it follows those values. Every button has an empty click handler, so the
 * samples only show look and state.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomButtonVariant
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.DesktopMetrics

// Singleton holder for the Galeri komponen sheet.
// It holds the composable that lays out the button samples: a heading, then rows of
// primary, neutral, danger, disabled, loading and icon buttons. It uses JudulBagian from
// GaleriKomponenSheetKt, which lives in another file of this package.
@Suppress("ktlint:standard:class-naming")
internal object ComposableSingletons {
    /**
     * Initialised once with the object, so every reader gets the same lambda instance.
     */
    @Suppress("ktlint:standard:property-naming")
    val `lambda-1` =
        composableLambdaInstance(
            295622404,
            false,
            @Composable {
                // The subtitle inside keeps only the whole part of each Dp value, so a height of
                // 32.6 dp would read as 32.
                Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
                    // Section 2: button samples
                    JudulBagian(
                        judul = "2 · Tombol",
                        sub = "Di Desktop: tinggi ${DesktopMetrics.ctlH.value.toInt()} dp, radius ${DesktopMetrics.rCtl.value.toInt()} dp (sebelumnya 40/48 dp, radius 10-20 dp)",
                    )
                    // This spacer and the one between the rows use spacingSm, the same size as the
                    // horizontal gap inside each row.
                    Spacer(Modifier.height(CommonUiDimens.spacingSm))
                    // Top alignment lines up the tops of buttons that differ in height.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The three variants sit side by side for comparison, and pressing any of
                        // them does nothing.
                        CustomButton(text = "Simpan", onClick = {}, variant = CustomButtonVariant.Primary)
                        CustomButton(text = "Batal", onClick = {}, variant = CustomButtonVariant.Neutral)
                        CustomButton(text = "Hapus", onClick = {}, variant = CustomButtonVariant.Danger)
                    }
                    Spacer(Modifier.height(CommonUiDimens.spacingSm))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The disabled and loading states are shown through the enabled and
                        // loading flags of the same CustomButton.
                        CustomButton(text = "Nonaktif", onClick = {}, enabled = false)
                        CustomButton(text = "Memproses…", onClick = {}, loading = true)
                        // The icon button gets both a content description for accessibility and a
                        // tooltip.
                        CustomIconButton(
                            icon = Icons.Default.Close,
                            onClick = {},
                            contentDescription = "Contoh tombol ikon",
                            tooltip = "Tombol ikon — wajib punya penjelas",
                        )
                    }
                }
            },
        )
}
