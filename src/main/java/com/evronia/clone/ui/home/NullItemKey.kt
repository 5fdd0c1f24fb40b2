package com.evronia.clone.ui.home

// Default item key: no key for any item.
object NullItemKey : (Any?) -> Any? {
    /**
     * Every item gets null, meaning no item has a stable key.
     */
    override fun invoke(it: Any?): Nothing? = null
}
