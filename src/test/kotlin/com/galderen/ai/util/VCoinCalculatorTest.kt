/*
 * Checks VCoinCalculator's estimates: token counts, a cost floor of 1.03, a multiplier that scales
 * the cost, and a sufficiency check that accepts a balance equal to the estimate. One test first
 * confirms that Robolectric runs the app's own application class.
 */
package com.galderen.ai.util

import com.galderen.ai.GalderenApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VCoinCalculatorTest {

    @Test
    fun appStartsWithItsOwnHiltApplication() {
        assertTrue(RuntimeEnvironment.getApplication() is GalderenApplication)
    }

    @Test
    fun costFollowsTokensAboveTheFloor() {
        // 1000 characters: 1000 input + 2000 output tokens = 1.5 v-Coins, times the multiplier
        val text = "字".repeat(1000)
        // 1000 characters give 1000 input and 2000 output tokens, costing 1.5, which is above the
        // floor. The 2.0 multiplier then doubles it to 3.0.
        assertEquals(1.5f, VCoinCalculator.estimateCost(text), 0.0001f)
        assertEquals(3.0f, VCoinCalculator.estimateCost(text, 2.0f), 0.0001f)
        assertFalse(VCoinCalculator.getEstimateDetails(text).isMinCostApplied)
    }

    @Test
    fun shortAndBlankTextCostTheFloor() {
        assertEquals(0, VCoinCalculator.estimateTokens("   "))
        // A blank text counts 0 tokens yet still costs exactly the 1.03 floor.
        assertEquals(1.03f, VCoinCalculator.estimateCost(""), 0f)
        val details = VCoinCalculator.getEstimateDetails("你好")
        assertEquals(2, details.inputTokens)
        // Output is estimated at twice the input, 2 to 4 here, just as 1000 becomes 2000 above.
        assertEquals(4, details.estimatedOutputTokens)
        assertTrue(details.isMinCostApplied)
    }

    @Test
    fun balanceEqualToTheEstimateIsSufficient() {
        // "hi" costs the 1.03 floor, so a balance of 1.03 suffices and 1.02 does not.
        assertTrue(VCoinCalculator.hasSufficientBalance("hi", 1.03f))
        assertFalse(VCoinCalculator.hasSufficientBalance("hi", 1.02f))
    }
}
