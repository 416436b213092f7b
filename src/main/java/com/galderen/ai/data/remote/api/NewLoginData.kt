/*
 * Every field has a default, so it can be built with no arguments; only nickname is nullable.
 */
package com.galderen.ai.data.remote.api

data class NewLoginData(
    val userId: Int = 0,
    val phone: String = "",
    val nickname: String? = null,
    val token: String = "",
    val expires: String = "",
    val registerReward: Float = 0f
)
