/*
 * Returns a mapper that passes each string through SkillData.getSkillNameCn.
 */
package com.galderen.ai.ui.components.dialogs.steps

import com.galderen.ai.dnd.data.SkillData

internal fun buildSkillNameTransform(): (String) -> CharSequence = { SkillData.getSkillNameCn(it) }
