/*
 * Shows the user's gender as a small padded label, using a fixed fallback text when the profile's
 * gender is blank.
 */
package com.galderen.ai.ui.screens.profile

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galderen.ai.data.model.UserProfile

@Composable
internal fun ProfileScreenGenderText(userProfile: UserProfile) {
	// ifBlank also treats whitespace-only values as blank, so a gender of " " shows the fallback
	// too.
	Text(
		text = userProfile.gender.ifBlank {
			"保密"
		},
		modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
		color = MaterialTheme.colorScheme.onSecondaryContainer,
		style = MaterialTheme.typography.labelSmall,
	)
}
