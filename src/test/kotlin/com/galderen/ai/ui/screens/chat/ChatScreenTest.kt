package com.galderen.ai.ui.screens.chat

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
import androidx.lifecycle.SavedStateHandle
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.di.FloatingWindowServiceEntryPoint
import com.galderen.ai.ui.viewmodels.ChatViewModel
import com.galderen.stubs.backend.Server
import com.galderen.stubs.backend.StubBackend
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory
import dagger.hilt.android.internal.lifecycle.RetainedLifecycleImpl
import dagger.hilt.android.internal.managers.ActivityComponentManager
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder
import dagger.hilt.android.internal.managers.SavedStateHandleHolder
import dagger.hilt.internal.GeneratedComponentManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The chat screen hosted in an activity with the ChatViewModel that the app's Hilt graph builds
 * (ChatViewModel_Factory's constructor, dollId from the SavedStateHandle), against the
 * replacement backend: a text sent from the input bar gets the doll's reply stored and shown; a
 * user without V-coin gets the insufficient-credits dialog instead.
 */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {

    companion object {
        private lateinit var server: Server

        @BeforeClass @JvmStatic
        fun startBackend() {
            server = StubBackend.start()
            System.setProperty("galderen.backend.url", server.baseUrl)
        }

        @AfterClass @JvmStatic
        fun stopBackend() {
            server.stop()
            System.clearProperty("galderen.backend.url")
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val graph = EntryPointAccessors.fromApplication(app, FloatingWindowServiceEntryPoint::class.java)

    @Test
    fun textIsSentAndTheReplyIsStoredAndShown() {
        val root = openChat(phone = "13900000061", vCoin = 20f, dollId = "doll-c1")
        type(root, "我喜欢下雨天")
        node(root) { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("发送") == true }.click()

        waitUntil { replies("doll-c1").isNotEmpty() && texts(root).contains("我喜欢下雨天") }
        val stored = runBlocking { graph.messageRepository().getMessagesByDollId("doll-c1").first() }
        assertTrue(stored.any { it.isUser && it.content == "我喜欢下雨天" })
        waitUntil { replies("doll-c1").all { reply -> texts(root).any { it.contains(reply.take(8)) } } }
    }

    @Test
    fun messageIsRefusedWithoutVCoin() {
        val root = openChat(phone = "13900000062", vCoin = 0f, dollId = "doll-c2")
        type(root, "陪我聊聊天")
        node(root) { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("发送") == true }.click()

        waitUntil { texts(root).contains("余额不足") }
        assertTrue(replies("doll-c2").isEmpty())
    }

    // ---- setup ----

    private fun openChat(phone: String, vCoin: Float, dollId: String): View {
        runBlocking {
            val user = server.store.createUser(phone, "pass1234", vCoin.toDouble())
            val session = server.store.issueToken(user)
            graph.userPreferences().saveLoginInfoWithToken(phone, "pass1234", loggedIn = true, rememberMe = true,
                userId = user.id, token = session.token, tokenExpires = "2099-01-01")
            graph.userProfilePreferences().updateVCoin(vCoin)
            graph.dollRepository().insertDoll(Doll(id = dollId, name = "小樱", personality = "温柔"), syncToCloud = false)
        }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val viewModel = chatViewModel(activity, dollId)
        activity.setContent {
            ChatScreen(dollId = dollId, onNavigateBack = {}, onNavigateToFullscreen = {}, viewModel = viewModel)
        }
        val root = activity.window.decorView
        waitUntil { texts(root).contains("小樱") }
        return root
    }

    /** ChatViewModel as hiltViewModel() gets it: the ViewModelComponent's map of @HiltViewModel factories. */
    private fun chatViewModel(activity: ComponentActivity, dollId: String): ChatViewModel {
        val singleton = (app as GeneratedComponentManager<*>).generatedComponent()
        val holder = SavedStateHandleHolder::class.java
            .getDeclaredConstructor(androidx.lifecycle.viewmodel.CreationExtras::class.java)
            .apply { isAccessible = true }
            .newInstance(null)
        val retainedBuilder = Class.forName("dagger.hilt.android.internal.managers.ActivityRetainedComponentManager\$ActivityRetainedComponentBuilderEntryPoint")
            .getMethod("retainedComponentBuilder").apply { isAccessible = true }
            .invoke(singleton) as ActivityRetainedComponentBuilder
        val retained = retainedBuilder.savedStateHandleHolder(holder).build()
        val activityComponent = (retained as ActivityComponentManager.ActivityComponentBuilderEntryPoint)
            .activityComponentBuilder().activity(activity).build()
        val builder = Class.forName("dagger.hilt.android.internal.lifecycle.HiltViewModelFactory\$ActivityCreatorEntryPoint")
            .getMethod("getViewModelComponentBuilder").apply { isAccessible = true }
            .invoke(activityComponent) as ViewModelComponentBuilder
        val viewModelComponent = builder
            .savedStateHandle(SavedStateHandle(mapOf("dollId" to dollId)))
            .viewModelLifecycle(RetainedLifecycleImpl())
            .build()
        val factories = (viewModelComponent as HiltViewModelFactory.ViewModelFactoriesEntryPoint).hiltViewModelMap
        return factories.getValue(ChatViewModel::class.java).get() as ChatViewModel
    }

    private fun replies(dollId: String): List<String> = runBlocking {
        graph.messageRepository().getMessagesByDollId(dollId).first().filter { !it.isUser }.map { it.content }
    }

    // ---- a small reader of the Compose semantics tree ----

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitUntil(condition: () -> Boolean) {
        repeat(200) {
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

    /** Every window's views (the activity and its dialogs), from WindowManagerGlobal. */
    @Suppress("UNCHECKED_CAST")
    private fun windowViews(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        return (field.get(instance) as List<View>).toList()
    }

    private fun allNodes(root: View): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { walk(it) }
        val roots = (listOf(root.rootView) + windowViews()).distinct()
        return roots.flatMap { composeRoots(it) }.distinct().flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun SemanticsNode.text(): String =
        (config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it: AnnotatedString -> it.text }.orEmpty()) +
            (config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty())

    private fun texts(root: View): List<String> = allNodes(root).map { it.text() }.filter { it.isNotEmpty() }

    private fun node(root: View, predicate: (SemanticsNode) -> Boolean): SemanticsNode =
        allNodes(root).first(predicate)

    private fun type(root: View, text: String) {
        node(root) { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        idle()
    }

    private fun SemanticsNode.click() {
        var current: SemanticsNode? = this
        while (current != null) {
            current.config.getOrNull(SemanticsActions.OnClick)?.action?.let { it(); return }
            current = current.parent
        }
        error("no click action")
    }
}
