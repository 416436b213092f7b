package com.galderen.ai.data.remote.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Снимок конфигурации питомца.
 */
@Serializable
data class PetConfigSnapshot(
    val id: String,
    val name: String,
    val age: String,
    val gender: String,
    val personality: String,
    val background: String,
    val likes: String,
    val dislikes: String,
    val voice: String,
    val model3D: String,
    val otherInfo: String,
    val birthday: String = "",
    @SerialName("saved_at")
    val savedAt: String,
)
