/*
 * Renders a chat bubble for a file attachment: a clickable card holding an icon picked from the
 * file extension, the file name, a human-readable size and a trailing open icon. getFileIcon and
 * formatFileSize turn the raw name and byte count into what the card shows. The isUser flag
 * switches the container colour and every text and icon tint together, so contrast holds on either
 * background. A preview lays out several bubbles on alternating sides, as in a conversation.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.galderen.ai.R
import com.galderen.ai.ui.theme.GalderenTheme
import java.util.Locale

/**
 * 确保工程中存在以下图标文件（在res/drawable文件夹中）：
 * ic_word.xml 或 .png
 * ic_pdf.xml 或 .png
 * ic_ppt.xml 或 .png
 * ic_text.xml 或 .png
 * ic_excel.xml 或 .png
 * ic_file.xml 或 .png
 */
@Composable
fun DocumentMessageBubble(
    fileName: String,
    fileSize: Long,
    onClick: () -> Unit,
    isUser: Boolean,
    modifier: Modifier = Modifier
) {
    // Resolved from the extension alone on each recomposition; unknown or missing extensions fall
    // back to the generic file drawable.
    val fileIcon = getFileIcon(fileName)
    // The container colour and the tints further down all branch on isUser, so a change to one
    // side needs the matching change in the others.
    val backgroundColor = if (isUser) {
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.surfaceVariant
    }
    
    // The caller's modifier comes first, so alignment passed in still applies; the width is capped
    // at 280dp and the whole card is the tap target.
    Card(
        modifier = modifier
            .widthIn(max = 280.dp)
            .clickable { onClick() },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = backgroundColor
        )
    ) {
        // The Row fills the card width so the weighted Column can take the leftover space and push
        // the open icon to the trailing edge.
        Row(
            modifier = Modifier
                .padding(12.dp)
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 文件图标
            Icon(
                painter = painterResource(id = fileIcon),
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = Color.Unspecified // 保持原始颜色
            )
            
            Spacer(modifier = Modifier.width(12.dp))
            
            // 文件信息
            Column(
                modifier = Modifier.weight(1f)
            ) {
                // 文件名
                Text(
                    text = fileName,
                    style = MaterialTheme.typography.bodyMedium,
                    color = if (isUser) Color.White else Color.Unspecified,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                
                // 文件大小
                Text(
                    text = formatFileSize(fileSize),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (isUser) {
                        // White at 70% alpha marks the size as secondary text on the
                        // primary-coloured user bubble.
                        Color.White.copy(alpha = 0.7f)
                    } else {
                        // Pairs with the surfaceVariant container chosen for non-user bubbles.
                        MaterialTheme.colorScheme.onSurfaceVariant
                    }
                )
            }
            
            // 外部打开图标
            Icon(
                imageVector = Icons.Default.OpenInNew,
                contentDescription = "打开",
                modifier = Modifier.size(20.dp),
                tint = if (isUser) {
                    // Same dimmed white as the size text, so both secondary elements match on user
                    // bubbles.
                    Color.White.copy(alpha = 0.7f)
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
            )
        }
    }
}

/**
 * 根据文件扩展名获取对应的图标资源ID
 */
fun getFileIcon(fileName: String): Int {
    // With no dot the default "" gives the generic icon; "Report.PDF" becomes "pdf", and
    // "a.tar.gz" yields only "gz".
    val extension = fileName.substringAfterLast(".", "").lowercase(Locale.ROOT)
    return when (extension) {
        "doc", "docx" -> R.drawable.ic_word
        "pdf" -> R.drawable.ic_pdf
        "ppt", "pptx" -> R.drawable.ic_ppt
        "txt" -> R.drawable.ic_text
        "xls", "xlsx" -> R.drawable.ic_excel
        else -> R.drawable.ic_file
    }
}

/**
 * 格式化文件大小显示
 */
fun formatFileSize(size: Long): String {
    // Thresholds use 1024 steps; for example 5120 gives "5 KB", and 2560000 gives 2560000/1048576
    // ≈ 2.44, shown as "2.4 MB".
    return when {
        // Any value below 1024, negatives included, is printed as raw bytes.
        size < 1024 -> "$size B"
        // Integer division truncates, so 1500 shows "1 KB" and 1024000 shows "1000 KB" rather than
        // switching to MB.
        size < 1024 * 1024 -> "${size / 1024} KB"
        else -> String.format("%.1f MB", size / (1024.0 * 1024))
    }
}

@Composable
@Preview(showBackground = true)
fun DocumentMessageBubblePreview() {
    GalderenTheme {
        // Each bubble sets its own horizontal alignment, End for user and Start for the other
        // side, with 16dp between bubbles.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // 用户发送的文档
            DocumentMessageBubble(
                fileName = "项目需求文档.docx",
                fileSize = 2560000,
                onClick = { },
                isUser = true,
                modifier = Modifier.align(Alignment.End)
            )
            
            // AI返回的文档
            DocumentMessageBubble(
                fileName = "调研结果汇总.pdf",
                fileSize = 1024000,
                onClick = { },
                isUser = false,
                modifier = Modifier.align(Alignment.Start)
            )
            
            // 不同类型的文档
            DocumentMessageBubble(
                fileName = "会议纪要.txt",
                fileSize = 5120,
                onClick = { },
                isUser = true,
                modifier = Modifier.align(Alignment.End)
            )
            
            // 3072000 bytes is about 2.93 MiB, so this bubble reads "2.9 MB" with the spreadsheet
            // icon.
            DocumentMessageBubble(
                fileName = "数据统计表.xlsx",
                fileSize = 3072000,
                onClick = { },
                isUser = false,
                modifier = Modifier.align(Alignment.Start)
            )
            
            // 8388608 is exactly 8 × 1048576, so the size line shows "8.0 MB".
            DocumentMessageBubble(
                fileName = "产品展示.pptx",
                fileSize = 8388608,
                onClick = { },
                isUser = true,
                modifier = Modifier.align(Alignment.End)
            )
        }
    }
}
