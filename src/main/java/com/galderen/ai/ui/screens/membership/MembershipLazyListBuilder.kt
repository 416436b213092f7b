/*
 * Fills the membership screen's lazy list in a fixed order: the info header, a section title, the
 * card packages, the actions block, the V-coin packages and a footer. Both package groups are
 * filtered from the same packages state, and an empty group is replaced by a single placeholder
 * item. Every package row gets a click handler that shares the selection and dialog states held by
 * this builder.
 */
package com.galderen.ai.ui.screens.membership

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.galderen.ai.data.model.MembershipInfo
import com.galderen.ai.data.model.RechargePackage
import com.galderen.ai.ui.viewmodels.MembershipViewModel

/**
 * 会员页主列表内容：会员信息、充值卡套餐与V币套餐
 */
internal class MembershipLazyListBuilder(
    private val membershipInfo: State<MembershipInfo>,
    private val rechargePackages: State<List<RechargePackage>>,
    private val selectedPackage: MutableState<RechargePackage?>,
    private val showQuantityDialog: MutableState<Boolean>,
    private val viewModel: MembershipViewModel
) : Function1<LazyListScope, Unit> {
    override fun invoke(p1: LazyListScope) {
        val lazyColumn = p1
        lazyColumn.item {
            MembershipInfoHeader(membershipInfo)
        }
        lazyColumn.item(
            content = packagesSectionTitle
        )
        // The card and V-coin filters are applied separately, so a package with both flags set
        // appears in both groups.
        val cardPackages = rechargePackages.value.filter { it.isCard }
        if (cardPackages.isEmpty()) {
            lazyColumn.item(
                content = cardPackagesEmpty
            )
        } else {
            // remember keyed on pkg keeps one click handler per package across recompositions and
            // rebuilds it only when that package changes.
            lazyColumn.items(cardPackages) { pkg ->
                RechargePackageItem(
                    pkg,
                    remember(pkg) { PackageClick(pkg, selectedPackage, showQuantityDialog) }
                )
            }
        }
        lazyColumn.item {
            MembershipActions(viewModel)
        }
        val vcoinPackages = rechargePackages.value.filter { it.isVcoin }
        if (vcoinPackages.isEmpty()) {
            lazyColumn.item(
                content = vcoinPackagesEmpty
            )
        } else {
            lazyColumn.items(vcoinPackages) { pkg ->
                RechargePackageItem(
                    pkg,
                    remember(pkg) { PackageClick(pkg, selectedPackage, showQuantityDialog) }
                )
            }
        }
        lazyColumn.item(
            content = listFooter
        )
    }
}
