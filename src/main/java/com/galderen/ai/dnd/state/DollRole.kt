package com.galderen.ai.dnd.state

/**
 * Roles for D&D mode, a separate type from DollPositioning.
 */
enum class DollRole {
    SPECTATOR,  // 仅旁观
    PARTNER,    // PC同行伙伴
    HOST,       // 地下城主
    VILLAIN     // 反派
}
