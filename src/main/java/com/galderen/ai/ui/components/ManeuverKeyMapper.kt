package com.galderen.ai.ui.components

// Lazy list key for a maneuver entry.
internal object ManeuverKeyMapper : (String) -> Any {
    /**
     * The prefix keeps these keys apart from other item keys. Duplicate maneuver names would still
     * give duplicate keys.
     */
    override fun invoke(it: String): Any = "maneuver_$it"
}
