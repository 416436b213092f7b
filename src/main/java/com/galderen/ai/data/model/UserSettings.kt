package com.galderen.ai.data.model

/**
 * 应用设置：UserPreferences 从 DataStore 读出
 */
data class UserSettings(
    val isDarkMode: Boolean = false,
    val isFloatingPetEnabled: Boolean = false,
    val currentDollId: String? = null,
    val chatModel: String = "qwen-plus",
    val darkModeOption: DarkModeOption = DarkModeOption.SYSTEM,
    val fontSizeOption: FontSizeOption = FontSizeOption.MEDIUM,
    val cacheLocation: CacheLocationOption = CacheLocationOption.INTERNAL
)

/** 深色模式：跟随系统、开启、关闭（按名称存储） */
enum class DarkModeOption { SYSTEM, ON, OFF }

/** 字体大小（按名称存储） */
enum class FontSizeOption { SMALL, MEDIUM, LARGE }

/** 缓存位置（按名称存储） */
enum class CacheLocationOption { INTERNAL }
