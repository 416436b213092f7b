package com.galderen.ai.dnd.ai

import com.galderen.ai.dnd.data.ClassFeature

/** Классовая особенность для промпта — с числом использований, если оно задано. */
internal val ClassFeatureLabel: (ClassFeature) -> CharSequence = { f ->
    val usesPart = if (f.uses.isNotBlank()) "(${f.uses})" else ""
    "${f.name}$usesPart"
}
