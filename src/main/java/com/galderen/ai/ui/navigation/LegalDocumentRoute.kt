/*
 * Reads the document key from this destination's entry and shows that document, with a debounced
 * back action.
 */
package com.galderen.ai.ui.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.galderen.ai.ui.screens.settings.LegalDocumentScreen

/**
 * Route "legal_document/{documentType}": shows the asset document for the given key.
 */
@Composable
internal fun LegalDocumentRoute(navController: NavHostController) {
    // A missing entry or argument gives "", which is passed on as the key.
    val documentType = destinationEntry(navController)?.arguments?.getString("documentType").orEmpty()
    LegalDocumentScreen(
        documentType = documentType,
        onNavigateBack = { NavigationUtils.popBackStackWithDebounce(navController) }
    )
}
