package com.evronia.clone.ui.choose

internal class ChooseAppItemType(
    private val items: List<Row>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Items carry no content type.
        items[i]
        // Null for every index, so no row gets a content type; the lookup above still
        // throws when i is out of range.
        return null
    }
}
