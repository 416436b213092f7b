/*
 * Function object that maps a string pair to its second string.
 */
package com.galderen.ai.ui.viewmodels

private object TemplateSuggestionText1 : (Pair<String, String>) -> CharSequence {
    override fun invoke(pair: Pair<String, String>): CharSequence = pair.second
}
