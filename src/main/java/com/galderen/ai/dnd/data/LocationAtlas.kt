/*
 * Groups location records into one list, empty by default.
 */
package com.galderen.ai.dnd.data

data class LocationAtlas(
    val locations: List<LocationInfo> = emptyList()
)
