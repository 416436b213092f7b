/*
 * Formats a batch of check results as one bracketed feedback line.
 */
package com.galderen.ai.dnd.service

data class BatchCheckResult(
    val results: List<CheckResult>
) {
    fun toFeedbackString(): String {
        // A single result uses its own format; several are joined with '#'.
        return if (results.isEmpty()) {
            "[批量检定：0]"
        } else if (results.size == 1) {
            results.first().toFeedbackString()
        } else {
            val items = results.map { result ->
                "${result.type}，${result.ability}(${result.ability})，${result.finalResult}，${if (result.success) "成功" else "失败"}，${if (result.critical) "是" else "否"}"
            }
            "[批量检定：${results.size}，${items.joinToString("#")}]"
        }
    }
}
