/*
 * Adapts a per-item key function to an index-based key lookup.
 */
package com.evronia.clone.ui.home

class GridItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {

    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
