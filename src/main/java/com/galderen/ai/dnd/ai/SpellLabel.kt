package com.galderen.ai.dnd.ai

import com.galderen.ai.dnd.data.SpellData

/** Заклинания для промпта — с MP-стоимостью, "?" если заклинание не найдено. */
internal val SpellLabel: (String) -> CharSequence = { name ->
    val mp = SpellData.allSpells.find { it.name == name }?.mpCost
    "$name(${mp?.toString() ?: "?"}MP)"
}
