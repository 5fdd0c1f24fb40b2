/*
 * Adapts a per-item content-type function to an index-based lookup over items.
 */
package com.evronia.clone.ui.home

class GridItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
