/*
 * Key function that maps every item to null, ignoring its argument.
 */
package com.evronia.clone.ui.home

private data object HomeScreenGridNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
