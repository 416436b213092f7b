/*
 * Travel context; omitted fields mean no location, speed 4, normal terrain and clear weather.
 */
package com.galderen.ai.dnd.service

data class TimeContext(
    val currentLocation: String? = null,
    val movementSpeed: Int = 4,
    val terrain: TerrainType = TerrainType.NORMAL,
    val weather: WeatherType = WeatherType.CLEAR,
)
