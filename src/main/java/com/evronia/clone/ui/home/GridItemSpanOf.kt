/*
 * Adapts a per-item span function to the index-based form a lazy grid span callback takes, passing
 * the span scope through unchanged.
 */
package com.evronia.clone.ui.home

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class GridItemSpanOf(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan {
        return span(scope, items[i])
    }
}
