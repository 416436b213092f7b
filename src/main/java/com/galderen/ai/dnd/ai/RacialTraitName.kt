package com.galderen.ai.dnd.ai

import com.galderen.ai.dnd.data.RacialTraitsData

/** Расовые traits — только имя, без описания. */
internal val RacialTraitName: (RacialTraitsData.RacialTrait) -> CharSequence = { it.name }
