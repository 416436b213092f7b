/*
 * Turns raw error text from the server or from exceptions into short Chinese messages for the
 * user. getFriendlyMessage pulls the useful text out of a JSON-like body, removes doubled "create
 * voice" prefixes, lowercases the result and tests it against an ordered list of substring rules,
 * where the first match wins. When no rule matches, a case-sensitive fallback checks the original
 * raw text instead. getExceptionMessage is a separate, shorter path that reads only
 * Exception.message and does not use the helpers.
 */
package com.galderen.ai.ui.components

object ErrorMessageMapper {

    // Takes the "error" field of a JSON error body, or else the Chinese fragments of a JSON-like message
    private fun extractChineseMessage(rawMessage: String): String {
        // Matches only a flat object whose single field is "error" with a string value, so
        // {"error":"abc"} gives abc; the captured value cannot contain a quote.
        val jsonErrorPattern = Regex("""\{\s*"error"\s*:\s*"([^"]*)"\s*\}""")
        val matchResult = jsonErrorPattern.find(rawMessage)
        if (matchResult != null) {
            return matchResult.groupValues[1]
        }

        // The fragment fallback only runs when both braces are present, so plain text without JSON
        // keeps its punctuation and any English words.
        if (rawMessage.contains("{") && rawMessage.contains("}")) {
            val chineseTextPattern = Regex("""[\u4e00-\u9fa5，。！？、：；（）【】]+""")
            val chineseMatches = chineseTextPattern.findAll(rawMessage)
            val chineseParts = chineseMatches.map { it.value }.toList()
            if (chineseParts.isNotEmpty()) {
                // Fragments are joined with no separator, so Chinese text split by JSON keys or
                // quotes ends up as one run of characters.
                return chineseParts.joinToString("")
            }
        }

        return rawMessage
    }

    private fun simplifyNestedError(message: String): String {
        // Replacements run in order, so "创建声音失败: 创建音色失败: x" becomes "创建声音失败: x" at the first step,
        // before the second step could strip the inner prefix alone.
        return message
            .replace("创建声音失败: 创建音色失败:", "创建声音失败:")
            .replace("创建音色失败: ", "")
            .replace("创建声音失败: 400 Bad Request:", "创建声音失败:")
            .replace("创建声音失败: 500 Internal Server Error:", "创建声音失败:")
            .trim()
    }

