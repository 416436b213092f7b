package com.galderen.ai.data.local.entity

/**
 * 伏笔数据类
 * 用于记录种植在游戏中的伏笔信息
 *
 * @param id 伏笔唯一标识符
 * @param description 伏笔内容描述
 * @param type 伏笔类型（物品/角色/地点/事件/谜题）
 * @param plantedIn 伏笔埋设的出处
 * @param urgency 紧急程度
 * @param status 当前状态（默认为PLANTED）
 */
data class ForeshadowingData(
    val id: String,
    val description: String,
    val type: ForeshadowingType,
    val plantedIn: String,
    val urgency: Int,
    val status: ForeshadowingStatus = ForeshadowingStatus.PLANTED
)
