package com.galderen.ai.data.remote.api

/** Ограничение на число сообщений в очереди. */
private const val MAX_QUEUE_MESSAGES = 5

/** Ограничение на число недавних событий. */
private const val MAX_RECENT_EVENTS = 3

/** Ограничение на число архивных событий. */
private const val MAX_ARCHIVED_EVENTS = 1000

/** Лимит результатов recall. */
private const val MAX_RECALL_RESULTS = 5

/** Минимальная задержка очереди, в секундах. */
private const val MIN_QUEUE_DELAY_SEC = 2

/** Максимальная задержка очереди, в секундах. */
private const val MAX_QUEUE_DELAY_SEC = 120

/** Максимальная длина входного сообщения. */
private const val MAX_INPUT_LENGTH = 1_000

/** Максимальная длина текста ответа. */
private const val SAFE_RESPONSE_LIMIT = 5_000

/** Лимит истории в токенах. */
private const val HISTORY_LIMIT_TOKENS = 2_000

/**
 * Half of HISTORY_LIMIT_TOKENS: 2 000 / 2 = 1 000, and 500 below FIRST_COMPRESSION_TARGET.
 */
private const val ROLLING_COMPRESSION_TARGET = 1_000

/**
 * Sits between ROLLING_COMPRESSION_TARGET and HISTORY_LIMIT_TOKENS: 1 500 is 500 under the 2 000
 * limit.
 */
private const val FIRST_COMPRESSION_TARGET = 1_500

private const val SUMMARY_MAX_TOKENS = 1_000

/**
 * Half of SUMMARY_MAX_TOKENS: 1 000 / 2 = 500.
 */
private const val LONG_TERM_MEMORY_MAX_TOKENS = 500

/** Идентификатор модели. */
private const val MODEL_NAME = "category:utility"
