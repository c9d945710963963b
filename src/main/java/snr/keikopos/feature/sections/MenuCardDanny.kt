/*
 * Builds the key used to find a menu card, applies it, and draws a section menu card.
 * `dannyOpenKeyFor` prefixes the title with "menu:", and `masterDannyTarget` sets that key as a
 * test tag. `MenuCardDanny` wraps `MenuCard` in a `Box` that carries the caller's modifier.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import snr.keikopos.global.MenuCard

/** Kunci buka sebuah kartu menu dari judulnya, mis. "menu:Kas Masuk". */
fun dannyOpenKeyFor(title: String): String = "menu:$title"

/** Tandai kartu menu dengan kuncinya [key] agar bisa ditemukan (mis. oleh uji UI). */
fun Modifier.masterDannyTarget(key: String): Modifier = testTag(key)

/** Kartu menu seksi: [MenuCard] dengan kata kunci sebagai lencana; klik hanya bila [enabled]. */
@Composable
fun MenuCardDanny(
    title: String, description: String, icon: ImageVector, cardColor: Color, dannyOpenKey: String,
    modifier: Modifier = Modifier, keywords: List<String> = emptyList(), enabled: Boolean = true, onClick: () -> Unit,
) {
    // The caller's modifier lands on this `Box`, not on `MenuCard`; that includes one built with
    // `masterDannyTarget`.
    Box(modifier) {
        // `keywords` become the `MenuCard` badges. The handler passed to `MenuCard` is always
        // non-null, but it calls `onClick` only when `enabled` is true.
        MenuCard(title = title, description = description, badges = keywords, onClick = { if (enabled) onClick() }, icon = icon, color = cardColor)
    }
}
