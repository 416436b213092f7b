package com.galderen.ai.dnd.ai

import com.galderen.ai.dnd.data.SpellData

/** Кантрипы для промпта — с MP-стоимостью ("Ray(3MP)"), 0 если заклинание не найдено. */
internal val CantripLabel: (String) -> CharSequence = { name ->
    val mp = SpellData.allSpells.find { it.name == name }?.mpCost ?: 0
    "$name(${mp}MP)"
}
