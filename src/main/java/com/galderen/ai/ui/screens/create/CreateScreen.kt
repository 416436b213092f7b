/*
 * Shows the create tab as a static, scrollable introduction: a heading, a fixed list of step
 * cards, and one button. The button's click goes straight to onNavigateToCreate, so the caller
 * handles navigation. No state is kept here, and the step list is rebuilt on every recomposition.
 * A preview renders the screen inside the app theme with a do-nothing callback.
 */
package com.galderen.ai.ui.screens.create

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.galderen.ai.ui.components.GalderenTopBar
import com.galderen.ai.ui.theme.GalderenTheme

/**
 * “创作”标签页：介绍创作人偶的几个步骤，按钮进入创作流程
 */
@Composable
fun CreateScreen(
    onNavigateToCreate: () -> Unit
) {
    // Each pair is a title and its description. The list order is the display order, and each
    // card's number comes from its position, so inserting an entry renumbers every card after it.
    // The subtitle below promises four steps, so it must change whenever an entry is added or
    // removed.
    val steps = listOf(
        "基本信息" to "名字、性别、年龄、生日，以及它对你的称呼",
        "人设" to "性格、背景故事、喜欢和讨厌的东西",
        "声音" to "选择预设声音，或上传、录制一段语音克隆专属声音",
        "形象" to "挑选内置3D形象，或导入自己的 VRM 模型"
    )
    // The scaffold padding is applied before verticalScroll, so the scrolling area starts below
    // the top bar. The 24 dp padding comes after the scroll, so it scrolls along with the content.
    Scaffold(
        topBar = { GalderenTopBar("创作") }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "创作你的专属人偶",
                style = MaterialTheme.typography.headlineSmall,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "四步完成，随时可以回来修改",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.height(24.dp))
            // spacedBy puts 12 dp only between cards, not above the first card or below the last.
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each pair is split into title and description. The index is zero-based, so it
                // needs the plus one below: position 0 shows 1 and position 3 shows 4.
                steps.forEachIndexed { index, (title, description) ->
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Row(
                            modifier = Modifier.padding(16.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "${index + 1}",
                                style = MaterialTheme.typography.titleLarge,
                                color = MaterialTheme.colorScheme.primary
                            )
                            Spacer(modifier = Modifier.width(16.dp))
                            Column {
                                Text(title, style = MaterialTheme.typography.titleMedium)
                                Text(
                                    text = description,
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(32.dp))
            // The navigation callback is passed through unchanged. This screen has nothing to
            // validate before leaving.
            Button(
                onClick = onNavigateToCreate,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The icon has no content description because the button text already names the
                // action, so accessibility services read it only once.
                Icon(Icons.Default.Add, contentDescription = null)
                Spacer(modifier = Modifier.width(8.dp))
                Text("开始创作")
            }
        }
    }
}

/**
 * For the preview only: the empty lambda means tapping the button does nothing in the preview
 * pane.
 */
@Preview(showBackground = true)
@Composable
fun CreateScreenPreview() {
    GalderenTheme {
        CreateScreen(onNavigateToCreate = {})
    }
}
