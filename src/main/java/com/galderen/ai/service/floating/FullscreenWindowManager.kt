/*
 * Shows a full-screen overlay window that hosts the Unity doll view, with buttons for settings,
 * position, model selection and deep thinking. show() inflates the layout and adds it to the
 * WindowManager. It then starts a delayed two-step Unity attach and creates a TouchFeedbackManager
 * that it hands to UnityBridge. hide() detaches Unity, removes the view and releases the touch
 * feedback. The showing flag plus a container identity check make pending delayed callbacks do
 * nothing after hide or a new show. Menus change local state or send in-app broadcasts, and
 * subtitles hide themselves after 3 s.
 */
package com.galderen.ai.service.floating

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.PixelFormat
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import com.galderen.ai.R
import com.galderen.ai.di.FloatingWindowServiceEntryPoint
import com.galderen.ai.unity.TouchFeedbackManager
import com.galderen.ai.unity.UnityBridge
import com.galderen.ai.unity.UnityManager
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first

/**
 * Manages the fullscreen overlay window that hosts the Unity doll view
 */
class FullscreenWindowManager(private val context: Context) {

    companion object {
        private const val TAG = "FullscreenWindowManager"
    }

    /**
     * Fetched in each call to show.
     */
    private var windowManager: WindowManager? = null
    private var fullscreenView: View? = null
    /**
     * Guards show and hide against running twice, and is checked by the delayed Unity callbacks.
     */
    private var showing = false
    /**
     * Only flipped by toggleEditMode and used to choose its subtitle text.
     */
    private var isEditMode = false

    private var unityContainer: FrameLayout? = null
    private var menuPanel: LinearLayout? = null
    private var subtitleTextView: TextView? = null
    private var touchFeedbackManager: TouchFeedbackManager? = null
    /**
     * Set from the message-type menu and used to check the matching item when the menu opens
     * again.
     */
    private var currentResponseType = ResponseType.VOICE
    private var currentFontSize = FontSize.MEDIUM

    enum class ResponseType { VOICE, TEXT, BOTH }
    enum class FontSize { LARGE, MEDIUM, SMALL }

    /**
     * Whether the fullscreen window is currently shown
     */
    fun isShowing(): Boolean = showing

    /**
     * Shows the fullscreen window
     */
    fun show() {
        // A second show while the window is visible does nothing.
        if (showing) return

        try {
            windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

            fullscreenView = createFullscreenView()
            val params = createWindowParams()

            // showing becomes true only after addView succeeds. A failure is logged and leaves the
            // window unshown.
            windowManager?.addView(fullscreenView, params)
            showing = true

            // Unity and touch feedback are set up only after the window exists.
            initializeUnityView()
            initializeTouchFeedback()

            Log.d(TAG, "Fullscreen window shown")
        } catch (e: Exception) {
            Log.e(TAG, "Error showing fullscreen window", e)
        }
    }

    /**
     * Hides the fullscreen window
     */
    fun hide() {
        if (!showing) return

        try {
            // Unity is detached from the container before the view is removed.
            UnityManager.getInstance().detachFromContainer()

            fullscreenView?.let {
                windowManager?.removeView(it)
            }
            fullscreenView = null
            showing = false

            touchFeedbackManager?.release()

            Log.d(TAG, "Fullscreen window hidden")
        } catch (e: Exception) {
            Log.e(TAG, "Error hiding fullscreen window", e)
        }
    }

    /**
     * Inflates the fullscreen view and wires its buttons
     */
    private fun createFullscreenView(): View {
        // The container, menu panel and subtitle fields are replaced on every show.
        val view = LayoutInflater.from(context).inflate(R.layout.layout_fullscreen_window, null)

        unityContainer = view.findViewById(R.id.unity_container)
        menuPanel = view.findViewById(R.id.menu_panel)
        subtitleTextView = view.findViewById(R.id.subtitle_text)

        view.findViewById<ImageButton>(R.id.btn_close)?.setOnClickListener { hide() }
        view.findViewById<ImageButton>(R.id.btn_settings)?.setOnClickListener { showSettingsMenu(it) }
        view.findViewById<ImageButton>(R.id.btn_position)?.setOnClickListener { showPositionMenu(it) }
        view.findViewById<ImageButton>(R.id.btn_doll_core)?.setOnClickListener { showDollCoreMenu(it) }
        view.findViewById<ImageButton>(R.id.btn_deep_thinking)?.setOnClickListener { showDeepThinkingMenu(it) }

        return view
    }

