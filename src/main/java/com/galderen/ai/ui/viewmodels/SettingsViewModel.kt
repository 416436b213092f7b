/*
 * Exposes the dark mode and font size choices as state flows, reads them once from
 * `UserPreferences` when created, and saves each change. Every change pushes the full pair of
 * options to `updateThemeSettings`, taking the unchanged option from its current flow value. It
 * also maps each option to a display label.
 */
package com.galderen.ai.ui.viewmodels

import android.content.Context

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.galderen.ai.data.local.datastore.UserPreferences
import com.galderen.ai.data.model.DarkModeOption
import com.galderen.ai.data.model.FontSizeOption
import com.galderen.ai.ui.theme.updateThemeSettings

import dagger.hilt.android.qualifiers.ApplicationContext

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@HiltViewModel
class SettingsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val userPreferences: UserPreferences
) : ViewModel() {

    /**
     * This default shows until `loadSettings` replaces it with the stored value.
     */
    private val _darkModeOption = MutableStateFlow(DarkModeOption.SYSTEM)
    val darkModeOption: StateFlow<DarkModeOption> = _darkModeOption.asStateFlow()

    private val _fontSize = MutableStateFlow(FontSizeOption.MEDIUM)
    val fontSize: StateFlow<FontSizeOption> = _fontSize.asStateFlow()

    init {
        loadSettings()
    }

    private fun loadSettings() {
        viewModelScope.launch {
            // `first()` takes a single snapshot, so later changes to stored settings are not
            // observed here.
            val settings = userPreferences.settings.first()
            _darkModeOption.value = settings.darkModeOption
            _fontSize.value = settings.fontSizeOption
            updateThemeSettings(settings.darkModeOption, settings.fontSizeOption)
        }
    }

    fun updateDarkMode(option: DarkModeOption) {
        viewModelScope.launch {
            // State is set before saving so the UI updates at once. The theme update waits for the
            // preference write to finish.
            _darkModeOption.value = option
            userPreferences.updateDarkModeOption(option)
            updateThemeSettings(option, _fontSize.value)
        }
    }

    fun updateFontSize(size: FontSizeOption) {
        viewModelScope.launch {
            _fontSize.value = size
            userPreferences.updateFontSize(size)
            updateThemeSettings(_darkModeOption.value, size)
        }
    }

    /**
     * The `when` is exhaustive over the enum, so a new option needs a branch here.
     */
    fun getDarkModeText(option: DarkModeOption): String {
        return when (option) {
            DarkModeOption.SYSTEM -> "跟随系统"
            DarkModeOption.ON -> "开启"
            DarkModeOption.OFF -> "关闭"
        }
    }

    fun getFontSizeText(size: FontSizeOption): String {
        return when (size) {
            FontSizeOption.SMALL -> "小"
            FontSizeOption.MEDIUM -> "中"
            FontSizeOption.LARGE -> "大"
        }
    }
}
