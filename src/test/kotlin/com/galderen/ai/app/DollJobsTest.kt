/*
 * Tests, from the user's side, a doll's page, the create screen, the chat and the message tab in
 * the running app. Each result is checked on the device's repositories and on the backend's User
 * and store. In every test startLoggedIn runs first, so a doll inserted later by existingDoll must
 * be picked up by screens that are already running. pickFile answers a GET_CONTENT request with a
 * file, the floating-pet test builds the service the app asked to start, and toggleSwitchBy finds
 * a switch by walking the semantics tree.
 */
package com.galderen.ai.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.galderen.ai.MainActivity
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.service.floating.FloatingWindowService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull

/**
 * A doll's life and its chats as a person goes through them in the running app (MainActivity)
 * against the replacement backend: the doll's page (nickname, delete, floating pet), the custom
 * voice of the create screen, the doll-count limit, the chat (text, V-coin, image) and the
 * conversation list.
 */
class DollJobsTest : AppTest() {

    /** A logged-in user's app, started as Android starts it, on its message tab. */
    private fun startLoggedIn(phone: String, vCoin: Double = 20.0, rechargedYuan: Double = 0.0) = runBlocking {
        val user = storedLogin(phone, vCoin)
        // The recharge total is set on the backend's User, which is returned so tests can read its
        // dolls and deletedDolls maps.
        user.totalRechargeYuan = rechargedYuan
        startApp()
        // The empty message tab shows the app has started, because the user has no doll yet.
        AppScreen.waitFor("还没有消息")
        user
    }

    /** A doll the user already has (stored and on the backend), with [messages] of chat. */
    private fun existingDoll(name: String, vararg messages: Pair<Boolean, String>): Doll = runBlocking {
        val doll = Doll(name = name, personality = "温柔", model3D = "model_1")
        // syncToCloud = true also sends the doll to the backend; tests that need it there wait for
        // doll.id in user.dolls.
        graph.dollRepository().insertDoll(doll, syncToCloud = true)
        // Timestamps are now plus the index, so pairs keep their order: the second message is one
        // millisecond after the first.
        messages.forEachIndexed { i, (isUser, text) ->
            graph.messageRepository().insertMessage(Message(dollId = doll.id, content = text, isUser = isUser,
                timestamp = System.currentTimeMillis() + i))
        }
        doll
    }

    /**
     * Waits for the name before clicking it and for the profile title afterwards, so callers
     * continue on the doll's page.
     */
    private fun openDoll(name: String) {
        AppScreen.click("人偶之家")
        AppScreen.waitFor(name)
        AppScreen.click(name)
        AppScreen.waitFor("人偶档案")
    }

    /**
     * Returns null once the doll is gone, which the delete test asserts.
     */
    private fun storedDoll(id: String) = runBlocking { graph.dollRepository().getDollByIdSync(id) }

    /** Answers the picker the screen just opened (GetContent) with [file], as the system picker returns a Uri. */
    private fun pickFile(file: File) {
        val screen = shadowOf(activity!!.get())
        // Robolectric records the picker launch without running it, so the test reads the pending
        // request itself.
        val request = screen.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        screen.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        AppScreen.settle(300)
    }

    /** Taps the switch in the row that shows [label]. */
    private fun toggleSwitchBy(label: String) {
        // Unmerged nodes keep each switch as its own node with its ToggleableState, instead of
        // folded into its row.
        val nodes = AppScreen.nodes(merged = false)
        // Collects the node itself, if toggleable, and then its descendants depth-first.
        fun SemanticsNode.switches(): List<SemanticsNode> =
            listOfNotNull(takeIf { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }) + children.flatMap { it.switches() }
        // From the first node showing [label], the loop climbs parents until one contains a
        // switch; if none is found, row becomes null past the root and the !! throws.
        var row: SemanticsNode? = nodes.first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        while (row!!.switches().isEmpty()) row = row.parent
        val switch = row.switches().first()
        // The switch's OnClick action is invoked directly rather than dispatching a touch.
        switch.config[SemanticsActions.OnClick].action!!.invoke()
        AppScreen.settle(300)
    }

    // ---- dolls ----

    @Test
    fun theNicknameADollCallsTheUserIsEditedOnItsPage() {
        val user = startLoggedIn("13800000001")
        val doll = existingDoll("阿澈")
        openDoll("阿澈")
        AppScreen.scrollTo("修改称呼")
        AppScreen.click("修改称呼")
        AppScreen.waitFor("阿澈怎么称呼你")
        AppScreen.type("留空则不使用称呼", "船长")
        AppScreen.click("确定")
        AppScreen.waitFor("船长")
        until("the nickname stored") { storedDoll(doll.id)?.nickname == "船长" }
        // The nickname must reach both the stored doll and the backend's record of it, each polled
        // since saving is asynchronous.
        until("the nickname on the backend") { user.dolls[doll.id]?.get("nickname")?.asString == "船长" }
    }

