/*
 * Renders the membership level as bold white label text inside a column, after a fixed prefix.
 */
package com.galderen.ai.ui.screens.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galderen.ai.data.model.UserProfile

@Composable
internal fun ColumnScope.ProfileScreenMembershipText(userProfile: UserProfile) {
	// The level is joined by string concatenation, so a level of 3 produces text ending in "Lv3";
	// white is hard-coded rather than taken from the theme, so it does not follow theme colors.
	Text(
		text = "正式会员Lv" + userProfile.membershipLevel,
		modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
		color = Color.White,
		fontWeight = FontWeight.Bold,
		style = MaterialTheme.typography.labelMedium,
	)
}
