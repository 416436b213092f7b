/*
 * Defines the Room row for the "dolls" table and the Gson JSON shape of an AI character; each
 * property's SerializedName fixes its JSON key. Every constructor parameter has a default, so a
 * Doll can be built from partial data, but id and both timestamps are generated anew at each
 * construction, so omitting them yields a new random UUID and the current time. Display helpers
 * derive text from intimacy and createdAt, and the companion's threshold mapping serves both the
 * instance method and callers holding only a number.
 */
package com.galderen.ai.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * 玩偶实体类，存储AI人物信息
 */
@Entity(tableName = "dolls")
data class Doll(
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),

    @SerializedName("name")
    val name: String = "",

    @SerializedName("age")
    val age: String = "",

    @SerializedName("gender")
    val gender: String = "",

    @SerializedName("personality")
    val personality: String = "",

    @SerializedName("background")
    val background: String = "",

    @SerializedName("likes")
    val likes: String = "",

    @SerializedName("dislikes")
    val dislikes: String = "",

    @SerializedName("bubbleColor")
    val bubbleColor: String = "#FFFB7299",

    @SerializedName("voice")
    val voice: String = "",

    @SerializedName("voiceName")
    val voiceName: String? = null,  // 预设音色名称，可为null

    @SerializedName("model3d")
    val model3D: String = "",

    @SerializedName("avatar")
    val avatar: String = "",

    @SerializedName("otherInfo")
    val otherInfo: String = "",

    @SerializedName("createdAt")
    val createdAt: Long = System.currentTimeMillis(),

    @SerializedName("updatedAt")
    val updatedAt: Long = System.currentTimeMillis(),

    @SerializedName("emotion")
    val emotion: String = "relaxed", // 当前心情（关系等级称呼请用 getIntimacyLevel(intimacy) 获取，包括初次见面、熟人、朋友、知己、至交）

    @SerializedName("emotionLastUpdateTime")
    val emotionLastUpdateTime: Long = 0,

    @SerializedName("intimacy")
    val intimacy: Int = 0, // 关系值：0=初次见面，1-9=熟人，10-999=朋友，1000-9999=知己，10000+=至交

    @SerializedName("intimacyLastUpdateDate")
    val intimacyLastUpdateDate: String = "", // 关系值最后更新日期

    @SerializedName("intimacyTodayEarned")
    val intimacyTodayEarned: Int = 0, // 今日已获得的关系值

    @SerializedName("model3dType")
    val model3DType: String = "builtin", // 3D模型类型（默认builtin）

    @SerializedName("vrmFilePath")
    val vrmFilePath: String? = null, // VRM文件路径

    @SerializedName("vrmFileSize")
    val vrmFileSize: Long? = null, // VRM文件大小

    @SerializedName("vrmUploadTime")
    val vrmUploadTime: Long? = null, // VRM上传时间

    @SerializedName("avatarSourcePath")
    val avatarSourcePath: String? = null, // 2D图片资源来源

    @SerializedName("vrmSourcePath")
    val vrmSourcePath: String? = null, // VRM资源来源

    @SerializedName("autoVoiceEnabled")
    val autoVoiceEnabled: Boolean = true, // 自主语音发送功能总开关（默认打开）

    @SerializedName("chatModel")
    val chatModel: String = DEFAULT_CHAT_MODEL, // 每个角色独立选择打字聊天的模型

    @SerializedName("modelSelectMode")
    val modelSelectMode: String = "core_tier", // 模型选择方式（默认core_tier）

    @SerializedName("deepThinkingEnabled")
    val isDeepThinkingEnabled: Boolean = false, // 深度思考模式总开关（默认关闭）

    @SerializedName("positioning")
    val positioning: String? = "COMPANION", // 角色定位（默认COMPANION）

    @SerializedName("nickname")
    val nickname: String? = null, // AI 对用户的称呼，null 表示尚未设置

    @SerializedName("birthday")
    val birthday: String = "", // 生日（可为空字符串）

    @SerializedName("lastBirthdayYear")
    val lastBirthdayYear: Int = 0 // 最近一次记录生日的年份（默认0）
) {
    /**
     * 获取当前关系值等级
     * @return 关系等级描述：初次见面、熟人、朋友、知己、至交
     */
    fun getIntimacyLevel(): String = getIntimacyLevel(intimacy)

    /**
     * 获取关系等级显示文本（带数值）
     */
    fun getIntimacyDisplay(): String = "${getIntimacyLevel()} (${intimacy})"

    /**
     * 获取创建日期显示文本
     */
    fun getCreatedAtDisplay(): String {
        // createdAt is read as epoch milliseconds, so the default of System.currentTimeMillis()
        // formats as the construction day.
        val date = Date(createdAt)
        // A new formatter is built on each call with the device's default locale and time zone, so
        // the same timestamp can show a different day on another device. The pattern puts literal
        // year, month and day characters after zero-padded numbers.
        val sdf = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())
        return sdf.format(date)
    }

    // Holds the constants used by the constructor defaults, plus the intimacy-to-level mapping,
    // which needs no Doll instance.
    companion object {
        /** 每日最大关系值获取量 */
        const val DAILY_MAX_INTIMACY = 10
        /** 默认对话模型 */
        const val DEFAULT_CHAT_MODEL = "doubao-1-5-lite-32k-250115"

        /**
         * 根据关系值获取关系等级描述
         * @param intimacy 关系值
         * @return 关系等级描述：初次见面、熟人、朋友、知己、至交
         */
        fun getIntimacyLevel(intimacy: Int): String = when {
            // Thresholds are tested from highest to lowest, and the first match wins, so each
            // range is bounded below by its own check and above by the one before it. For example,
            // 1500 fails the 10000 check, passes the 1000 check and yields 知己.
            intimacy >= 10000 -> "至交"
            intimacy >= 1000 -> "知己"
            intimacy >= 10 -> "朋友"
            // Exactly 1 through 9 land here; 0 and any negative value fall through to the else
            // branch.
            intimacy >= 1 -> "熟人"
            else -> "初次见面"
        }
    }
}
