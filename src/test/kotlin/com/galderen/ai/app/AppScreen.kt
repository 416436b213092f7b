package com.galderen.ai.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.platform.AndroidUiFrameClock
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/**
 * What a person sees and touches on the running app: every window's Compose semantics (texts,
 * text fields, clickable nodes), read and driven as the screen offers them, and a screenshot.
 * The app's work runs on real threads (OkHttp, Dispatchers.IO), so waiting idles the main looper
 * in small real-time steps, moving its clock along.
 */
object AppScreen {

    /**
     * Compose's main-thread dispatcher (AndroidUiDispatcher) is created once per process and
     * outlives a Robolectric test, whose end drops the main looper's queued messages and the
     * Choreographer. A dispatcher whose posted trampoline or frame callback was dropped keeps
     * its "scheduled" flags set and never runs again, so the next test's screen never
     * recomposes. Before an app start this hands the dispatcher the current Choreographer and
     * looper and schedules it afresh.
     */
    @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
    fun reviveComposeDispatcher() {
        val cls = AndroidUiDispatcher::class.java
        val local = cls.getDeclaredField("currentThread").apply { isAccessible = true }.get(null) as ThreadLocal<*>
        val dispatchers = listOfNotNull(
            AndroidUiDispatcher.Main[ContinuationInterceptor] as? AndroidUiDispatcher,
            (local.get() as? CoroutineContext)?.get(ContinuationInterceptor) as? AndroidUiDispatcher
        ).distinct()
        val choreographer = Choreographer.getInstance()
        fun set(target: Any, type: Class<*>, name: String, value: Any) =
            type.getDeclaredField(name).apply { isAccessible = true }.set(target, value)
        for (dispatcher in dispatchers) {
            set(dispatcher, cls, "choreographer", choreographer)
            set(dispatcher, cls, "handler", Handler(Looper.getMainLooper()))
            set(dispatcher, cls, "scheduledFrameDispatch", false)
            set(dispatcher, cls, "scheduledTrampolineDispatch", false)
            set(dispatcher.frameClock, AndroidUiFrameClock::class.java, "choreographer", choreographer)
            dispatcher.dispatch(EmptyCoroutineContext, Runnable { })
        }
        // The global snapshot's apply notifications are sent from a coroutine on Main; a dropped
        // dispatch left its "sent" flag set, which stops every later notification.
        val manager = Class.forName("androidx.compose.ui.platform.GlobalSnapshotManager")
        (manager.getDeclaredField("sent").apply { isAccessible = true }.get(null) as AtomicBoolean).set(false)
        // An endless frame loop (a Popup such as a DropdownMenu polling its place on screen every
        // frame, a spinner) asks for the next frame in each frame, and Robolectric moves the clock
        // on at each vsync, so idling the main looper never ends while one runs. As Compose's own
        // test rule does, the windows' recomposers get a policy that cancels endless animations.
        WindowRecomposerPolicy.setFactory { it.createLifecycleAwareWindowRecomposer(NoEndlessAnimations) }
    }

    private object NoEndlessAnimations : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R =
            throw CancellationException("endless animations are off in app tests")
    }

    /** The root views of all windows (activity, dialogs, popups), oldest first. */
    fun windows(): List<View> {
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        val global = wmg.getMethod("getInstance").invoke(null)
        val field = wmg.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        return (field.get(global) as List<View>).toList()
    }

    private fun composeRoots(view: View, out: MutableList<ViewRootForTest>) {
        if (view is ViewRootForTest) out += view
        if (view is ViewGroup) for (i in 0 until view.childCount) composeRoots(view.getChildAt(i), out)
    }

    /** The merged semantics nodes of every window, topmost window last. */
    fun nodes(merged: Boolean = true): List<SemanticsNode> {
        val roots = mutableListOf<ViewRootForTest>()
        windows().filter { it.isShown }.forEach { composeRoots(it, roots) }
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        roots.forEach { walk(if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text)) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() })

    /** The texts on screen, in layout order, one entry per text. */
    fun texts(): List<String> = nodes(merged = false).flatMap { n ->
        n.texts() + n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
    }

    fun shows(text: String): Boolean = texts().any { it.contains(text) }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun layoutComposeRoots() {
        val roots = mutableListOf<ViewRootForTest>()
        windows().filter { it.isShown }.forEach { composeRoots(it, roots) }
        roots.forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs what the main looper holds, for about [ms] of real time. */
    fun settle(ms: Long = 300) {
        val end = System.currentTimeMillis() + ms
        // The main looper's clock moves with real time, so frames, animations and delays run,
        // and each Compose root measures and lays out what recomposed (as its next frame would).
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            layoutComposeRoots()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        layoutComposeRoots()
    }

    /** Waits until [text] is on screen; fails with the screen's texts after [timeoutMs]. */
    fun waitFor(text: String, timeoutMs: Long = 15_000) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            settle(100)
            if (shows(text)) return
        }
        screenshot("failed-wait")
        throw AssertionError("\"$text\" did not appear; the screen shows: ${texts()}; windows: " +
            windows().joinToString { "${it.javaClass.simpleName}(shown=${it.isShown}, attached=${it.isAttachedToWindow})" })
    }

    private fun SemanticsNode.matches(text: String, exact: Boolean): Boolean =
        texts().any { if (exact) it == text else it.contains(text) } ||
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it == text }

    private fun SemanticsNode.clickTarget(): SemanticsNode? {
        var n: SemanticsNode? = this
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        return n
    }

    /** Taps the clickable element labelled [text] (the node itself or the nearest clickable parent). */
    fun click(text: String, exact: Boolean = true) {
        val matches = nodes().filter { it.matches(text, exact) }
        if (matches.isEmpty()) throw AssertionError("no \"$text\" on screen: ${texts()}")
        val target = matches.mapNotNull { it.clickTarget() }.lastOrNull()
            ?: throw AssertionError("\"$text\" is not clickable")
        target.config[SemanticsActions.OnClick].action!!.invoke()
        settle(200)
    }

    /** Types [value] into the text field whose label (or current text) is [label]. */
    fun type(label: String, value: String) {
        val field = nodes().lastOrNull { n ->
            n.config.getOrNull(SemanticsActions.SetText) != null &&
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label }
        } ?: throw AssertionError("no text field \"$label\": ${texts()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        settle(100)
    }

    /** Scrolls the scrollable containers until [text] is on screen. */
    fun scrollTo(text: String) {
        repeat(20) {
            if (shows(text)) return
            nodes().filter { it.config.getOrNull(SemanticsActions.ScrollBy) != null }.forEach {
                it.config[SemanticsActions.ScrollBy].action!!.invoke(0f, 600f)
            }
            settle(100)
        }
    }

    /** Draws the topmost window into a PNG under target/. */
    fun screenshot(name: String): File {
        val root = windows().last { it.isShown }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    fun print(title: String) {
        println("==== $title")
        texts().forEach { println("  $it") }
    }
}
