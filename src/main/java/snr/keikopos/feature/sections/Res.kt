/*
 * Loads the Home shortcut images from the class path for Compose Desktop. `Res.drawable` lists the
 * resource paths as `DrawableResource` values. `painterResource` reads the file's bytes, decodes
 * them with Skia and wraps the bitmap in a painter. The result is cached per path across
 * recompositions.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

/** Gambar di class path (src/main/resources) yang dirujuk lewat [Res]. */
class DrawableResource(val path: String)

/** Sumber gambar pintasan Home. */
object Res {
    /**
     * The lower-case object name lets call sites read `Res.drawable.x`; the suppression silences
     * the naming warning.
     */
    @Suppress("ClassName")
    object drawable {
        /**
         * Paths are relative to the class path root with no leading slash, which is the form
         * `ClassLoader.getResourceAsStream` expects.
         */
        val shortcut_beli = DrawableResource("drawable/shortcut_beli.png")
        val shortcut_stock_opname = DrawableResource("drawable/shortcut_stock_opname.png")
        val shortcut_hitung_kas = DrawableResource("drawable/shortcut_hitung_kas.png")
    }
}

/** Muat [res] dari class path sebagai painter. */
@Composable
fun painterResource(res: DrawableResource): Painter = remember(res.path) {
    // A missing file fails at once with the path in the message instead of yielding a null stream.
    // `use` closes the stream after reading.
    val bytes = requireNotNull(Res::class.java.classLoader.getResourceAsStream(res.path)) { "gambar ${res.path} tidak ada" }
        .use { it.readBytes() }
    // The image is decoded only once per path, because the whole block sits inside
    // `remember(res.path)`.
    BitmapPainter(Image.makeFromEncoded(bytes).toComposeImageBitmap())
}
