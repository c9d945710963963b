package snr.keikopos.feature.master

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

// Maps an item index to the grid span of the item at that index
class MejaItemsSpan(private val span: (LazyGridItemSpanScope, Any?)->GridItemSpan, private val items: List<Any?>) : (LazyGridItemSpanScope, Int)->GridItemSpan {
    /**
     * The span lambda receives the grid scope unchanged, so it can read the line span; the index
     * must be within items.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
