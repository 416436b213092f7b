/*
 * Defines nine named action kinds as a plain enum with no extra data.
 */
package com.galderen.ai.data.local.entity

enum class ActionType {
    LOGIN,
    CHAT,
    SHARE,
    BIND_EMAIL,
    CREATE_DOLL,
    INVITE_FRIEND,
    PET_HEAD,
    VOICE_CHAT,
    INTERACT_DOLL
}
