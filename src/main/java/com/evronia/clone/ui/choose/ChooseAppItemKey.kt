/*
 * Gives lazy-list keys by passing an index and its row to the key function.
 */
package com.evronia.clone.ui.choose

internal class ChooseAppItemKey(
    private val key: (Int, Row) -> Any,
    private val items: List<Row>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        val row = items[i]
        return key(i, row)
    }
}
