/*
 * Shows the same literal label as PrevStepText inside a Row, bypassing string resources, so it is
 * never localized.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ComposableSingletonsCharacterCreationDialogLambda19() {
    Text("⬅️ 上一步")
}