    fun getFriendlyMessage(rawMessage: String?): String {
        // Null, empty or whitespace-only input returns the generic retry message without being
        // parsed.
        if (rawMessage.isNullOrBlank()) {
            return "操作失败，请稍后重试"
        }

        val extractedMessage = extractChineseMessage(rawMessage)
        val simplifiedMessage = simplifyNestedError(extractedMessage)
        // Lowercasing lets the English keyword checks ignore case, while Chinese text is left
        // unchanged by it.
        val lowerCaseMessage = simplifiedMessage.lowercase()

        // Branch order matters because many keywords overlap and only the first matching branch is
        // used.
        return when {
            (lowerCaseMessage.contains("timeout") && !lowerCaseMessage.contains("gateway timeout")) || lowerCaseMessage.contains("超时") ->
                "网络连接超时，请检查网络"

            lowerCaseMessage.contains("connection") || lowerCaseMessage.contains("连接") ->
                "网络连接失败，请检查网络"

            lowerCaseMessage.contains("no internet") || lowerCaseMessage.contains("无网络") ->
                "网络不可用，请检查网络连接"

            lowerCaseMessage.contains("socket") ->
                "网络连接异常，请稍后重试"

            lowerCaseMessage.contains("unknown host") || lowerCaseMessage.contains("无法解析") ->
                "网络连接失败，请检查网络"

            lowerCaseMessage.contains("500") || lowerCaseMessage.contains("internal server error") ->
                "服务器异常，请稍后重试"

            lowerCaseMessage.contains("502") || lowerCaseMessage.contains("bad gateway") ->
                "服务暂时不可用，请稍后重试"

            lowerCaseMessage.contains("503") || lowerCaseMessage.contains("service unavailable") ->
                "服务暂时繁忙，请稍后重试"

            lowerCaseMessage.contains("504") || lowerCaseMessage.contains("gateway timeout") ->
                "服务器响应超时，请稍后重试"

            // Database wording such as "Unknown column" is caught here, so the matching "Unknown
            // column" check in the fallback only fires on raw text that this list missed.
            lowerCaseMessage.contains("database") || lowerCaseMessage.contains("sql") ||
            lowerCaseMessage.contains("unknown column") || lowerCaseMessage.contains("field list") ||
            (lowerCaseMessage.contains("table") && lowerCaseMessage.contains("doesn't exist")) ->
                "服务器异常，请稍后重试"

            lowerCaseMessage.contains("constraint") || lowerCaseMessage.contains("foreign key") ->
                "数据异常，请稍后重试"

            lowerCaseMessage.contains("401") || lowerCaseMessage.contains("unauthorized") ->
                "登录已过期，请重新登录"

            lowerCaseMessage.contains("403") || lowerCaseMessage.contains("forbidden") ->
                "权限不足，无法执行此操作"

            (lowerCaseMessage.contains("token") && lowerCaseMessage.contains("invalid")) ||
            (lowerCaseMessage.contains("expired") && !lowerCaseMessage.contains("verification code") && !lowerCaseMessage.contains("vip")) ->
                "登录已过期，请重新登录"

            (lowerCaseMessage.contains("password") && lowerCaseMessage.contains("incorrect")) ||
            lowerCaseMessage.contains("wrong password") ->
                "密码错误，请检查密码"

            lowerCaseMessage.contains("user not found") || lowerCaseMessage.contains("用户不存在") ->
                "用户不存在，请检查账号"

            lowerCaseMessage.contains("account not found") ->
                "账号不存在，请检查输入"

            lowerCaseMessage.contains("already") && lowerCaseMessage.contains("exist") ->
                "该账号已存在"

            lowerCaseMessage.contains("手机号") && lowerCaseMessage.contains("已注册") ->
                "该手机号已注册"

            lowerCaseMessage.contains("邮箱") && lowerCaseMessage.contains("已注册") ->
                "该邮箱已被使用"

            (lowerCaseMessage.contains("captcha") && lowerCaseMessage.contains("incorrect")) ||
            (lowerCaseMessage.contains("图形验证码") && lowerCaseMessage.contains("错误")) ->
                "图形验证码错误"

            lowerCaseMessage.contains("验证码") && lowerCaseMessage.contains("错误") ->
                "验证码错误，请重新获取"

            lowerCaseMessage.contains("验证码") && lowerCaseMessage.contains("过期") ->
                "验证码已过期，请重新获取"

            lowerCaseMessage.contains("verification code") && lowerCaseMessage.contains("incorrect") ->
                "验证码错误，请重新获取"

            lowerCaseMessage.contains("verification code") && lowerCaseMessage.contains("expired") ->
                "验证码已过期，请重新获取"

            lowerCaseMessage.contains("send") && lowerCaseMessage.contains("fail") ->
                "验证码发送失败，请稍后重试"

            lowerCaseMessage.contains("发送失败") ->
                "短信发送失败，请稍后重试"

            (lowerCaseMessage.contains("limit") && !lowerCaseMessage.contains("month")) || lowerCaseMessage.contains("频率") ||
            lowerCaseMessage.contains("频繁") ->
                "操作过于频繁，请稍后再试"

            lowerCaseMessage.contains("too many") ->
                "请求过于频繁，请稍后再试"

            lowerCaseMessage.contains("month") && lowerCaseMessage.contains("limit") ->
                "今日发送次数已达上限，请明天再试"

            lowerCaseMessage.contains("invalid") && lowerCaseMessage.contains("phone") ->
                "手机号格式不正确"

            lowerCaseMessage.contains("invalid") && lowerCaseMessage.contains("email") ->
                "邮箱格式不正确"

            lowerCaseMessage.contains("格式") && lowerCaseMessage.contains("错误") ->
                "输入格式不正确"

            lowerCaseMessage.contains("不能为空") || lowerCaseMessage.contains("不能为空") ->
                "请填写必填项"

            // Any leftover message containing "null", including a null-pointer text, is shown as a
            // server error.
            lowerCaseMessage.contains("null") ->
                "服务器异常，请稍后重试"

            lowerCaseMessage.contains("balance") && lowerCaseMessage.contains("insufficient") ->
                "余额不足，请充值"

            lowerCaseMessage.contains("余额不足") ->
                "V币余额不足，请充值"

            lowerCaseMessage.contains("vip") && lowerCaseMessage.contains("expired") ->
                "VIP已过期"

            lowerCaseMessage.contains("会员") && lowerCaseMessage.contains("到期") ->
                "会员已到期"

            lowerCaseMessage.contains("audio file is empty") ||
            lowerCaseMessage.contains("audio file cannot be empty") ->
                "音频文件不能为空，请重新选择"

            lowerCaseMessage.contains("name cannot be empty") ||
            (lowerCaseMessage.contains("voice") && lowerCaseMessage.contains("name") && lowerCaseMessage.contains("empty")) ->
                "请输入声音名称"

            (lowerCaseMessage.contains("format") && (lowerCaseMessage.contains("audio") || lowerCaseMessage.contains("voice"))) ->
                "音频格式不支持，请使用mp3、wav或m4a格式"

            (lowerCaseMessage.contains("file") && lowerCaseMessage.contains("size")) ->
                "音频文件过大，请上传小于10MB的文件"

            lowerCaseMessage.contains("quality") || lowerCaseMessage.contains("duration") ||
            lowerCaseMessage.contains("音频质量") ->
                "音频质量不符合要求，请确保录音清晰"

            lowerCaseMessage.contains("voice creation failed") ||
            lowerCaseMessage.contains("create voice") ||
            lowerCaseMessage.contains("add voice") ->
                "声音创建失败，请稍后重试"

            lowerCaseMessage.contains("voice") && lowerCaseMessage.contains("delete") ->
                "删除声音失败，请稍后重试"

            lowerCaseMessage.contains("recording") || lowerCaseMessage.contains("录音") ->
                "录音失败，请稍后重试"

            else -> {
                // The fallback is given the original rawMessage, not the extracted or simplified
                // text, and its checks are case-sensitive.
                getDefaultFriendlyMessage(rawMessage)
            }
        }
    }

