/*
 * Renders a static membership-benefits panel as a composable lambda meant to run inside a caller's
 * column. A bold title and a two-column header ("等级" and "权益") sit above a divider. A hard-coded
 * list of seven tiers is then handed row by row to MembershipLevelRow, and a block of fixed
 * explanatory notes follows. Nothing is read from state or parameters, so every change to tiers or
 * wording means editing the literals here.
 */
package com.galderen.ai.ui.screens.membership

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The ColumnScope receiver only lets callers pass this block as column content. Layout comes from
 * the inner Column, which adds its own 16dp padding and top-start arrangement.
 */
internal val membershipBenefitsPanel: @Composable ColumnScope.() -> Unit = @Composable {
    Column(
        modifier = Modifier
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "会员权益",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )

        Spacer(modifier = Modifier.height(16.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The level label gets a fixed 70dp width, and the benefits header takes the remaining
            // row width through weight(1f).
            Text(
                text = "等级",
                modifier = Modifier.width(70.dp),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
            )
            Text(
                text = "权益",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
            )
        }
        Divider(
            modifier = Modifier.padding(vertical = 8.dp),
        )

        // Each Triple holds a tier label, a benefits string with " | " separators, and a boolean.
        // The boolean is false only for the first, non-member tier. All three values go to
        // MembershipLevelRow unchanged.
        val data = listOf(
            Triple(
                "普通用户",
                "1个人偶 | 基础模型 | 普通队列 | 不可自制声音",
                false,
            ),
            Triple(
                "Lv1",
                "3人偶 | 全部模型 | 深度思考 | 增强记忆 | AI快速响应队列 | 1.5x亲密度 | 自制声音×1",
                true,
            ),
            Triple(
                "Lv2",
                "5人偶 | 全部模型 | 深度思考 | 增强记忆 | AI快速响应队列 | 1.5x亲密度 | 自制声音×1",
                true,
            ),
            Triple(
                "Lv3",
                "10人偶 | 全部模型 | 深度思考 | 增强记忆 | AI快速响应队列 | 2.0x亲密度 | 自制声音×1",
                true,
            ),
            Triple(
                "Lv4",
                "20人偶 | 全部模型 | 深度思考 | 增强记忆 | AI优先响应队列 | 2.5x亲密度 | 自制声音×3",
                true,
            ),
            Triple(
                "Lv5",
                "50人偶 | 全部模型 | 深度思考 | 增强记忆 | AI优先响应队列 | 3.0x亲密度 | 自制声音×5",
                true,
            ),
            Triple(
                "Lv6",
                "100人偶 | 全部模型 | 深度思考 | 增强记忆 | AI优先响应队列 | 5.0x亲密度 | 自制声音×10",
                true,
            ),
        )

        // The fourth argument is true for every row except the last. With seven entries, indices 0
        // through 5 pass true and index 6 ("Lv6") passes false.
        for ((idx, value) in data.withIndex()) {
            MembershipLevelRow(value.first, value.second, value.third, idx < data.size - 1)
        }

        // After the tier rows comes a notes section: a primary-coloured heading and four bullet
        // strings in bodyMedium style.
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            "会员权益说明",
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            "• 月卡会员：开通后成为正式会员（30天）",
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            "• 年卡会员：开通后成为正式会员（365天）",
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            "• 成为会员后可通过与人偶聊天或充值进行升级",
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            "• 深度思考功能：开启后，人偶会在回复用户前进行更深入的推理和分析，提供更有深度、更有见地的回复，但回复速度可能会稍慢",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
