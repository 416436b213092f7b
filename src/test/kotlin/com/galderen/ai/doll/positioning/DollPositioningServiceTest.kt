package com.galderen.ai.doll.positioning

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A doll's positioning as the story mode switches it (DndChatHandler calls switchToDndMode when a
 * story starts and exitDndMode when it ends). Nothing in the app's Hilt entry points hands the
 * service out, so it is built as Hilt builds it, from the application context.
 */
@RunWith(RobolectricTestRunner::class)
class DollPositioningServiceTest {

    @Test
    fun storyModeMakesTheDollTheNarratorAndLeavingItRestoresTheChosenRole() {
        val app = RuntimeEnvironment.getApplication()
        val positioning = DollPositioningService(app)
        positioning.setPositioning("doll-1", DollPositioning.LIMITED)

        positioning.switchToDndMode("doll-1")
        assertEquals(DollPositioning.NARRATOR, positioning.getPositioning("doll-1"))
        assertTrue(positioning.getSystemPrompt("doll-1").startsWith("你是跑团游戏的DM"))
        assertEquals("进入跑团模式", positioning.positioningSwitchEvents.value!!.reason)
        // An app restart during the story keeps the doll in its story role
        assertEquals(DollPositioning.NARRATOR, DollPositioningService(app).getPositioning("doll-1"))

        positioning.exitDndMode("doll-1")
        assertEquals(DollPositioning.LIMITED, positioning.getPositioning("doll-1"))
        assertEquals(DollPositioning.NARRATOR, positioning.positioningSwitchEvents.value!!.fromPositioning)
        // A doll never given a role leaves the story as the default companion
        positioning.switchToDndMode("doll-2")
        positioning.exitDndMode("doll-2")
        assertEquals(DollPositioning.COMPANION, positioning.getPositioning("doll-2"))
    }
}
