/*
 * Holds a payment outcome's status, result and memo, and can be built from a raw string map.
 */
package com.galderen.ai.util.payment

data class PayResult(
    val resultStatus: String,
    val result: String?,
    val memo: String?
) {
    /**
     * A missing result or memo key stays null.
     */
    constructor(rawResult: Map<String, String>) : this(
        resultStatus = rawResult["resultStatus"] ?: "",
        result = rawResult["result"],
        memo = rawResult["memo"]
    )
}
