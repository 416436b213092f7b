/*
 * Renders a doll's profile as a padded column: a titled header and a divider, then one labelled
 * row per Doll field, including a nickname row with an edit action. The composable shares state
 * with its caller only through nicknameInput and showNicknameDialog. Editing writes the input text
 * first and then sets the visibility flag, so the dialog opens already filled.
 */
package com.galderen.ai.ui.screens.doll

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galderen.ai.data.local.entity.Doll
import com.galderen.ai.util.Constants

@Composable
internal fun DollArchiveContent(
    dollData: Doll,
    nicknameInput: MutableState<String>,
    showNicknameDialog: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text("人偶档案", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(bottom = 12.dp))
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        ProfileItem("年龄", dollData.age)
        // A blank birthday, including one that is only whitespace, shows a placeholder label
        // instead of an empty row.
        ProfileItem("生日", dollData.birthday.ifBlank { "未知" })
        ProfileItem("性别", dollData.gender)
        ProfileItem("背景故事", dollData.background)
        ProfileItem("性格", dollData.personality)
        ProfileItem("喜欢的东西", dollData.likes)
        ProfileItem("讨厌的东西", dollData.dislikes)
        // A stored voiceName is shown when present; only when it is null is a name looked up from
        // the voice id.
        ProfileItem("声音", dollData.voiceName ?: Constants.getVoiceNameById(dollData.voice))
        ProfileItem("形象", getModelDisplayName(dollData), "无")
        // Prefills the nickname dialog with the current nickname and opens it
        val onEditNickname = remember(dollData) {
            {
                // The lambda is remembered per dollData, so a changed doll yields a fresh lambda
                // and never a stale nickname; a null nickname becomes an empty input.
                nicknameInput.value = dollData.nickname ?: ""
                showNicknameDialog.value = true
            }
        }
        NicknameItem(
            nickname = dollData.nickname,
            onEdit = onEditNickname
        )
        // The meeting date comes preformatted from the Doll entity.
        ProfileItem("相识时间", dollData.getCreatedAtDisplay())
    }
}
