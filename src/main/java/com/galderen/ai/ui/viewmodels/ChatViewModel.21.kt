package com.galderen.ai.ui.viewmodels

import android.net.Uri
import androidx.lifecycle.ViewModel
import com.galderen.ai.util.LongResponseDetector

// Nested data types used for image attachments, insufficient-credits notices
// and long-response confirmations.
class ChatViewModel : ViewModel() {

    /**
     * Holds one image as its Uri, base64 text and local path.
     */
    data class ImageAttachment(
        val uri: Uri,
        val base64: String,
        val localPath: String
    )

    /**
     * Message is optional and defaults to null, so the event can carry just the two amounts.
     */
    data class InsufficientCreditsEvent(
        val currentBalance: Float,
        val requiredAmount: Float,
        val message: String? = null
    )

    data class LongResponseConfirmEvent(
        val request: LongResponseDetector.LongResponseRequest,
        val content: String
    )

}
