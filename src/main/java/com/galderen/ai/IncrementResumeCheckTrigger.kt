/*
 * Callback that raises a shared counter by one each time it is invoked.
 */
package com.galderen.ai

internal class IncrementResumeCheckTrigger(val resumeCheckTrigger: androidx.compose.runtime.MutableState<Int>) : () -> Unit
{
    override fun invoke() {
        resumeCheckTrigger.value++
    }
}
