/*
 * Supplies a do-nothing handler for message actions. Calling it ignores whatever action it is
 * given.
 */
package com.galderen.ai.ui.components

import com.galderen.ai.data.local.entity.MessageAction

/**
 * 旁白气泡默认的动作回调，不做任何处理
 */
internal object NarrationMessageBubbleDefaultAction : (MessageAction) -> Unit {
    override fun invoke(it: MessageAction) {}
}
