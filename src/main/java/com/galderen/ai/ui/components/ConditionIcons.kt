/*
 * Looks up how a condition type is drawn: a Material icon, a Chinese label, a tint color and a
 * buff/debuff flag. A fixed private map with 18 entries is built once, when the object is first
 * used. getDisplay returns a whole entry, and getLabel returns just the text, falling back to the
 * enum name for types with no entry. Three category colors sit alongside the map; they match the
 * green, red and blue that several entries use.
 */
package com.galderen.ai.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Accessibility
import androidx.compose.material.icons.filled.AirlineSeatFlat
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.DirectionsRun
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Landscape
import androidx.compose.material.icons.filled.LocalHospital
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PanTool
import androidx.compose.material.icons.filled.PersonOff
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.SentimentDissatisfied
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolunteerActivism
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Maps [ConditionType] to icon, label, and color using Material Design icons.
 */
object ConditionIcons {

    /**
     * One row of display data. isDebuff is stored apart from color, so the flag, not the tint,
     * marks a harmful condition. For example, POISONED is a debuff yet uses the same green as
     * buffColor.
     */
    data class ConditionDisplay(
        val icon: ImageVector,
        val label: String,
        val color: Color,
        val isDebuff: Boolean
    )

    /**
     * 13 entries are debuffs and 5 are not (INVISIBLE, CONCENTRATING, DODGING, DASHING, HELPING).
     * Several entries share a color, so color alone cannot identify a condition. A ConditionType
     * added without an entry here gets no icon and only the fallback label.
     */
    private val conditionDisplayMap: Map<ConditionType, ConditionDisplay> = mapOf(
        ConditionType.BLINDED to ConditionDisplay(
            icon = Icons.Filled.VisibilityOff,
            label = "目盲",
            color = Color(0xFF9C27B0),
            isDebuff = true
        ),
        ConditionType.CHARMED to ConditionDisplay(
            icon = Icons.Filled.Favorite,
            label = "魅惑",
            color = Color(0xFFE91E63),
            isDebuff = true
        ),
        ConditionType.DEAFENED to ConditionDisplay(
            icon = Icons.Filled.VolumeOff,
            label = "耳聋",
            color = Color(0xFF9C27B0),
            isDebuff = true
        ),
        ConditionType.FRIGHTENED to ConditionDisplay(
            icon = Icons.Filled.SentimentDissatisfied,
            label = "恐慌",
            color = Color(0xFFFF5722),
            isDebuff = true
        ),
        ConditionType.GRAPPLED to ConditionDisplay(
            icon = Icons.Filled.PanTool,
            label = "擒抱",
            color = Color(0xFF795548),
            isDebuff = true
        ),
        ConditionType.INCAPACITATED to ConditionDisplay(
            icon = Icons.Filled.Block,
            label = "失能",
            color = Color(0xFFF44336),
            isDebuff = true
        ),
        ConditionType.INVISIBLE to ConditionDisplay(
            icon = Icons.Filled.PersonOff,
            label = "隐形",
            color = Color(0xFF2196F3),
            isDebuff = false
        ),
        ConditionType.PARALYZED to ConditionDisplay(
            icon = Icons.Filled.Accessibility,
            label = "麻痹",
            color = Color(0xFFF44336),
            isDebuff = true
        ),
        ConditionType.PETRIFIED to ConditionDisplay(
            icon = Icons.Filled.Landscape,
            label = "石化",
            color = Color(0xFF607D8B),
            isDebuff = true
        ),
        ConditionType.POISONED to ConditionDisplay(
            icon = Icons.Filled.LocalHospital,
            label = "中毒",
            color = Color(0xFF4CAF50),
            isDebuff = true
        ),
        ConditionType.PRONE to ConditionDisplay(
            icon = Icons.Filled.AirlineSeatFlat,
            label = "倒地",
            color = Color(0xFFFF9800),
            isDebuff = true
        ),
        ConditionType.RESTRAINED to ConditionDisplay(
            icon = Icons.Filled.Lock,
            label = "束缚",
            color = Color(0xFF795548),
            isDebuff = true
        ),
        ConditionType.STUNNED to ConditionDisplay(
            icon = Icons.Filled.EmojiEmotions,
            label = "震慑",
            color = Color(0xFFFF5722),
            isDebuff = true
        ),
        ConditionType.UNCONSCIOUS to ConditionDisplay(
            icon = Icons.Filled.Bedtime,
            label = "昏迷",
            color = Color(0xFFF44336),
            isDebuff = true
        ),
        ConditionType.CONCENTRATING to ConditionDisplay(
            icon = Icons.Filled.Psychology,
            label = "专注",
            color = Color(0xFF2196F3),
            isDebuff = false
        ),
        ConditionType.DODGING to ConditionDisplay(
            icon = Icons.Filled.DirectionsRun,
            label = "闪避",
            color = Color(0xFF4CAF50),
            isDebuff = false
        ),
        ConditionType.DASHING to ConditionDisplay(
            icon = Icons.Filled.Speed,
            label = "疾走",
            color = Color(0xFF4CAF50),
            isDebuff = false
        ),
        ConditionType.HELPING to ConditionDisplay(
            icon = Icons.Filled.VolunteerActivism,
            label = "协助",
            color = Color(0xFF2196F3),
            isDebuff = false
        )
    )

    /**
     * A plain map lookup that returns null for any type without an entry, so callers must handle
     * the null case.
     */
    fun getDisplay(conditionType: ConditionType): ConditionDisplay? {
        return conditionDisplayMap[conditionType]
    }

    /**
     * Never returns null. When no entry exists, it uses the enum constant's name in lower case;
     * for example, if BLINDED were missing from the map, it would read "blinded" instead of "目盲".
     */
    fun getLabel(conditionType: ConditionType): String {
        return conditionDisplayMap[conditionType]?.label ?: conditionType.name.lowercase()
    }

    /**
     * Same green as the POISONED, DODGING and DASHING entries above.
     */
    val buffColor = Color(0xFF4CAF50)
    /**
     * Same red as the INCAPACITATED, PARALYZED and UNCONSCIOUS entries.
     */
    val debuffColor = Color(0xFFF44336)
    /**
     * Same blue as the INVISIBLE, CONCENTRATING and HELPING entries. These three values are
     * separate from the map, so changing one here does not recolor any entry.
     */
    val neutralColor = Color(0xFF2196F3)
}
