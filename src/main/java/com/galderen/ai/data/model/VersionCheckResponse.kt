package com.galderen.ai.data.model

import kotlinx.serialization.Serializable

/**
 * 版本检查 API 响应
 */
@Serializable
data class VersionCheckResponse(
    val latestVersion: String = "",
    val updateUrl: String = "",
    val updateType: String = "optional",
    val updateContent: String = "",
    val forceUpdate: Boolean = false,
    val fileSize: String = "",
    val releaseDate: String = "",
    val hasUpdate: Boolean = false,
    val versionCode: Int = 0,
    val md5: String = ""
)
