/*
 * Shows the label stored in R.string.random_select as Text; the RowScope receiver limits calls to
 * Row-like content.
 */
package com.galderen.ai.ui.components.dialogs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.galderen.ai.R

@Composable
internal fun RowScope.RandomSelectText() {
    Text(text = stringResource(R.string.random_select))
}
