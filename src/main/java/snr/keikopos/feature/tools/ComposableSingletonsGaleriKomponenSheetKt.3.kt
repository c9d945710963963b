/*
 * Builds the fifth section of a component gallery sheet: a padded column with a heading from
 * JudulBagian, a small spacer, then a row of two CommonSurfaceCard instances sharing the width
 * equally. The contents of both cards are composable lambdas held in the object's fields. Each is
 * created once, when the object initializes, and every composition of the section reuses the same
 * instance. The heading text includes DesktopMetrics.rCard as a whole number of dp.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.DesktopMetrics

object ComposableSingletonsGaleriKomponenSheetKt {
  /**
   * The unchecked cast lets the value returned by composableLambdaInstance be stored and passed on
   * as a plain Function2 over Composer and Int, which is what the card's content parameter
   * receives here.
   */
  @Suppress("UNCHECKED_CAST")
  private val lambda_1724706436: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = 1724706436,
      tracked = false,
      block = { c: Composer, i: Int -> lambda_1724706436_lambda_0(c, i) }
  ) as Function2<Composer, Int, Unit>

  /**
   * The second card's content uses its own key, -560827333, so its composition group stays
   * separate from the first card's.
   */
  @Suppress("UNCHECKED_CAST")
  private val lambda_560827333: Function2<Composer, Int, Unit> = composableLambdaInstance(
      key = -560827333,
      tracked = false,
      block = { c: Composer, i: Int -> lambda_560827333_lambda_0(c, i) }
  ) as Function2<Composer, Int, Unit>

  // Section 5 of the gallery: two surface cards side by side.
  @Composable
  private fun lambda_2105873400_lambda_0() {
    // Inside the Row, weight(1.0f) on both cards splits the width left after the spacedBy gap
    // evenly. For example, a 400 dp row with an 8 dp gap gives each card 196 dp. In the heading,
    // toInt() truncates the radius, so 12.5 dp would show as 12.
    Column(
      modifier = Modifier.padding(CommonUiDimens.spacingMd),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
      content = { 
        JudulBagian("5 · Kartu permukaan",
            "Di Desktop: radius " + DesktopMetrics.rCard.value.toInt() + " dp dan garis 1 px sebagai penanda struktur (bukan bayangan bertumpuk)")
        Spacer(Modifier.height(CommonUiDimens.spacingSm))
        Row(
          horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
          verticalAlignment = Alignment.Top,
          content = { 
            CommonSurfaceCard(Modifier.weight(1.0f), content = lambda_1724706436)
            CommonSurfaceCard(Modifier.weight(1.0f), content = lambda_560827333)
          }
        )
      }
    )
  }
}
