/*
 * Emits the resource-backed close label as Text in a RowScope, the same as the other close-label
 * composables, so wording changes belong in R.string.close.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galderen.ai.R

@Composable
internal fun RowScope.ComposableSingletonsCharacterCreationDialogLambda18() {
    Text(text = stringResource(R.string.close))
}
