/*
 * Round-trips four flows through the app's Hilt-built network layer against the local replacement
 * backend: a doll upload and resync, a charged pet chat turn, a refusal at zero balance, and a
 * logout when the token is rejected. Each test first calls storedLogin with its own phone number
 * and a starting balance. It then drives the graph's DollRepository or PetDialogManager and checks
 * both the returned result and the state the app keeps.
 */
package com.galderen.ai.data.remote

import com.galderen.ai.app.BackendTest
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.remote.api.InsufficientCreditsException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's network layer, built by its Hilt graph, against the replacement backend on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class BackendRoundTripTest : BackendTest() {

    @Test
    fun dollsAreUploadedAndSyncedWithTheBackend() = runBlocking {
        storedLogin("13900000001", 20.0)
        val dolls = graph.dollRepository()
        val doll = Doll(id = "doll-a", name = "小樱")
        // syncToCloud = true puts the doll on the server, and the local-only delete that follows
        // leaves the server copy as the only one. The sync must therefore download it, giving
        // downloadedCount 1.
        dolls.insertDoll(doll, syncToCloud = true)
        // Gone locally only: an empty local store asks the server for every doll
        dolls.deleteDoll(doll, syncToCloud = false)

        val result = dolls.syncDollsWithCloud()
        assertTrue(result.message, result.success)
        assertEquals(1, result.downloadedCount)
        assertEquals("小樱", dolls.getDollByIdSync("doll-a")?.name)
    }

    @Test
    fun petTurnGoesThroughOpenAIServiceAndIsCharged() = runBlocking {
        storedLogin("13900000002", 20.0)
        val doll = Doll(id = "doll-b", name = "小鹿", personality = "温柔")
        val turn = graph.petDialogManager().runTurn(doll, "user", JSONObject().put("text", "我喜欢下雨天"),
            "qwen-plus", "13900000002", "pass1234")

        assertTrue(turn.response.isNotBlank())
        assertTrue(turn.vcoinCost > 0f)
        // The remaining balance is the starting 20 minus the charged cost. For example, a cost of
        // 1.5 must leave 18.5, within 0.01.
        assertEquals(20f - turn.vcoinCost, turn.remainingVCoin, 0.01f)
        // OpenAIService stores the balance the server reports
        assertEquals(turn.remainingVCoin, graph.userProfilePreferences().userProfile.first().vCoin, 0.001f)
    }

    @Test
    fun aBrokeUserGetsInsufficientCredits() = runBlocking {
        // A starting balance of 0.0 means the turn cannot be paid, so runTurn must throw
        // InsufficientCreditsException. fail() is reached only if it returns normally.
        storedLogin("13900000003", 0.0)
        try {
            graph.petDialogManager().runTurn(Doll(id = "doll-c", name = "小熊"), "user", JSONObject().put("text", "你好"),
                "qwen-plus", "13900000003", "pass1234")
            fail("a turn without credits must be refused")
        } catch (e: InsufficientCreditsException) {
            assertTrue(e.message!!.contains("余额不足"))
        }
    }

    @Test
    fun aWrongTokenIsRefusedAndLogsTheAppOut() = runBlocking {
        storedLogin("13900000004", 20.0)
        // Replaces the stored token with one the backend never issued, so the next authenticated
        // call is rejected.
        graph.userPreferences().saveAuthToken("not-a-token", "2099-01-01")

        val result = graph.dollRepository().syncDollsWithCloud()
        assertTrue(!result.success)
        // Robolectric records the broadcasts sent through the application, and the logout action
        // must be among them.
        val sent = shadowOf(app).broadcastIntents.map { it.action }
        assertTrue(sent.toString(), "com.galderen.ai.ACTION_SSO_LOGOUT" in sent)
    }
}
