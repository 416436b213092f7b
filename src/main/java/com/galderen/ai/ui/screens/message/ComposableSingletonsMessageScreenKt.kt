/*
 * Keeps three fixed composable lambdas for the message screen that are built once and reused
 * rather than recreated. They are a top bar with a fixed title, MessageScreen with an empty
 * callback, and one ChatSessionItem drawn from hard-coded sample data. The sample wraps a Doll, a
 * Message and the integer 2 in a ChatSession, showing the shape ChatSessionItem takes.
 */
package com.galderen.ai.ui.screens.message

import androidx.compose.runtime.Composable
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.model.ChatSession
import com.galderen.ai.ui.components.GalderenTopBar

// Shared composable lambdas of the message screen: top bar and previews.
object `ComposableSingletons$MessageScreenKt` {

    internal val lambda_1: @Composable () -> Unit = {
        GalderenTopBar("\u6d88\u606f")
    }

    internal val lambda_2: @Composable () -> Unit = {
        MessageScreen({ })
    }

    /**
     * The blank speakingStyle, catchphrase and systemPrompt show that these fields accept empty
     * strings. The trailing empty lambda means tapping the item does nothing.
     */
    internal val lambda_3: @Composable () -> Unit = {
        ChatSessionItem(
            ChatSession(
                Doll(
                    name = "\u6a31\u4e95\u5c0f\u6a31",
                    age = "18",
                    gender = "\u5973",
                    personality = "\u5143\u6c14",
                    background = "\u6765\u81ea\u6a31\u82b1\u9547\u7684\u666e\u901a\u9ad8\u4e2d\u751f",
                    likes = "\u6a31\u82b1\u3001\u751c\u70b9",
                    dislikes = "\u4e0b\u96e8\u5929",
                    themeColor = "#FFFB7299",
                    voiceType = "default",
                    speakingStyle = "",
                    catchphrase = "",
                    systemPrompt = ""
                ),
                Message(
                    dollId = "1",
                    content = "\u4f60\u597d\u5440\uff01\u4eca\u5929\u8fc7\u5f97\u600e\u4e48\u6837\uff1f",
                    isUser = false
                ),
                2
            ),
            { }
        )
    }
}
