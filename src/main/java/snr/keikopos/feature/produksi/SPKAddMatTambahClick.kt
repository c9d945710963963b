/*
 * Click handler that fetches the stored block via getAddMatTambahBlock and runs it, skipping when
 * null.
 */
package snr.keikopos.feature.produksi

import androidx.compose.runtime.MutableState

internal class SPKAddMatTambahClick(
    private val addMatTambahBlock: MutableState<(() -> Unit)?>
) : () -> Unit {
    override fun invoke() {
        getAddMatTambahBlock(addMatTambahBlock)?.invoke()
    }
}
