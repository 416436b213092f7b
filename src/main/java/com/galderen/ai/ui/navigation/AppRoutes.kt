/*
 * Defines the string route patterns for a navigation graph, where brace segments mark arguments,
 * plus builder functions that fill those segments to make concrete destinations. Each builder
 * repeats its pattern's literal prefix and segment order, so changing one without the other gives
 * a route that matches no destination.
 */
package com.galderen.ai.ui.navigation

object AppRoutes {
    const val MAIN = "main"
    const val SETTINGS = "settings"
    const val SPLASH = "splash"
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val FORGOT_PASSWORD = "forgot_password"
    /**
     * Phone and code are raw path segments, and resetPassword inserts them into the string without
     * encoding.
     */
    const val RESET_PASSWORD = "reset_password/{phone}/{code}"
    const val CHANGE_PHONE = "change_phone"
    const val MEMBERSHIP = "membership"
    const val LEGAL_DOCUMENT = "legal_document/{documentType}"
    const val MESSAGE = "message"
    const val MY = "my"
    const val EDIT_PROFILE = "edit_profile"
    const val NOTIFICATION_LIST = "notification_list"
    const val NOTIFICATION_DETAIL = "notification_detail/{notificationId}"
    const val DOLLHOUSE = "dollhouse"
    const val CREATE = "create"
    const val CREATE_DOLL = "create_doll"
    const val DOLL_DETAIL = "doll/{dollId}"
    const val CHAT = "chat/{dollId}"
    const val FULLSCREEN_CHAT = "fullscreen_chat/{dollId}"
    const val CHAT_HISTORY = "chat_history/{dollId}"
    const val EDIT_DOLL = "edit_doll/{dollId}"
    /**
     * This shares the edit_doll prefix with EDIT_DOLL, and only the extra segment tells them
     * apart: editDollWithStep("7", 2) gives "edit_doll/7/2", while editDoll("7") gives
     * "edit_doll/7".
     */
    const val EDIT_DOLL_WITH_STEP = "edit_doll/{dollId}/{initialStep}"
    const val ACCOUNT_SECURITY = "account_security"
    const val CHANGE_PASSWORD = "change_password"
    const val PERMISSION_MANAGER = "permission_manager"
    const val TASK_CENTER = "task_center"

    fun dollDetail(dollId: String) = "doll/$dollId"
    fun editDoll(dollId: String) = "edit_doll/$dollId"
    /**
     * This returns the constant unchanged because the route takes no argument.
     */
    fun editProfile() = EDIT_PROFILE
    fun editDollWithStep(dollId: String, initialStep: Int) = "edit_doll/$dollId/$initialStep"
    fun chat(dollId: String) = "chat/$dollId"
    fun fullscreenChat(dollId: String) = "fullscreen_chat/$dollId"
    fun chatHistory(dollId: String) = "chat_history/$dollId"
    fun resetPassword(phone: String, code: String) = "reset_password/$phone/$code"
    fun notificationDetail(notificationId: Long) = "notification_detail/$notificationId"
    fun legalDocument(documentType: String) = "legal_document/$documentType"
}