    private fun getDefaultFriendlyMessage(rawMessage: String): String {
        return when {
            // "Unknown column" is checked before "SQL", so raw text that contains both gets the
            // configuration message.
            rawMessage.contains("Unknown column") -> "服务器配置异常，请稍后重试"
            rawMessage.contains("SQL") -> "服务器异常，请稍后重试"
            rawMessage.contains("Exception") || rawMessage.contains("Error") ||
                    rawMessage.contains("null") -> "操作失败，请稍后重试"
            rawMessage.contains("注册失败") -> "注册失败，请稍后重试"
            rawMessage.contains("登录失败") -> "登录失败，请检查账号密码"
            rawMessage.contains("发送失败") -> "发送失败，请稍后重试"
            // Unmatched text longer than 50 characters is replaced by the generic message, while
            // shorter text is shown to the user as it is.
            rawMessage.length > 50 -> "操作失败，请稍后重试"
            else -> rawMessage
        }
    }

    fun getExceptionMessage(exception: Exception?): String {
        if (exception == null) {
            return "操作失败，请稍后重试"
        }

        // A null message gets the same generic text as a null exception.
        val exceptionMessage = exception.message ?: return "操作失败，请稍后重试"

        // These checks are case-sensitive and run against the exception message only. For example,
        // "SocketTimeoutException" does not contain lowercase "timeout", so it skips the first
        // branch and is matched by the SocketTimeoutException branch below.
        return when {
            exceptionMessage.contains("timeout") -> "网络超时，请检查网络"
            exceptionMessage.contains("Unable to resolve host") ||
                    exceptionMessage.contains("No address associated") -> "网络连接失败，请检查网络"
            exceptionMessage.contains("Connection refused") -> "服务器暂不可用，请稍后重试"
            exceptionMessage.contains("SocketTimeoutException") ||
                    exceptionMessage.contains("ConnectTimeoutException") -> "网络超时，请稍后重试"
            // Any message containing "JSON" in capitals is treated as a parsing failure, even when
            // the HTTP status codes below also appear in it.
            exceptionMessage.contains("JSON") -> "数据解析错误，请稍后重试"
            exceptionMessage.contains("OkHttp") || exceptionMessage.contains("Retrofit") -> "网络请求失败，请稍后重试"
            exceptionMessage.contains("HTTP 500") -> "服务器异常，请稍后重试"
            exceptionMessage.contains("HTTP 502") -> "服务暂不可用，请稍后重试"
            exceptionMessage.contains("HTTP 401") -> "登录已过期，请重新登录"
            else -> "操作失败，请稍后重试"
        }
    }
}
