package com.galderen.ai.data.local.entity

/**
 * D&D 故事中人偶可扮演的角色
 */
enum class DollRole(val value: String) {
    OBSERVER("observer"),

    PARTNER("partner"),

    DM("dm"),

    VILLAIN("villain");

    companion object {
        /**
         * 根据 value 字符串查找对应的 DollRole
         * 如果找不到则返回 null
         */
        fun fromValue(value: String?): DollRole? {
            // Matching is exact and case-sensitive, so null input finds no role.
            return values().find { it.value == value }
        }
    }
}
