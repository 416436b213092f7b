/*
 * Drives the chat screen of the running app through its Compose semantics tree against the backend
 * started by BackendTest, one test per chat job. Each test first calls chatWith, which stores a
 * login, inserts a doll and any earlier messages through the Hilt graph, starts the app and walks
 * from the doll list to that doll's chat; only then are taps and typing sent through AppScreen.
 * Results are checked in three places: the message and doll repositories, read with runBlocking;
 * the backend's store; and the intents Robolectric recorded as started. Replies arrive
 * asynchronously, so every check polls with until or AppScreen.waitFor instead of waiting a fixed
 * time.
 */
package com.galderen.ai.app

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.galderen.ai.MainActivity
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.data.local.entity.MessageType
import com.galderen.stubs.backend.Media
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.security.MessageDigest

/**
 * The chat screen's other jobs, as a person does them in the running app (MainActivity) against
 * the replacement backend: a Word document asked for in a message and opened, a reply read aloud, reply
 * suggestions, deep thinking for a VIP, a long answer confirmed before sending, the greeting with
 * mood and intimacy after a reply, a spoken message, clearing the chat's memory, and the chat history.
 */
class ChatJobsTest : AppTest() {

    /** A logged-in user with the doll [name] (and [messages] of chat), on that doll's chat screen. */
    private fun chatWith(phone: String, name: String, vararg messages: Pair<Boolean, String>, rechargedYuan: Double = 0.0): Doll = runBlocking {
        // The recharge total is set on the backend's own User object, which the VIP test relies on
        // to make the account a member (its 30.0 is marked Lv1); the default 0.0 leaves it an
        // ordinary user.
        storedLogin(phone).totalRechargeYuan = rechargedYuan
        // its mood set just now, so opening the chat does not draw an idle mood
        val doll = Doll(name = name, personality = "温柔", model3D = "model_1", emotionLastUpdateTime = System.currentTimeMillis())
        // syncToCloud = true sends the doll to the backend as well as storing it on the device, so
        // the chat's requests name a doll the backend knows.
        graph.dollRepository().insertDoll(doll, syncToCloud = true)
        // Each timestamp is now plus the message's index, so messages inserted in one call keep
        // their order even within one millisecond: three messages get now, now+1 and now+2.
        messages.forEachIndexed { i, (isUser, text) ->
            graph.messageRepository().insertMessage(Message(dollId = doll.id, content = text, isUser = isUser,
                timestamp = System.currentTimeMillis() + i))
        }
        // The app starts only after the data is stored, so its first screens already read the doll
        // and its messages.
        startApp()
        // Each step waits for the next screen's text before clicking it, because the screen
        // composes asynchronously after the previous click.
        AppScreen.waitFor("人偶之家")
        AppScreen.click("人偶之家")
        AppScreen.waitFor(name)
        AppScreen.click(name)
        AppScreen.waitFor("人偶档案")
        AppScreen.click("开始聊天")
        AppScreen.waitFor("输入消息...")
        doll
    }

    /**
     * The !! makes a missing doll fail the test right here rather than in a later assertion.
     */
    private fun storedDoll(id: String) = runBlocking { graph.dollRepository().getDollByIdSync(id)!! }

    /**
     * first() takes the flow's current value, a snapshot of the doll's stored messages, so callers
     * re-read it on each poll of until.
     */
    private fun stored(dollId: String) = runBlocking { graph.messageRepository().getMessagesByDollId(dollId).first() }

