package com.galderen.ai.dnd

import com.galderen.ai.initializer.RuleIndexInitializer
import dagger.hilt.android.EntryPointAccessors
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The rules index as the app's start-up builds it: RuleIndexService from the Hilt graph through the
 * initializer's entry point, embedding the built-in rules with the real MiniLM model from the assets.
 */
@RunWith(RobolectricTestRunner::class)
class RuleRetrievalTest {

    @Test
    fun ruleRetrievalReturnsRulesForAQueryWithTheModelLoaded() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val rules = EntryPointAccessors.fromApplication(app, RuleIndexInitializer.RuleIndexEntryPoint::class.java)
            .ruleIndexService()

        assertTrue(rules.initialize())
        val stats = rules.getIndexStats()
        assertTrue(stats.toString(), stats.isIndexed && stats.isDatabaseReady && stats.totalChunks > 10)

        // The app's tokenizer hashes whole words, so a query sharing the rule's words finds it
        val query = "检定DC难度：简单 DC 10，中等 DC 15，困难 DC 20"
        val found = rules.searchRules(query)
        assertEquals(found.toString(), "检定DC难度", found.first().title)
        assertTrue(found.size <= 3 && found.all { it.similarity >= 0.75f })
        assertTrue(rules.searchAndFormat(query).contains("困难: DC 20"))
    }
}
