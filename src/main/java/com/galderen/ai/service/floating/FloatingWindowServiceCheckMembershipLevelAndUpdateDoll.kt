/*
 * Forces a free-tier configuration on the current doll when the stored profile shows vipLevel 0.
 * If the doll has deep thinking on, or its chat model is not among the models whose minVipLevel is
 * 0, a copy with deep thinking off and a free model is saved and a toast is posted. Any exception
 * is logged and swallowed.
 */
package com.galderen.ai.service.floating

import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.flow.first

internal suspend fun FloatingWindowService.checkMembershipLevelAndUpdateDoll() {
    try {
        // A missing preferences object, profile or vipLevel counts as level 0, which triggers the
        // downgrade check.
        val vipLevel = userProfilePreferences?.userProfile?.first()?.vipLevel ?: 0
        Log.d("FloatingWindow", "[Membership] Current vipLevel: $vipLevel, doll is null: ${currentDoll == null}")
        
        // With no doll loaded, nothing is checked or changed.
        val doll = currentDoll ?: return
        
        // A missing repository or failed fetch gives an empty list, so any doll model counts as
        // non-free and is replaced.
        val freeModelIds = modelRepository?.getAvailableModels(false)
            ?.getOrNull()
            ?.filter { it.minVipLevel == 0 }
            ?.map { it.modelId } ?: emptyList()
        
        if (vipLevel == 0) {
            val needsUpdate = doll.isDeepThinkingEnabled || !freeModelIds.contains(doll.chatModel)
            if (needsUpdate) {
                Log.d("FloatingWindow", "[Membership] 用户是普通用户，但人偶使用会员功能，自动更新")
                
                // The hardcoded name is used only when no free model was found.
                val targetModel = freeModelIds.firstOrNull() ?: "qwen3.5-flash"
                val updatedDoll = doll.copy(
                    isDeepThinkingEnabled = false,
                    chatModel = targetModel,
                    updatedAt = System.currentTimeMillis()
                )
                dollRepository?.updateDoll(updatedDoll)
                
                handler.post {
                    Toast.makeText(this, "已自动关闭深度思考并切换至免费模型", Toast.LENGTH_SHORT).show()
                }
            }
        }
    } catch (e: Exception) {
        Log.e("FloatingWindow", "[Membership] Error checking membership level", e)
    }
}
