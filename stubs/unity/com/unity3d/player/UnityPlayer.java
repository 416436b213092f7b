// Stand-in for the Unity engine (com.unity3d.player.UnityPlayer from the Unity export): a plain
// FrameLayout with the members the app calls. It renders nothing. It records every
// UnitySendMessage call and answers into the app's com.galderen.ai.unity.UnityBridge the way the
// Unity scene does (OnUnityReady once the player exists, OnDollLoaded once a doll load is asked for).
package com.unity3d.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {

    /** One UnitySendMessage call: GameObject, method and the string parameter. */
    public static final class SentMessage {
        public final String gameObject;
        public final String method;
        public final String message;

        SentMessage(String gameObject, String method, String message) {
            this.gameObject = gameObject;
            this.method = method;
            this.message = message;
        }

        /** "GameObject.Method(message)", long parameters (audio data) shortened. */
        @Override
        public String toString() {
            String shown = message.length() > 80 ? message.substring(0, 80) + "…(" + message.length() + " chars)" : message;
            return gameObject + "." + method + "(" + shown + ")";
        }
    }

    private static final List<SentMessage> sent = new ArrayList<>();
    private static final String BRIDGE = "com.galderen.ai.unity.UnityBridge";

    /** "created", "resumed", "paused", "destroyed" or "quit". */
    private String state = "created";
    private boolean hasWindowFocus = false;

    public UnityPlayer(Context context) {
        super(context);
        // The scene reports itself ready once it has loaded.
        postToMain("OnUnityReady", "");
    }

    public void pause() { state = "paused"; }

    public void resume() { state = "resumed"; }

    public void destroy() { state = "destroyed"; }

    public void quit() { state = "quit"; }

    public void windowFocusChanged(boolean hasFocus) { hasWindowFocus = hasFocus; }

    public String getState() { return state; }

    public boolean hasUnityWindowFocus() { return hasWindowFocus; }

    /** Android -> Unity: GameObject.Method(message). Recorded; doll loads are answered. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        synchronized (sent) {
            sent.add(new SentMessage(gameObject, method, message == null ? "" : message));
        }
        if ("DollManager".equals(gameObject) && ("LoadDoll".equals(method) || "LoadVrm".equals(method))) {
            postToMain("OnDollLoaded", message);
        }
    }

    /** Every message sent so far, oldest first. */
    public static List<SentMessage> sentMessages() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }

    /** The sent messages as readable lines, "GameObject.Method(message)". */
    public static List<String> sentMessageLines() {
        List<String> lines = new ArrayList<>();
        for (SentMessage m : sentMessages()) lines.add(m.toString());
        return lines;
    }

    public static void clearSentMessages() {
        synchronized (sent) {
            sent.clear();
        }
    }

    /**
     * Unity -> Android, as the scene's C# does through AndroidJavaClass: calls the static
     * UnityBridge method (OnUnityReady, OnDollTouched "Head|x|y", OnDollStroked, OnDollLoaded).
     */
    public static void sendToAndroid(String method, String param) {
        try {
            Method m = Class.forName(BRIDGE).getMethod(method, String.class);
            m.invoke(null, param);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("UnityBridge." + method + " failed", e);
        }
    }

    private static void postToMain(final String method, final String param) {
        new Handler(Looper.getMainLooper()).post(() -> sendToAndroid(method, param));
    }
}
