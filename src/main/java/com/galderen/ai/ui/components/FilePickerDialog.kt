/*
 * Shows an AlertDialog whose body is one full-width clickable row. Tapping the row calls
 * onImageClick and does not dismiss the dialog. Back press, a tap outside the dialog and the
 * cancel button all go to onDismiss, so the dialog closes only when the caller hides it in
 * response to one of the two callbacks.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * 附件选择对话框：目前只有"图片"一项
 *
 * @param onImageClick 选择图片（调用方负责打开系统图片选择器并关闭对话框）
 */
@Composable
fun FilePickerDialog(
    onDismiss: () -> Unit,
    onImageClick: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("添加附件") },
        text = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Modifier order matters: clickable comes before padding, so the touch area
                // includes the 12dp vertical padding.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onImageClick)
                        .padding(vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Default.Image,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary
                    )
                    Spacer(Modifier.width(12.dp))
                    Text("图片", style = MaterialTheme.typography.bodyLarge)
                }
            }
        },
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        }
    )
}
