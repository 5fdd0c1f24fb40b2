/*
 * Turns an item content-type function into an index-based one via items[index].
 */
package com.evronia.clone.ui.home

private class HomeScreenGridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = contentType(items[index])

}
