/*
 * Edit button action for the no-model dialog. It closes the dialog, then navigates to model
 * editing for the current doll.
 */
package com.galderen.ai.ui.screens.doll

class NavigateToEditModelAction(
    private val showNoModelDialog: androidx.compose.runtime.MutableState<Boolean>,
    private val dollState: androidx.compose.runtime.State<com.galderen.ai.data.local.entity.Doll?>,
    private val onNavigateToEditModel: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        showNoModelDialog.value = false
        // While the doll is still null, no navigation happens, but the dialog has already been
        // closed.
        dollState.value?.let { onNavigateToEditModel(it.id) }
    }
}
