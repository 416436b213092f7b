package com.galderen.ai.ui.screens.chat

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.data.local.entity.Message
import com.galderen.ai.di.FloatingWindowServiceEntryPoint
import com.galderen.ai.ui.viewmodels.ChatHistoryViewModel
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The chat-history screen hosted in an activity, its view model built from the app's Hilt graph:
 * search, long-press selection and delete, then export to a shared text file.
 */
@RunWith(RobolectricTestRunner::class)
class ChatHistoryScreenTest {

    private val app = RuntimeEnvironment.getApplication()
    private val graph = EntryPointAccessors.fromApplication(app, FloatingWindowServiceEntryPoint::class.java)

    @Test
    fun searchSelectDeleteAndExport() {
        runBlocking {
            graph.userPreferences().saveLoginInfo("13800000031", "pw", loggedIn = true, rememberMe = true, userId = 31)
            graph.dollRepository().insertDoll(Doll(id = "doll-h", name = "小雪"), syncToCloud = false)
            val now = System.currentTimeMillis()
            graph.messageRepository().insertMessage(Message(id = "h1", dollId = "doll-h", content = "今天去看海吧", isUser = true, timestamp = now - 3000))
            graph.messageRepository().insertMessage(Message(id = "h2", dollId = "doll-h", content = "好呀，海边的风很舒服", isUser = false, timestamp = now - 2000))
            graph.messageRepository().insertMessage(Message(id = "h3", dollId = "doll-h", content = "晚上吃什么", isUser = true, timestamp = now - 1000))
        }
        val viewModel = ChatHistoryViewModel(graph.messageRepository(), graph.dollRepository(), graph.userProfilePreferences(), app)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { ChatHistoryScreen(dollId = "doll-h", onNavigateBack = {}, viewModel = viewModel) }

        val root = activity.window.decorView
        waitUntil { texts(root).contains("晚上吃什么") }
        assertTrue(texts(root).containsAll(listOf("小雪", "今天", "今天去看海吧", "好呀，海边的风很舒服")))

        // Search narrows the list to the matching message
        viewModel.onSearchQueryChange("海")
        waitUntil { !texts(root).contains("晚上吃什么") }
        assertTrue(texts(root).contains("今天去看海吧"))
        viewModel.onSearchQueryChange("")
        waitUntil { texts(root).contains("晚上吃什么") }

        // Long-press a message: selection mode with it selected; delete removes it from the database
        node(root) { it.text() == "晚上吃什么" }.longClickInParents()
        waitUntil { texts(root).contains("已选择 1 条") }
        node(root) { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("删除所选") == true }.click()
        waitUntil { !texts(root).contains("晚上吃什么") }
        assertEquals(listOf("h2", "h1"), runBlocking { graph.messageRepository().getMessagesByDollId("doll-h").first().map { it.id } })

        // Export writes the visible messages to files/exports and shares the file
        node(root) { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("导出聊天记录") == true }.click()
        idle()
        val exported = File(app.filesDir, "exports").listFiles().orEmpty().single()
        assertTrue(exported.name.startsWith("小雪_聊天记录_"))
        assertTrue(exported.readText().contains("今天去看海吧"))
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    // ---- a small reader of the Compose semantics tree ----

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitUntil(condition: () -> Boolean) {
        repeat(100) {
            idle()
            if (condition()) return
            Thread.sleep(30)
        }
        idle()
        assertTrue("condition not reached", condition())
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun allNodes(root: View): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { walk(it) }
        return composeRoots(root).flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun SemanticsNode.text(): String =
        config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it: AnnotatedString -> it.text }.orEmpty()

    private fun texts(root: View): List<String> = allNodes(root).map { it.text() }.filter { it.isNotEmpty() }

    private fun node(root: View, predicate: (SemanticsNode) -> Boolean): SemanticsNode =
        allNodes(root).first(predicate)

    private fun SemanticsNode.click() {
        var current: SemanticsNode? = this
        while (current != null) {
            current.config.getOrNull(SemanticsActions.OnClick)?.action?.let { it(); return }
            current = current.parent
        }
        error("no click action")
    }

    private fun SemanticsNode.longClickInParents() {
        var current: SemanticsNode? = this
        while (current != null) {
            current.config.getOrNull(SemanticsActions.OnLongClick)?.action?.let { it(); return }
            current = current.parent
        }
        error("no long-click action")
    }
}
