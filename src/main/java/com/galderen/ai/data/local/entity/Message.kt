/*
 * Defines a Room row in the "messages" table for one chat message, keyed by a random UUID string
 * and tied to a doll by dollId; nullable columns carry attachment details, an RPG subtype, JSON
 * payloads and a confirmed selection.
 */
package com.galderen.ai.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Each new instance gets a fresh UUID and the current epoch milliseconds unless id and timestamp
 * are passed.
 */
@Entity(tableName = "messages")
data class Message(
    @PrimaryKey
    val id: String = UUID.randomUUID().toString(),
    val dollId: String,
    val content: String,
    val isUser: Boolean,
    val timestamp: Long = System.currentTimeMillis(),
    val messageType: MessageType = MessageType.TEXT,
    val senderName: String? = null,
    val fileName: String? = null,
    val fileUrl: String? = null,
    val fileSize: Long? = null,
    val fileMimeType: String? = null,
    val localFilePath: String? = null,
    val messageSubtype: MessageSubtype? = null,
    val storyId: String? = null,
    val diceResultJson: String? = null,
    val actionsJson: String? = null,
    val characterDataJson: String? = null,
    val metadataJson: String? = null,
    // Confirmation support
    val isConfirmed: Boolean = false,
    val confirmedSelection: String? = null,
    val confirmedAt: Long? = null
)