    @Test
    fun aDeletedDollGoesWithItsMessagesFromTheDollhouseTheDeviceAndTheBackend() {
        val user = startLoggedIn("13800000002")
        val doll = existingDoll("阿澈", true to "早上好", false to "早呀")
        // Waiting for the doll on the backend first means the later check sees a real removal
        // there.
        until("the doll on the backend") { doll.id in user.dolls }
        openDoll("阿澈")
        AppScreen.scrollTo("删除人偶")
        AppScreen.click("删除人偶")
        AppScreen.waitFor("确定要删除「阿澈」吗")
        AppScreen.click("删除")
        AppScreen.waitFor("人偶之家还空着")
        assertNull(storedDoll(doll.id))
        assertTrue(runBlocking { graph.messageRepository().getMessagesByDollId(doll.id).first() }.isEmpty())
        // Deleted on the backend means gone from dolls and listed in deletedDolls.
        until("the doll deleted on the backend") { doll.id !in user.dolls && doll.id in user.deletedDolls }
    }

    @Test
    fun aCustomVoiceIsClonedFromAnUploadedFileAndDeleted() {
        startLoggedIn("13800000003", rechargedYuan = 30.0) // Lv1: one custom voice
        // The 8192-byte sample cycles through byte values 0 to 250; its size is checked later as
        // voice.audioBytes, so the whole file must have been uploaded.
        val sample = File(app.cacheDir, "我的声音.mp3").apply { writeBytes(ByteArray(8192) { (it % 251).toByte() }) }
        AppScreen.click("人偶之家")
        AppScreen.click("创作人偶")
        AppScreen.type("名字 *", "小樱")
        // Two steps reach the voice step, whose counter must read 0 of 1 before any voice exists.
        repeat(2) { AppScreen.click("下一步") }
        AppScreen.waitFor("自制声音（0/1）")
        AppScreen.click("创建声音")
        AppScreen.click("选择 MP3")
        pickFile(sample)
        AppScreen.waitFor("我的声音.mp3")
        AppScreen.type("声音名称", "晨间低语")
        AppScreen.click("创建并使用该声音")
        AppScreen.waitFor("自制声音（1/1）")
        AppScreen.waitFor("当前声音：晨间低语")
        // single requires exactly one voice on the backend.
        val voice = server.store.voices.values.single()
        assertEquals("晨间低语", voice.name)
        assertEquals(8192, voice.audioBytes)

        AppScreen.click("收起")
        AppScreen.scrollTo("删除晨间低语")
        AppScreen.click("删除晨间低语")
        AppScreen.waitFor("确定删除声音「晨间低语」吗")
        AppScreen.click("删除")
        AppScreen.waitFor("自制声音（0/1）")
        assertTrue(server.store.voices.isEmpty())
    }

    @Test
    fun anOrdinaryUserCannotCreateASecondDoll() {
        val user = startLoggedIn("13800000004")
        val doll = existingDoll("阿澈")
        until("the doll on the backend") { doll.id in user.dolls }
        AppScreen.click("人偶之家")
        AppScreen.waitFor("阿澈")
        AppScreen.click("创作人偶")
        // The limit is shown as soon as the create screen opens, since the user already has one
        // doll.
        AppScreen.waitFor("普通用户最多可拥有1个人偶，你已拥有1个")
        AppScreen.type("名字 *", "小樱")
        repeat(3) { AppScreen.click("下一步") }
        AppScreen.click("完成创作")
        // Finishing is refused: the app stays off the doll's page, the device keeps one doll and
        // the backend only the first.
        AppScreen.waitFor("当前等级最多可拥有1个人偶，升级会员可创作更多")
        assertFalse(AppScreen.shows("人偶档案"))
        assertEquals(1, runBlocking { graph.dollRepository().getAllDolls().first() }.size)
        assertEquals(setOf(doll.id), user.dolls.keys)
    }

    // ---- chat ----

    private fun openChatWith(name: String) {
        openDoll(name)
        AppScreen.click("开始聊天")
        AppScreen.waitFor("输入消息...")
    }

    private fun replies(dollId: String) = runBlocking {
        // Only the doll's messages, as texts, in the order the repository emits them.
        graph.messageRepository().getMessagesByDollId(dollId).first().filter { !it.isUser }.map { it.content }
    }

