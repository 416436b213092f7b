/*
 * Holds the profile screen's state: Loading until both the profile and the settings are read, then
 * Success carrying both.
 */
package com.galderen.ai.ui.viewmodels

import com.galderen.ai.data.model.UserProfile
import com.galderen.ai.data.model.UserSettings

/**
 * 个人中心页面状态：资料与设置都读到之前为 Loading
 */
sealed class ProfileUiState {
    data object Loading : ProfileUiState()
    data class Success(val profile: UserProfile, val settings: UserSettings) : ProfileUiState()
}
