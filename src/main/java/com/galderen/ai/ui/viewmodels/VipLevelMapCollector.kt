/*
 * Lets an Int collector receive user profiles by emitting each profile's vipLevel; VipLevelFlow
 * uses it for mapping.
 */
package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.model.UserProfile

import kotlinx.coroutines.flow.FlowCollector

class VipLevelMapCollector(private val collector: FlowCollector<Int>) : FlowCollector<UserProfile> {
    override suspend fun emit(value: UserProfile) {
        collector.emit(value.vipLevel)
    }
}
