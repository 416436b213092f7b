package com.galderen.ai.dnd

/**
 * 角色预览中展示的一项种族特性或职业特性（名称与说明）
 */
data class PreviewFeature(
    val name: String,
    val description: String
)