    /** Puts a finger on the element described as [description] (a press, not a click). */
    private fun touch(description: String, action: Int) {
        // Finds the first node whose content descriptions include exactly [description]; first
        // throws if no node has it.
        val node = AppScreen.nodes().first { n ->
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == description }
        }
        // The event lands at the centre of the node's bounds in window coordinates, so the
        // composable hit-tests it as it would a finger.
        val centre = node.boundsInWindow.center
        val now = SystemClock.uptimeMillis()
        // A raw MotionEvent on the decor view, rather than a semantics click, lets a test send
        // DOWN and UP as separate events, which a hold-to-talk button needs.
        activity!!.get().window.decorView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, centre.x, centre.y, 0))
        AppScreen.settle(200)
    }

    @Test
    fun aWordDocumentAskedForInAMessageArrivesInTheChatAndOpens() {
        val doll = chatWith("13700000001", "小樱")
        AppScreen.type("输入消息...", "帮我写一份关于海洋的word文档")
        AppScreen.click("发送")
        // The document comes with the doll's reply, so the test polls the stored messages for up
        // to 20 s instead of the screen.
        until("the document message", 20_000) { stored(doll.id).any { it.messageType == MessageType.DOCUMENT } }
        val document = stored(doll.id).first { it.messageType == MessageType.DOCUMENT }
        assertFalse(document.isUser)
        AppScreen.waitFor(document.fileName!!)
        AppScreen.screenshot("chat-word-document")
        AppScreen.click(document.fileName!!)  // opened through the FileProvider in the system's chooser
        // Opening goes through a chooser, so the recorded intent carries the real view intent in
        // EXTRA_INTENT.
        val view = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The Uri is the provider authority, the files/documents root and the file name run
        // through Uri.encode, so a name with spaces or non-ASCII characters still matches.
        assertEquals("content://com.galderen.ai.fileprovider/files/documents/" + Uri.encode(document.fileName), view.data.toString())
    }

    @Test
    fun aRepliesVoiceButtonReadsItAloud() {
        val players = mutableListOf<ShadowMediaPlayer>()
        var spinning = false
        // Every player reports a 1000 ms duration and no preparation delay, so playback can reach
        // PLAYBACK_COMPLETED under the shadow.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        // When each player is created, the test notes whether the idle label has left the screen,
        // which it takes as the spinner showing.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow; spinning = !AppScreen.shows("[播放语音]") }
        chatWith("13700000002", "小樱", true to "晚安", false to "晚安，做个好梦")
        AppScreen.click("播放语音")
        // The player plays to its end the audio the backend just spoke for this reply, the
        // button a spinner meanwhile
        until("the reply played " + players.map { it.state }, 15_000) { players.any { it.state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED } }
        // single requires exactly one audio file on the backend; its key, appended to baseUrl,
        // must be the player's data source.
        val spoken = server.store.files.keys.single { it.startsWith("audio/") }
        assertEquals(DataSource.toDataSource(server.baseUrl + spoken), players.single().dataSource)
        assertTrue(spinning)
        // Once playback completes, the idle label must come back.
        AppScreen.waitFor("[播放语音]")
    }

    @Test
    fun theBulbSuggestsRepliesToTheChatAndOneGoesIntoTheInput() {
        val doll = chatWith("13700000005", "小樱", true to "我今天去了海边", false to "海边的风一定很舒服吧")
        AppScreen.click("💡")
        AppScreen.waitFor("后来怎么样了？")
        AppScreen.screenshot("chat-inspiration")
        // The suggestion is looked up by its ending, and its full shown text is what must be sent.
        val suggestion = AppScreen.texts().first { it.endsWith("后来怎么样了？") }
        assertTrue(AppScreen.shows("我也想聊聊"))
        AppScreen.click(suggestion)
        // Choosing a suggestion closes the panel, so its heading disappears.
        assertFalse(AppScreen.shows("我也想聊聊"))
        AppScreen.click("发送")
        until("the suggestion sent", 20_000) { stored(doll.id).any { it.isUser && it.content == suggestion } }
    }

    @Test
    fun aVipUserTurnsDeepThinkingOnFromTheMenu() {
        val doll = chatWith("13700000006", "小樱", rechargedYuan = 30.0) // Lv1
        AppScreen.click("更多")
        AppScreen.click("深度思考")
        // The setting is kept on the doll's record, so it is read from the repository rather than
        // from the menu.
        until("deep thinking on for the doll") { storedDoll(doll.id).isDeepThinkingEnabled }
        AppScreen.click("更多")
        AppScreen.waitFor("深度思考 ✓")
    }

    @Test
    fun aMessageAskingForALongAnswerIsSentOnlyOnceConfirmed() {
        val doll = chatWith("13700000007", "小樱")
        val ask = "给我写一篇5000字的童话"
        AppScreen.type("输入消息...", ask)
        AppScreen.click("发送")
        AppScreen.waitFor("长回复确认")
        // The screen's texts are the failure message, so a failing check prints what the dialog
        // showed.
        assertTrue(AppScreen.texts().toString(), AppScreen.shows("约5000字符"))
        // Until the dialog is confirmed, no user message may be stored.
        assertTrue(stored(doll.id).none { it.isUser })
        AppScreen.click("继续生成")
        until("the message sent", 20_000) { stored(doll.id).any { it.isUser && it.content == ask } }
        until("the doll's reply", 20_000) { stored(doll.id).any { !it.isUser && "童话" in it.content } }
    }

    @Test
    fun aNewChatOpensWithTheDollsGreetingAndAReplySetsItsMoodAndIntimacy() {
        val doll = chatWith("13700000008", "小樱")
        // Opening the empty chat stores a greeting from the doll; single on the next line also
        // requires it to be the only message.
        until("the greeting", 20_000) { stored(doll.id).any { !it.isUser } }
        AppScreen.waitFor(stored(doll.id).single().content.take(6))
        AppScreen.type("输入消息...", "我今天好难过")
        AppScreen.click("发送")
        // chatWith set emotionLastUpdateTime to now, so the mood checked here comes from the reply
        // and not from an idle mood.
        until("the doll's mood from its reply", 20_000) { storedDoll(doll.id).emotion == "sad" }
        until("a point of intimacy for the chat") { storedDoll(doll.id).intimacy == 1 }
    }

    @Test
    fun aSpokenMessageIsTranscribedAndSent() {
        val doll = chatWith("13700000003", "小樱")
        touch("按住说话，松开发送", MotionEvent.ACTION_DOWN)
        AppScreen.waitFor("正在录音...")
        // Robolectric's recorder writes nothing: the test writes what the microphone heard, a clip
        // the stand-in backend's recogniser knows as the person's words
        val spoken = "明天我们一起去看海吧"
        // The clip is written to the cache's recording.m4a while the finger is still down, so the
        // app uploads these bytes when it lifts.
        val clip = Media.toneWav(spoken, 7)
        File(app.cacheDir, "recording.m4a").writeBytes(clip)
        // The recogniser is keyed by the clip's SHA-256 as lowercase hex, two digits per byte, so
        // these exact bytes come back as [spoken].
        server.store.spokenText[MessageDigest.getInstance("SHA-256").digest(clip).joinToString("") { "%02x".format(it) }] = spoken
        Thread.sleep(600)
        touch("按住说话，松开发送", MotionEvent.ACTION_UP)
        until("the spoken words sent", 20_000) { stored(doll.id).any { it.isUser && it.content == spoken } }
        AppScreen.waitFor(spoken)
        until("the doll's reply", 20_000) { stored(doll.id).any { !it.isUser } }
    }

    @Test
    fun clearingTheChatsMemoryEmptiesTheScreen() {
        chatWith("13700000004", "小樱", true to "我最喜欢橘子", false to "记住啦，你喜欢橘子")
        AppScreen.waitFor("记住啦，你喜欢橘子")
        AppScreen.click("重启并清除记忆")
        // Clearing is given 500 ms to settle, after which neither earlier message may be shown.
        AppScreen.settle(500)
        AppScreen.screenshot("chat-cleared")
        assertFalse(AppScreen.texts().toString(), AppScreen.shows("记住啦，你喜欢橘子"))
        assertFalse(AppScreen.shows("我最喜欢橘子"))
    }

    @Test
    fun theChatHistoryIsSearchedPrunedAndExported() {
        val doll = chatWith("13700000009", "小雪", true to "今天去看海吧", false to "好呀，海边的风很舒服", true to "晚上吃什么")
        AppScreen.click("更多")
        AppScreen.click("聊天记录")
        AppScreen.waitFor("搜索聊天记录")
        AppScreen.waitFor("晚上吃什么")
        AppScreen.type("搜索聊天记录", "海")
        // Searching for the one character keeps the first two messages, which contain it, and
        // drops the third, which does not.
        until("the search narrows the list") { !AppScreen.shows("晚上吃什么") && AppScreen.shows("今天去看海吧") }
        AppScreen.click("清除搜索")
        AppScreen.waitFor("晚上吃什么")
        // a long press selects the message, and deleting the selection removes it from the device
        AppScreen.nodes().first { it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { t -> t.text == "晚上吃什么" } }
            .let { generateSequence(it) { n -> n.parent }.first { n -> n.config.getOrNull(SemanticsActions.OnLongClick) != null } }
            .config[SemanticsActions.OnLongClick].action!!.invoke()
        // The long click above climbs from the text node to its nearest ancestor that has an
        // OnLongClick action and invokes it directly; the selection bar must then count one.
        AppScreen.waitFor("已选择 1 条")
        AppScreen.click("删除所选")
        // The repository lists these messages newest first: the reply (now+1) comes before the
        // first message (now+0), and the third (now+2) is gone.
        until("the message deleted") { stored(doll.id).map { it.content } == listOf("好呀，海边的风很舒服", "今天去看海吧") }
        AppScreen.screenshot("chat-history")
        AppScreen.click("导出聊天记录")
        // orEmpty turns a missing exports directory into an empty array, so single fails unless
        // exactly one file was exported.
        val exported = File(app.filesDir, "exports").listFiles().orEmpty().single()
        assertTrue(exported.name.startsWith("小雪_聊天记录_") && "今天去看海吧" in exported.readText())
        // The export is also shared through a chooser whose wrapped intent must be ACTION_SEND.
        val share = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
    }
}