    /**
     * Builds the overlay window layout parameters
     */
    private fun createWindowParams(): WindowManager.LayoutParams {
        // Full-screen overlay. With NOT_FOCUSABLE the window never takes key focus, and with
        // NOT_TOUCH_MODAL touches outside it pass to the windows behind.
        return WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        ).apply {
            gravity = Gravity.START or Gravity.TOP
            x = 0
            y = 0
        }
    }

    /**
     * Attaches the Unity view to the container, or shows a placeholder when no activity is found
     */
    private fun initializeUnityView() {
        val container = unityContainer ?: return

        // Waits 500 ms, initializes Unity, then waits another 1000 ms before attaching. If hide
        // runs during either wait, showing is false and the callback returns. If a later show has
        // made a new container, the identity check stops the old callback.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!showing || unityContainer !== container) return@postDelayed
            try {
                // A service or application context has no Activity in its wrapper chain. In that
                // case only the placeholder is shown.
                val activity = findActivity()
                if (activity != null) {
                    UnityManager.getInstance().initialize(activity)
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (!showing || unityContainer !== container) return@postDelayed
                        UnityManager.getInstance().attachToContainer(container)
                        UnityManager.getInstance().setMode("interaction")
                    }, 1000)
                } else {
                    showPlaceholder(container)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error initializing Unity", e)
                showPlaceholder(container)
            }
        }, 500)
    }

    /**
     * Creates the TouchFeedbackManager, loads the VCoin balance into it and hands it to UnityBridge
     */
    private fun initializeTouchFeedback() {
        // A new manager is created on each show, and hide releases it.
        touchFeedbackManager = TouchFeedbackManager(context)

        // The balance loads on an IO coroutine, so the manager may reach UnityBridge before its
        // balance is set. A failure only logs.
        GlobalScope.launch(kotlinx.coroutines.Dispatchers.IO) {
            try {
                val entryPoint = EntryPointAccessors.fromApplication(
                    context.applicationContext,
                    FloatingWindowServiceEntryPoint::class.java
                )
                val preferences = entryPoint.userProfilePreferences()
                val profile = preferences.userProfile.first()
                val vCoinBalance = profile.vCoin
                touchFeedbackManager?.updateVCoinBalance(vCoinBalance)
                Log.d(TAG, "TouchFeedbackManager VCoin balance updated: $vCoinBalance")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to get VCoin balance: ${e.message}")
            }
        }

        UnityBridge.setTouchFeedbackManager(touchFeedbackManager!!)
    }

    /**
     * Shows a loading placeholder in the container
     */
    private fun showPlaceholder(container: FrameLayout) {
        // Clears the container so the placeholder is its only child.
        container.removeAllViews()
        val tv = TextView(context).apply {
            text = "人偶加载中..."
            setTextColor(android.graphics.Color.WHITE)
            textSize = 18f
            gravity = Gravity.CENTER
            setBackgroundColor(android.graphics.Color.parseColor("#80000000"))
        }
        container.addView(tv, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ))
    }

    // ==================== Menus ====================

    /**
     * Shows the settings PopupMenu
     */
    private fun showSettingsMenu(anchor: View) {
        val popup = PopupMenu(context, anchor, Gravity.TOP or Gravity.END)
        popup.menuInflater.inflate(R.menu.menu_settings_main, popup.menu)
        popup.setOnMenuItemClickListener { item: android.view.MenuItem ->
            when (item.itemId) {
                // The submenus open on the same anchor as the settings menu.
                R.id.action_message_type -> { showMessageTypeSubMenu(anchor); true }
                R.id.action_subtitle_size -> { showSubtitleSizeSubMenu(anchor); true }
                else -> false
            }
        }
        popup.show()
    }

    /**
     * Shows the position PopupMenu
     */
    private fun showPositionMenu(anchor: View) {
        val popup = PopupMenu(context, anchor, Gravity.TOP or Gravity.END)
        popup.menuInflater.inflate(R.menu.menu_position, popup.menu)
        popup.setOnMenuItemClickListener { item: android.view.MenuItem ->
            when (item.itemId) {
                R.id.menu_reset_view -> { resetDollView(); true }
                R.id.menu_lock_position -> { toggleEditMode(); true }
                else -> false
            }
        }
        popup.show()
    }

    /**
     * Asks the app to open the model selection
     */
    private fun showDollCoreMenu(anchor: View) {
        // The broadcast is limited to this app's package. The subtitle only reports that the
        // request was sent.
        val intent = android.content.Intent("com.galderen.ai.ACTION_SHOW_MODEL_SELECTION")
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
        showSubtitle("正在打开模型选择...")
    }

    /**
     * Asks the app to open the deep thinking settings
     */
    private fun showDeepThinkingMenu(anchor: View) {
        val intent = android.content.Intent("com.galderen.ai.ACTION_SHOW_DEEP_THINKING")
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
        showSubtitle("正在打开深度思考设置...")
    }

    // ==================== Position actions ====================

    /**
     * Resets the doll's scale and rotation
     */
    private fun resetDollView() {
        // Resets the doll to scale 1 and zero rotation.
        UnityManager.getInstance().setScale(1.0f)
        UnityManager.getInstance().setRotation("0,0,0")
        showSubtitle("视角已重置")
    }

    /**
     * Toggles edit mode
     */
    private fun toggleEditMode() {
        isEditMode = !isEditMode
        showSubtitle(if (isEditMode) "编辑模式已开启" else "编辑模式已关闭")
    }

    // ==================== Sub menus ====================

    /**
     * Shows the response type PopupMenu
     */
    private fun showMessageTypeSubMenu(anchor: View) {
        val popup = PopupMenu(context, anchor, Gravity.TOP or Gravity.END)
        popup.menuInflater.inflate(R.menu.menu_message_type, popup.menu)

        // Check the current selection
        when (currentResponseType) {
            // Checks the item that matches the stored choice before the menu appears.
            ResponseType.VOICE -> popup.menu.findItem(R.id.type_voice)?.isChecked = true
            ResponseType.TEXT -> popup.menu.findItem(R.id.type_text)?.isChecked = true
            ResponseType.BOTH -> popup.menu.findItem(R.id.type_both)?.isChecked = true
        }

        popup.setOnMenuItemClickListener { item: android.view.MenuItem ->
            when (item.itemId) {
                R.id.type_voice -> {
                    currentResponseType = ResponseType.VOICE
                    Log.d(TAG, "Response type: VOICE")
                    true
                }
                R.id.type_text -> {
                    currentResponseType = ResponseType.TEXT
                    Log.d(TAG, "Response type: TEXT")
                    true
                }
                R.id.type_both -> {
                    currentResponseType = ResponseType.BOTH
                    Log.d(TAG, "Response type: BOTH")
                    true
                }
                else -> false
            }
        }
        popup.show()
    }

    /**
     * Shows the subtitle size PopupMenu
     */
    private fun showSubtitleSizeSubMenu(anchor: View) {
        val popup = PopupMenu(context, anchor, Gravity.TOP or Gravity.END)
        popup.menuInflater.inflate(R.menu.menu_subtitle_size, popup.menu)

        // Check the current selection
        when (currentFontSize) {
            FontSize.LARGE -> popup.menu.findItem(R.id.size_large)?.isChecked = true
            FontSize.MEDIUM -> popup.menu.findItem(R.id.size_medium)?.isChecked = true
            FontSize.SMALL -> popup.menu.findItem(R.id.size_small)?.isChecked = true
        }

        popup.setOnMenuItemClickListener { item: android.view.MenuItem ->
            when (item.itemId) {
                // Sizes are in sp, because the TextView textSize setter uses sp. Large is 24,
                // medium 18 and small 14.
                R.id.size_large -> {
                    currentFontSize = FontSize.LARGE
                    updateSubtitleSize(24f)
                    true
                }
                R.id.size_medium -> {
                    currentFontSize = FontSize.MEDIUM
                    updateSubtitleSize(18f)
                    true
                }
                R.id.size_small -> {
                    currentFontSize = FontSize.SMALL
                    updateSubtitleSize(14f)
                    true
                }
                else -> false
            }
        }
        popup.show()
    }

    /**
     * Updates the subtitle text size
     */
    private fun updateSubtitleSize(size: Float) {
        subtitleTextView?.textSize = size
    }

    // ==================== Subtitles ====================

    /**
     * Shows a subtitle
     */
    fun showSubtitle(text: String) {
        subtitleTextView?.let {
            it.text = text
            it.visibility = View.VISIBLE
        }
        // Hide after 3 seconds unless the text has changed meanwhile
        Handler(Looper.getMainLooper()).postDelayed({
            // Hides only if the text is unchanged after 3 s, so a newer subtitle survives an older
            // timer. The same text shown twice within 3 s is hidden by the first timer.
            if (subtitleTextView?.text == text) {
                hideSubtitle()
            }
        }, 3000)
    }

    /**
     * Hides the subtitle and broadcasts that it was hidden
     */
    fun hideSubtitle() {
        subtitleTextView?.visibility = View.GONE
        try {
            val hideIntent = android.content.Intent("com.galderen.ai.ACTION_SUBTITLE_HIDDEN")
            // The service registers OverlayClosedReceiver for this action. A failure to send is
            // swallowed.
            context.sendBroadcast(hideIntent)
        } catch (e: Exception) {
        }
    }

    /**
     * Loads a doll prefab
     */
    fun loadDoll(prefabName: String) {
        // Delegates straight to the UnityManager singleton, as do the animation and expression
        // triggers below.
        UnityManager.getInstance().loadDoll(prefabName)
    }

    /**
     * Triggers a doll animation
     */
    fun triggerAnimation(animationName: String) {
        UnityManager.getInstance().triggerAnimation(animationName)
    }

    /**
     * Triggers a doll expression
     */
    fun triggerExpression(expressionName: String) {
        UnityManager.getInstance().triggerExpression(expressionName)
    }

    /**
     * Finds the Activity behind the context, if any
     */
    private fun findActivity(): Activity? {
        // Walks baseContext links until it finds an Activity or reaches a context that is not a
        // wrapper.
        var context = this.context
        while (context is ContextWrapper) {
            if (context is Activity) return context
            context = context.baseContext
        }
        return null
    }
}
