/*
 * Names which password-change field an error belongs to.
 */
package com.galderen.ai.ui.viewmodels

// 修改密码表单中出错的输入项
enum class ErrorField {
    OLD_PASSWORD,
    NEW_PASSWORD,
    CONFIRM_PASSWORD
}
