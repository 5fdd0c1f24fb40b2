/*
 * Turns an item key function into an index-based one via items[index].
 */
package com.evronia.clone.ui.home

private class HomeScreenGridKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? = key(items[index])

}
