/*
 * Holds one voice parsed by Gson, with @SerializedName mapping the reply's snake_case keys to
 * camelCase properties. Only voiceId and name lack defaults, so code building a Voice by hand must
 * supply just those two.
 */
package com.galderen.ai.data.model

import com.google.gson.annotations.SerializedName

/**
 * Gson's default settings skip transient fields, so source is never read from or written to JSON;
 * a Voice created in code gets ACCOUNT unless another VoiceSource is passed.
 */
data class Voice(
    @SerializedName("voice_id") val voiceId: String,
    val name: String,
    val samples: List<VoiceSample>? = null,
    val category: String? = null,
    val labels: Map<String, String>? = null,

    // Additional voice details fields
    val description: String? = null,
    @SerializedName("preview_url") val previewUrl: String? = null,
    @SerializedName("available_for_tiers") val availableForTiers: List<String>? = null,
    val sharing: VoiceSharing? = null,
    @SerializedName("owner_id") val ownerId: String? = null,
    @SerializedName("permission_on_resource") val permissionOnResource: String? = null,
    @SerializedName("is_legacy") val isLegacy: Boolean? = null,
    @SerializedName("free_users_allowed") val freeUsersAllowed: Boolean? = null,
    @SerializedName("is_shared") val isShared: Boolean? = null,
    @SerializedName("creator_nickname") val creatorNickname: String? = null,
    @SerializedName("isOwner") val isOwner: Boolean? = null,

    // Tracks where this voice came from (not parsed from API)
    @Transient val source: VoiceSource = VoiceSource.ACCOUNT
)
