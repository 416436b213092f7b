/*
 * Keeps a DollPositioning for each doll ID in memory and in private SharedPreferences, and exposes
 * the state as StateFlows. Reads resolve in a fixed order: the in-memory map, then the stored
 * value, then the global default. Every change goes through setPositioning, which updates the map,
 * stores the new value after copying the old one to a "_previous" key, and publishes a switch
 * event. Leaving DND mode reads that "_previous" key back. Prompt, access-check and config queries
 * resolve the positioning first, then hand it to DollPositioningManager.
 */
package com.galderen.ai.doll.positioning

import android.content.Context
import android.content.SharedPreferences
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 娃娃身份定位服务
 * 负责管理 AI 娃娃的身份定位状态
 */
@Singleton
class DollPositioningService @Inject constructor(
    @ApplicationContext private val context: Context
) {
    /**
     * Holds the global settings and two keys per doll, "positioning_<dollId>" and
     * "positioning_<dollId>_previous".
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )

    // 娃娃ID -> 身份定位 映射
    private val _positioningMap = MutableStateFlow<Map<String, DollPositioning>>(emptyMap())
    /**
     * Only setPositioning adds entries, so values read from prefs by getPositioning are never
     * cached here; observers see only dolls set in this process.
     */
    val positioningMap: StateFlow<Map<String, DollPositioning>> = _positioningMap.asStateFlow()

    // 身份定位切换事件
    private val _positioningSwitchEvents = MutableStateFlow<PositioningSwitchEvent?>(null)
    /**
     * Holds just the most recent event, so a collector may miss a switch that is quickly replaced
     * by another.
     */
    val positioningSwitchEvents: StateFlow<PositioningSwitchEvent?> =
        _positioningSwitchEvents.asStateFlow()

    // 是否自动切换（跑团模式时）
    private val _autoSwitchEnabled = MutableStateFlow(
        prefs.getBoolean(KEY_AUTO_SWITCH, true)
    )
    /**
     * Defaults to true when nothing is stored.
     */
    val autoSwitchEnabled: StateFlow<Boolean> = _autoSwitchEnabled.asStateFlow()

    // 默认身份定位
    private val _defaultPositioning = MutableStateFlow(
        DollPositioning.valueOf(prefs.getString(KEY_DEFAULT_POSITIONING, DollPositioning.COMPANION.name)!!)
    )
    /**
     * The stored string must be a DollPositioning name, since valueOf throws on anything else
     * during construction.
     */
    val defaultPositioning: StateFlow<DollPositioning> = _defaultPositioning.asStateFlow()

    /**
     * 获取娃娃的身份定位
     */
    fun getPositioning(dollId: String): DollPositioning {
        // For example, a doll with no map entry and no stored key gets the current global default.
        return _positioningMap.value[dollId]
            ?: loadPositioningFromPrefs(dollId)
            ?: _defaultPositioning.value
    }

    /**
     * 设置娃娃的身份定位
     */
    fun setPositioning(dollId: String, positioning: DollPositioning, reason: String = "用户手动切换") {
        // For a doll that was never stored, the old value is the global default, so setting it to
        // that default returns early and nothing is written.
        val oldPositioning = getPositioning(dollId)

        if (oldPositioning == positioning) {
            return // 没有变化
        }

        // 更新内存中的映射
        val newMap = _positioningMap.value.toMutableMap()
        newMap[dollId] = positioning
        // A new map is assigned rather than mutated so the StateFlow sees a changed value and
        // emits.
        _positioningMap.value = newMap

        // 保存到 SharedPreferences
        savePositioningToPrefs(dollId, positioning)

        // 发送切换事件
        _positioningSwitchEvents.value = PositioningSwitchEvent(
            fromPositioning = oldPositioning,
            toPositioning = positioning,
            reason = reason
        )
    }

    /**
     * 自动切换到跑团模式
     */
    fun switchToDndMode(dollId: String) {
        // With auto-switch off, neither entering nor leaving DND mode changes anything.
        if (_autoSwitchEnabled.value) {
            val currentPositioning = getPositioning(dollId)
            if (currentPositioning != DollPositioning.NARRATOR) {
                setPositioning(dollId, DollPositioning.NARRATOR, "进入跑团模式")
            }
        }
    }

    /**
     * 退出跑团模式，恢复之前的定位
     */
    fun exitDndMode(dollId: String, previousPositioning: DollPositioning? = null) {
        if (_autoSwitchEnabled.value) {
            // Example: a doll stored as COMPANION switches to NARRATOR, which copies COMPANION
            // into "_previous"; on exit with no argument, COMPANION is restored. Unlike
            // loadPositioningFromPrefs, this valueOf is not wrapped in a catch.
            val targetPositioning = previousPositioning
                ?: prefs.getString("${KEY_POSITIONING_PREFIX}${dollId}_previous", null)
                    ?.let { DollPositioning.valueOf(it) }
                ?: _defaultPositioning.value

            setPositioning(dollId, targetPositioning, "退出跑团模式")
        }
    }

    /**
     * 获取系统提示词前缀
     */
    fun getSystemPrompt(dollId: String): String {
        val positioning = getPositioning(dollId)
        // The result depends only on the resolved positioning, not on the doll ID itself.
        return DollPositioningManager.getSystemPromptPrefix(positioning)
    }

    /**
     * 获取角色扮演提示词
     */
    fun getRoleplayPrompt(dollId: String, characterName: String): String {
        val positioning = getPositioning(dollId)
        return DollPositioningManager.getRoleplayPrompt(positioning, characterName)
    }

    /**
     * 检查信息访问权限
     */
    fun canAccessInfo(
        dollId: String,
        infoType: InfoType,
        relationToPC: RelationToPC = RelationToPC.UNRELATED
    ): Boolean {
        val positioning = getPositioning(dollId)
        return DollPositioningManager.canAccessInfo(positioning, infoType, relationToPC)
    }

    /**
     * 设置自动切换开关
     */
    fun setAutoSwitchEnabled(enabled: Boolean) {
        _autoSwitchEnabled.value = enabled
        // The flow updates at once, while apply() writes to disk asynchronously.
        prefs.edit().putBoolean(KEY_AUTO_SWITCH, enabled).apply()
    }

    /**
     * 设置默认身份定位
     */
    fun setDefaultPositioning(positioning: DollPositioning) {
        _defaultPositioning.value = positioning
        // This affects every doll that has neither a map entry nor a stored value.
        prefs.edit().putString(KEY_DEFAULT_POSITIONING, positioning.name).apply()
    }

    /**
     * 获取身份定位配置
     */
    fun getPositioningConfig(dollId: String): com.galderen.ai.doll.positioning.PositioningConfig {
        val positioning = getPositioning(dollId)
        return DollPositioningManager.getConfig(positioning)
    }

    /**
     * 获取所有可用的身份定位
     */
    fun getAllPositioningConfigs(): List<com.galderen.ai.doll.positioning.PositioningConfig> {
        return DollPositioningManager.getAllConfigs()
    }

    /**
     * 初始化娃娃的默认定位
     */
    fun initializeDollPositioning(dollId: String, defaultPositioning: DollPositioning? = null) {
        // Only the stored key is checked, so a doll that exists only in the in-memory map still
        // counts as uninitialized.
        val existingPositioning = loadPositioningFromPrefs(dollId)
        if (existingPositioning == null) {
            setPositioning(
                dollId,
                defaultPositioning ?: _defaultPositioning.value,
                "初始化定位"
            )
        }
    }

    /**
     * 从 SharedPreferences 加载定位
     */
    private fun loadPositioningFromPrefs(dollId: String): DollPositioning? {
        val positioningName = prefs.getString("${KEY_POSITIONING_PREFIX}${dollId}", null)
        return positioningName?.let {
            try {
                // An unknown stored name yields null, so getPositioning falls through to the
                // default.
                DollPositioning.valueOf(it)
            } catch (e: IllegalArgumentException) {
                null
            }
        }
    }

    /**
     * 保存定位到 SharedPreferences
     */
    private fun savePositioningToPrefs(dollId: String, positioning: DollPositioning) {
        val currentValue = prefs.getString("${KEY_POSITIONING_PREFIX}${dollId}", null)
        // On the first save there is no current value, so "_previous" stays absent and exitDndMode
        // falls back to the default.
        if (currentValue != null) {
            // 保存当前值作为上一个值
            prefs.edit().putString("${KEY_POSITIONING_PREFIX}${dollId}_previous", currentValue).apply()
        }
        prefs.edit().putString("${KEY_POSITIONING_PREFIX}${dollId}", positioning.name).apply()
    }

    /**
     * 清除娃娃的定位数据
     */
    fun clearDollPositioning(dollId: String) {
        // After clearing, getPositioning returns the global default; the global flag and the
        // default are untouched.
        val newMap = _positioningMap.value.toMutableMap()
        newMap.remove(dollId)
        _positioningMap.value = newMap

        prefs.edit()
            .remove("${KEY_POSITIONING_PREFIX}${dollId}")
            .remove("${KEY_POSITIONING_PREFIX}${dollId}_previous")
            .apply()
    }

    /**
     * 获取定位描述
     */
    fun getPositioningDescription(dollId: String): String {
        val config = getPositioningConfig(dollId)
        // Produces "icon name - description" from the config of the resolved positioning.
        return "${config.icon} ${config.name} - ${config.description}"
    }

    companion object {
        private const val PREFS_NAME = "doll_positioning_prefs"
        private const val KEY_POSITIONING_PREFIX = "positioning_"
        private const val KEY_AUTO_SWITCH = "auto_switch_enabled"
        private const val KEY_DEFAULT_POSITIONING = "default_positioning"
    }
}
