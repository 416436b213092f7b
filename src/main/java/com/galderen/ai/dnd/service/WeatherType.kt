/*
 * Four weather conditions: clear, rain, snow and storm.
 */
package com.galderen.ai.dnd.service

/**
 * 天气类型
 */
enum class WeatherType {
    CLEAR,
    RAIN,
    SNOW,
    STORM
}
