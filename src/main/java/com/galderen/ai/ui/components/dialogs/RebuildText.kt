/*
 * Shows the label stored in R.string.rebuild as Text, callable only where a RowScope receiver is
 * available, such as a Row.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galderen.ai.R

@Composable
internal fun RowScope.RebuildText() {
    Text(text = stringResource(R.string.rebuild))
}
