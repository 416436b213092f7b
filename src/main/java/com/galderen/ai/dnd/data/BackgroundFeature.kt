package com.galderen.ai.dnd.data

/**
 * 背景特性：背景赋予的一项叙事能力（名称与说明）
 */
data class BackgroundFeature(
    val name: String,
    val description: String
)
