/*
 * Forwards each new query string to the view model's onQueryChange.
 */
package com.evronia.clone.ui.choose

internal class ChooseAppQueryChange(
    private val viewModel: ChooseAppViewModel,
) : (String) -> Unit {
    override fun invoke(it: String) {
        viewModel.onQueryChange(it)
    }
}