    @Test
    fun aTextSentInTheChatGetsTheDollsReplyStoredAndShown() {
        startLoggedIn("13800000005")
        val doll = existingDoll("小樱")
        openChatWith("小樱")
        AppScreen.type("输入消息...", "我喜欢下雨天")
        AppScreen.click("发送")
        // The reply is matched by containing the user's words; only its first 8 characters are
        // then waited for on screen.
        until("the reply", 20_000) { replies(doll.id).any { "下雨天" in it } }
        val reply = replies(doll.id).first { "下雨天" in it }.take(8)
        AppScreen.waitFor(reply)
        // The conversation reads top-down: the text above the doll's reply to it
        val texts = AppScreen.texts()
        // The user's text must be at an index from 0 up to, but not including, the reply's index:
        // with the reply at 5, index 2 passes, while -1 (not shown) or 6 (below it) fails.
        assertTrue(texts.toString(), texts.indexOf("我喜欢下雨天") in 0 until texts.indexOfFirst { reply in it })
        assertTrue(runBlocking { graph.messageRepository().getMessagesByDollId(doll.id).first() }
            .any { it.isUser && it.content == "我喜欢下雨天" })
    }

    @Test
    fun aMessageIsRefusedWithoutVCoin() {
        startLoggedIn("13800000006", vCoin = 0.0)
        val doll = existingDoll("小樱")
        openChatWith("小樱")
        AppScreen.type("输入消息...", "陪我聊聊天")
        AppScreen.click("发送")
        // With a balance of 0.0 the send is refused with a notice, and no reply is stored.
        AppScreen.waitFor("余额不足")
        assertTrue(replies(doll.id).isEmpty())
    }

    @Test
    fun anAttachedImageIsSentAndTheDollRepliesAboutIt() {
        startLoggedIn("13800000007")
        val doll = existingDoll("小樱")
        val photo = File(app.cacheDir, "photo.png").apply {
            // A 64×48 solid-colour PNG is written to the cache for the picker to return.
            val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 144, 255)) }
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        openChatWith("小樱")
        AppScreen.click("图片附件（可选）")
        AppScreen.waitFor("添加附件")
        AppScreen.click("图片")
        pickFile(photo)
        // The picked image shows as pending until it is sent.
        AppScreen.waitFor("[待发送图片]")
        AppScreen.click("发送")
        // The doll's reply about the image is matched by a word it must contain.
        until("the reply about the image", 20_000) { replies(doll.id).any { "图片" in it } }
        AppScreen.waitFor(replies(doll.id).first { "图片" in it }.take(8))
        AppScreen.screenshot("chat-image-turn")
    }

    @Test
    fun theMessageTabListsEachDollsLastMessageAndOpensItsChat() {
        startLoggedIn("13800000008")
        existingDoll("小樱", true to "今天好冷", false to "记得多穿点")
        existingDoll("阿澈", false to "明天见")
        AppScreen.waitFor("记得多穿点")
        AppScreen.waitFor("明天见")
        // The tab shows only each doll's last message, so the first doll's earlier message is
        // hidden until its chat opens.
        assertFalse(AppScreen.shows("今天好冷"))
        AppScreen.click("记得多穿点")
        AppScreen.waitFor("输入消息...")
        assertTrue(AppScreen.shows("今天好冷"))
        // The opened chat is the first doll's, so the other doll's message is not shown there.
        assertFalse(AppScreen.shows("明天见"))
    }

    // ---- the floating pet ----

    @Test
    fun theFloatingPetTurnedOnFromTheDollsPageShowsItsWindow() {
        startLoggedIn("13800000009")
        val doll = existingDoll("小樱")
        openDoll("小樱")
        toggleSwitchBy("桌面悬浮")
        // The app's startService is only recorded: the started intents are read one by one until
        // the floating window service's, and first throws if none matches.
        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == FloatingWindowService::class.java.name }
        // The service is built by hand from that intent and run through create and startCommand
        // (flags 0, startId 1).
        val service = Robolectric.buildService(FloatingWindowService::class.java, started).create().startCommand(0, 1)
        try {
            assertTrue(FloatingWindowService.isRunning())
            assertEquals(doll.id, FloatingWindowService.getCurrentDollId())
            val window = service.get().smallWindowView!!
            // The small window must be among the windows AppScreen can see and must be shown.
            assertTrue(window in AppScreen.windows() && window.isShown)
            AppScreen.screenshot("floating-pet-window")
        } finally {
            // destroy runs in finally, so the service is torn down even when a check fails.
            service.destroy()
        }
    }
}
