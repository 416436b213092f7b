/*
 * Shows a package's amount as yuan with two decimals, so 12.5 becomes "¥12.50"; formatting uses
 * the default locale.
 */
package com.galderen.ai.ui.screens.membership

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.galderen.ai.data.model.RechargePackage

@Composable
internal fun RowScope.NormalPackageAmountText(packageItem: RechargePackage) {
    Text(
        text = String.format("¥%.2f", packageItem.amountYuan)
    )
}
