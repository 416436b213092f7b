package com.galderen.ai.data.local.entity

// ============ EXTENSION FUNCTIONS ============

fun EquipmentSlots.getEquippedWeapons(): List<String> {
    // Only main-hand slots are returned, melee before ranged; off-hand weapons and empty slots are
    // left out.
    return listOfNotNull(mainHandMelee, mainHandRanged)
}

fun EquipmentSlots.isDualWielding(): Boolean {
    // Ranged slots never count toward dual wielding.
    return mainHandMelee != null && offHandMelee != null
}

fun EquipmentSlots.hasAnyEquipment(): Boolean {
    return mainHandMelee != null || offHandMelee != null ||
            mainHandRanged != null || offHandRanged != null ||
            head != null || body != null || legs != null ||
            hands != null || feet != null || neck != null ||
            ring1 != null || ring2 != null || back != null || waist != null ||
            instrument != null
}
