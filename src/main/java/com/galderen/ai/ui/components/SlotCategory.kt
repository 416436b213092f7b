package com.galderen.ai.ui.components

/** Категория слота инвентаря */
enum class SlotCategory {
    /**
     * Declaration order fixes ordinals and natural ordering, so reordering changes both.
     */
    WEAPON_MELEE,
    WEAPON_RANGED,
    ARMOR,
    ACCESSORY
}
