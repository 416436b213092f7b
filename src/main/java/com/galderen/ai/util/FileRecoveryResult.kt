/*
 * Restricts a recovery outcome to three cases, so a when over it needs no else branch.
 */
package com.galderen.ai.util

/**
 * 文件恢复结果：成功（带恢复后的路径）、权限不足（带源 URI）或错误
 */
sealed class FileRecoveryResult {
    data class Success(val filePath: String) : FileRecoveryResult()
    data class PermissionDenied(val sourceUri: String?) : FileRecoveryResult()
    data class Error(val message: String) : FileRecoveryResult()
}
