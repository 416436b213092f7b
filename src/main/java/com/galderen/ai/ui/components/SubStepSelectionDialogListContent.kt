/*
 * Adds the item detail view as one entry of a lazy list, and can be passed wherever a
 * LazyListScope content lambda is expected.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState

internal class SubStepSelectionDialogListContent(
    private val showDetailItem: MutableState<SelectableItem?>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        scope.item {
            SubStepSelectionDialogItemContent(showDetailItem).invoke()
        }
    }
}
