package com.galderen.ai.data.local.entity

/**
 * 装备槽位数据类。
 * 该数据类定义了游戏中角色可以装备的各个槽位，
 * 包括近战武器槽、远程武器槽、头盔、身体护甲、腿部护甲、
 * 手部护甲、靴子、项链、戒指、背部装备、腰部装备和乐器。
 * 默认所有槽位都为 null，表示未装备任何物品。
 */
data class EquipmentSlots(
    val mainHandMelee: String? = null,     // 近战武器槽（主手）
    val offHandMelee: String? = null,      // 近战武器槽（副手）
    val mainHandRanged: String? = null,    // 远程武器槽（主手）
    val offHandRanged: String? = null,     // 远程武器槽（副手）
    val head: String? = null,              // 头盔
    val body: String? = null,              // 身体护甲
    val legs: String? = null,              // 腿部护甲
    val hands: String? = null,             // 手部护甲
    val feet: String? = null,              // 靴子
    val neck: String? = null,              // 项链
    val ring1: String? = null,             // 戒指1
    val ring2: String? = null,             // 戒指2
    val back: String? = null,              // 背部装备
    val waist: String? = null,             // 腰部装备
    val instrument: String? = null         // 乐器
)
