/*
 * Handles confirmation from the quantity dialog. It hides the dialog, starts an Alipay payment for
 * the package type and the chosen quantity, and reports the result in a toast. A successful
 * payment also reloads membership info. The selected package is cleared as soon as the payment
 * starts, without waiting for its result.
 */
package com.galderen.ai.ui.screens.membership

import android.app.Activity
import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.galderen.ai.data.model.RechargePackage
import com.galderen.ai.ui.viewmodels.MembershipViewModel

internal class QuantityConfirmHandler(
    private val activity: Activity?,
    private val showQuantityDialog: MutableState<Boolean>,
    private val viewModel: MembershipViewModel,
    private val pkg: RechargePackage,
    private val context: Context,
    private val selectedPackage: MutableState<RechargePackage?>
) : Function2<Int, Double, Unit> {
    override fun invoke(p1: Int, p2: Double) {
        val quantity = p1
        showQuantityDialog.value = false
        // Without an Activity no payment is attempted, and the user sees only a failure toast.
        if (activity != null) {
            viewModel.startAlipayPayment(activity, pkg.type, quantity) { success, errorMessage ->
                if (success) {
                    Toast.makeText(context, "支付成功！", Toast.LENGTH_SHORT).show()
                    viewModel.loadMembershipInfo()
                } else {
                    Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            Toast.makeText(context, "无法启动支付", Toast.LENGTH_SHORT).show()
        }
        selectedPackage.value = null
    }
}
