package com.galderen.ai.service.floating

import android.media.MediaRecorder
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.galderen.ai.R
import com.galderen.ai.app.BackendTest
import com.galderen.ai.data.local.datastore.FloatingWindowSettings
import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.unity.UnityOverlayActivity
import com.galderen.stubs.backend.Media
import com.unity3d.player.UnityPlayer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.io.File
import java.security.MessageDigest

/**
 * The desktop pet as Android runs it: FloatingWindowService started for a doll saved through the app's
 * Hilt graph, the Unity overlay on the Unity stand-in, and the replacement backend for the chat turns.
 */
@RunWith(RobolectricTestRunner::class)
class FloatingWindowServiceTest : BackendTest() {

    private var service: ServiceController<FloatingWindowService>? = null
    private var overlay: ActivityController<UnityOverlayActivity>? = null

    @Before
    fun grantOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(true)
        FloatingWindowSettings.clearInstance()
        // The settings' DataStore is the process's, as in the app: each test starts from the default mode
        runBlocking { FloatingWindowSettings.getInstance(app).setMessageMode(FloatingWindowSettings.MODE_TEXT_VOICE) }
        UnityPlayer.clearSentMessages()
    }

    @After
    fun stopEverything() {
        overlay?.pause()?.stop()?.destroy()
        if (FloatingWindowService.isRunning()) service?.destroy()
    }

    /** A user registered on the backend and logged in on the app, with one doll saved on the device. */
    private fun loggedInUserWithDoll(phone: String): Doll = runBlocking {
        storedLogin(phone, 50.0)
        graph.userProfilePreferences().updateVCoin(50f)
        val doll = Doll(id = "doll-$phone", name = "小樱", personality = "温柔", model3D = "model_1", emotion = "happy")
        graph.dollRepository().insertDoll(doll, syncToCloud = false)
        doll
    }

    /** The companion's startService, then the service created and started with the intent it sent. */
    private fun startServiceFor(doll: Doll): FloatingWindowService {
        FloatingWindowService.startService(app, doll.id, doll.name, doll.avatar,
            FloatingWindowManager.getPrefabName(doll.model3D), doll.bubbleColor)
        service = Robolectric.buildService(FloatingWindowService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        return service!!.get()
    }

    private fun waitUntil(what: String, timeoutMs: Long = 30000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what; Unity got ${UnityPlayer.sentMessageLines()}")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun serviceStartedForADollShowsItsWindowAndStopsCleanly() {
        val doll = loggedInUserWithDoll("13900000021")
        val pet = startServiceFor(doll)
        val windows = Shadow.extract<ShadowWindowManagerImpl>(pet.windowManager)
        val window = pet.smallWindowView!!

        assertTrue(FloatingWindowService.isRunning())
        assertEquals(doll.id, FloatingWindowService.getCurrentDollId())
        assertTrue(window in windows.views)
        assertEquals("小", window.requireViewById<TextView>(R.id.floating_name).text.toString())
        assertEquals("小樱", shadowOf(pet).lastForegroundNotification.extras.getString("android.title"))
        waitUntil("the doll read for the window") { pet.currentDoll?.id == doll.id }

        FloatingWindowService.stopService(app)
        assertEquals(FloatingWindowService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service!!.destroy()

        assertFalse(FloatingWindowService.isRunning())
        assertNull(FloatingWindowService.getCurrentDollId())
        assertFalse(window in windows.views)
        assertTrue(shadowOf(pet).isForegroundStopped)
    }

    @Test
    fun aTouchTurnSendsTheVoicedReplyAndTheAnimationToUnity() {
        val doll = loggedInUserWithDoll("13900000022")
        // The open path: service, keep-alive and the Unity overlay for the doll's prefab
        FloatingWindowManager.showFloatingWindow(app, doll)
        service = Robolectric.buildService(FloatingWindowService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        overlay = Robolectric.buildActivity(UnityOverlayActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        waitUntil("Unity to load the doll") { service!!.get().isOverlayShowing && "DollManager.LoadDoll(黑长直)" in UnityPlayer.sentMessageLines() }

        UnityPlayer.sendToAndroid("OnDollTouched", "Head|0.50|0.62")

        waitUntil("the reply's voice in Unity") { UnityPlayer.sentMessages().any { it.method == "PlayPcmAudio" } }
        val sent = UnityPlayer.sentMessages()
        assertEquals("HAPPY|温柔", sent.single { it.gameObject == "DollAnimationController" && it.method == "TriggerDialogAnimation" }.message)
        val prepare = sent.indexOfFirst { it.gameObject == "LipSyncAudioReceiver" && it.method == "PrepareLipSync" }
        val audio = sent.indexOfFirst { it.gameObject == "LipSyncAudioReceiver" && it.method == "PlayPcmAudio" }
        assertTrue(sent.toString(), prepare in 0 until audio)
        val (rate, channels, pcm) = sent[audio].message.split("|")
        assertTrue(rate.toInt() > 0 && channels.toInt() > 0 && pcm.length > 100)
        // The reply is kept in the doll's chat; the touch itself is not a user message
        val messages = runBlocking { graph.messageRepository().getMessagesByDollId(doll.id).first() }
        assertTrue(messages.toString(), messages.isNotEmpty() && messages.none { it.isUser })
    }

    @Test
    fun anOverlayTextTurnStoresTheMessages() {
        val doll = loggedInUserWithDoll("13900000023")
        // The reply is also spoken, and the speaking wave's frames move the test clock on: within one
        // idle they could reach the bubble's hide time before the bubble is looked at
        ShadowChoreographer.setPaused(true)
        val pet = startServiceFor(doll)
        FloatingWindowManager.setOverlayShowing(app, true)
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        val window = pet.smallWindowView!!
        assertEquals(View.VISIBLE, window.requireViewById<View>(R.id.floating_input_container).visibility)

        window.requireViewById<EditText>(R.id.floating_input).setText("今天下雨了，有点想你")
        window.requireViewById<View>(R.id.floating_send).performClick()

        val bubble = window.requireViewById<TextView>(R.id.floating_bubble)
        waitUntil("the reply in the pet's bubble") { bubble.visibility == View.VISIBLE }
        val messages = runBlocking { graph.messageRepository().getMessagesByDollId(doll.id).first() }
        assertEquals("今天下雨了，有点想你", messages.single { it.isUser }.content)
        val reply = messages.first { !it.isUser }
        assertEquals("小樱", reply.senderName)
        assertTrue(reply.content.isNotBlank())
        assertTrue(bubble.text.toString() in messages.filter { !it.isUser }.map { it.content })
    }

    @Test
    fun aVoiceMessageIsRecordedTranscribedAndAnswered() {
        val doll = loggedInUserWithDoll("13900000024")
        val pet = startServiceFor(doll)
        val avatar = pet.smallWindowView!!.requireViewById<View>(R.id.floating_avatar)

        // The recording wave pulses for as long as the finger stays down; frames driven by the
        // test clock would replay it forever, so frames wait for the clock here
        ShadowChoreographer.setPaused(true)
        // Long press on the pet starts the microphone recording
        avatar.performLongClick()
        waitUntil("the recording to start") { pet.isRecording }
        assertEquals(View.VISIBLE, pet.smallWindowView!!.requireViewById<View>(R.id.floating_recording_wave).visibility)
        val recorder = Shadow.extract<ShadowMediaRecorder>(pet.mediaRecorder)
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.audioSource)
        // Robolectric's recorder writes nothing: the test writes what the microphone heard, a clip
        // that the stand-in backend's recogniser knows as the person's words
        val spoken = "明天我们一起去看海吧"
        val clip = Media.toneWav(spoken, 7)
        File(recorder.outputPath).writeBytes(clip)
        server.store.spokenText[MessageDigest.getInstance("SHA-256").digest(clip).joinToString("") { "%02x".format(it) }] = spoken

        // Letting go after a moment (not in the 0.5 s a too-short recording is padded to) ends the
        // recording; the audio is transcribed and sent as the person's message
        Thread.sleep(600)
        val now = SystemClock.uptimeMillis()
        avatar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10f, 10f, 0))
        assertFalse(pet.isRecording)
        val bubble = pet.smallWindowView!!.requireViewById<TextView>(R.id.floating_bubble)
        waitUntil("the spoken message's reply") { bubble.visibility == View.VISIBLE }

        val messages = runBlocking { graph.messageRepository().getMessagesByDollId(doll.id).first() }
        assertEquals(spoken, messages.single { it.isUser }.content)
        assertTrue(bubble.text.toString() in messages.filter { !it.isUser }.map { it.content })
        assertNull(pet.mediaRecorder)
        assertFalse(File(recorder.outputPath).exists())
    }

    @Test
    fun switchingTheMessageModeChangesHowRepliesArrive() {
        val doll = loggedInUserWithDoll("13900000025")
        val pet = startServiceFor(doll)
        UnityOverlayActivity.startWithModelInfo(app, doll.id, doll.name, "builtin|黑长直|黑长直")
        overlay = Robolectric.buildActivity(UnityOverlayActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        FloatingWindowManager.setOverlayShowing(app, true)
        service!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        val found = ArrayList<View>()
        overlay!!.get().window.decorView.findViewsWithText(found, "回复：语音+文字", View.FIND_VIEWS_WITH_TEXT)
        val modeButton = found.single() as TextView
        val window = pet.smallWindowView!!
        val bubble = window.requireViewById<TextView>(R.id.floating_bubble)
        fun send(text: String) {
            window.requireViewById<EditText>(R.id.floating_input).setText(text)
            window.requireViewById<View>(R.id.floating_send).performClick()
        }
        fun replies() = runBlocking { graph.messageRepository().getMessagesByDollId(doll.id).first() }.count { !it.isUser }

        // 语音+文字 → 文字: the reply shows in the bubble and nothing is spoken
        modeButton.performClick()
        waitUntil("the text mode") { modeButton.text == "回复：文字" }
        assertEquals(FloatingWindowSettings.MODE_TEXT, runBlocking { FloatingWindowSettings.getInstance(app).messageMode.first() })
        UnityPlayer.clearSentMessages()
        send("你在做什么呀")
        waitUntil("the reply in the bubble") { bubble.visibility == View.VISIBLE && replies() == 1 }
        assertTrue(UnityPlayer.sentMessageLines().toString(), UnityPlayer.sentMessages().none { it.gameObject == "LipSyncAudioReceiver" })

        // 文字 → 语音: the next reply is spoken to Unity with lip sync, and no bubble shows it
        modeButton.performClick()
        waitUntil("the voice mode") { modeButton.text == "回复：语音" }
        bubble.visibility = View.GONE
        send("那我们一起去散步吧")
        waitUntil("the spoken reply") { UnityPlayer.sentMessages().any { it.method == "PlayPcmAudio" } }
        assertEquals(2, replies())
        assertEquals(View.GONE, bubble.visibility)
    }
}
