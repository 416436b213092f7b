/*
 * Material 3 alert dialogs that ask the user to join or upgrade membership when an action is
 * blocked: a locked model, deep thinking, custom voice creation, low balance, or a reached doll or
 * voice limit. MembershipPromptDialog is the shared layout of title, message and a fixed benefits
 * list. MemberOnlyModelDialog and DeepThinkingMemberOnlyDialog only fill in its text. The other
 * dialogs build their own AlertDialog with the same button colours. Every dialog ignores outside
 * taps and back presses, so the caller controls visibility and must stop composing the dialog from
 * its button callbacks. The limit dialogs branch on isMember and currentLevel to pick both the
 * text and which buttons appear.
 */
package com.galderen.ai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * 会员提示弹窗
 */
@Composable
fun MembershipPromptDialog(
    title: String,
    message: String,
    buttonText: String = "成为会员",
    onBecomeMember: () -> Unit,
    onDismiss: () -> Unit
) {
    // onDismissRequest is empty, so a tap outside or a back press leaves the dialog showing. It
    // closes only when the caller reacts to onBecomeMember or onDismiss by no longer calling this
    // function.
    AlertDialog(
        onDismissRequest = { },
        title = {
            Text(
                text = title,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The caller's message comes first. The heading and benefits list below it are
                // fixed and the same for every caller.
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "成为会员可享受：",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The benefits are one string split into lines by \n, so adding an item means
                // editing this literal. The same literal is repeated in three other dialogs in
                // this file and has to be kept in step by hand.
                Text(
                    text = "• 解锁自制声音功能\n• 更多人偶上限\n• 全部AI模型\n• 深度思考功能\n• AI快速/优先响应队列\n• 亲密度增速加成",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        confirmButton = {
            Button(
                onClick = onBecomeMember,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFF6B9D)
                )
            ) {
                // buttonText has a default, but both wrappers below pass the same label
                // explicitly, so changing the default does not change what they show.
                Text(buttonText)
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("取消")
            }
        }
    )
}

/**
 * 会员专属模型提示弹窗
 */
@Composable
fun MemberOnlyModelDialog(
    modelName: String,
    onBecomeMember: () -> Unit,
    onDismiss: () -> Unit
) {
    // modelName is placed inside literal double quotes in the message, so an empty name still
    // shows an empty pair of quotes.
    MembershipPromptDialog(
        title = "会员专属模型",
        message = "\"$modelName\" 是会员专属模型，普通用户无法使用。",
        buttonText = "成为会员",
        onBecomeMember = onBecomeMember,
        onDismiss = onDismiss
    )
}

/**
 * 深度思考会员开放规则提示弹窗
 */
@Composable
fun DeepThinkingMemberOnlyDialog(
    onBecomeMember: () -> Unit,
    onDismiss: () -> Unit
) {
    // The \n\n in the message leaves a blank line between the rule and the explanation that
    // follows it.
    MembershipPromptDialog(
        title = "深度思考",
        message = "深度思考功能需要会员权限才能使用。\n\n深度思考可以让AI进行更深入的推理，给出更优质的回答。",
        buttonText = "成为会员",
        onBecomeMember = onBecomeMember,
        onDismiss = onDismiss
    )
}

/**
 * 创建自制声音会员开放规则提示弹窗
 */
@Composable
fun CreateVoiceMemberOnlyDialog(
    onBecomeMember: () -> Unit,
    onDismiss: () -> Unit
) {
    // Built directly instead of through MembershipPromptDialog, so it shows no benefits list. Its
    // title also uses the default text style rather than the bold titleLarge.
    AlertDialog(
        onDismissRequest = { },
        title = {
            Text("创建自制声音")
        },
        text = {
            Text("您不是会员，不能创建自制的声音。\n\n成为会员后可使用自制声音功能，打造专属于你人偶的独特声线。")
        },
        confirmButton = {
            Button(
                onClick = onBecomeMember,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFFF6B9D)
                )
            ) {
                Text("成为会员")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("取消")
            }
        }
    )
}

/**
 * 余额不足提示弹窗（带会员开放规则）
 */
@Composable
fun InsufficientBalanceWithMembershipDialog(
    currentBalance: Float,
    requiredAmount: Float,
    isMember: Boolean = false,
    onRecharge: () -> Unit,
    onBecomeMember: () -> Unit,
    onDismiss: () -> Unit
) {
    // isMember decides both body and button. Members see only the recharge notice and a button
    // calling onRecharge. Non-members also get the benefits list and a button calling
    // onBecomeMember, so onRecharge is never called when isMember is false.
    AlertDialog(
        onDismissRequest = { },
        title = {
            Text("余额不足")
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "V币余额不足，请先充值。",
                    style = MaterialTheme.typography.bodyLarge
                )
                // The benefits list and its heading are shown only to non-members, keeping
                // members' text to the recharge notice.
                if (!isMember) {
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = "成为会员可享受：",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = "• 解锁自制声音功能\n• 更多人偶上限\n• 全部AI模型\n• 深度思考功能\n• AI快速/优先响应队列\n• 亲密度增速加成",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        },
        confirmButton = {
            if (isMember) {
                Button(
                    onClick = onRecharge,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFF6B9D)
                    )
                ) {
                    Text("充值")
                }
            } else {
                Button(
                    onClick = onBecomeMember,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFF6B9D)
                    )
                ) {
                    Text("成为会员")
                }
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("稍后")
            }
        }
    )
}

/**
 * 人偶数量达到上限提示弹窗
 */
@Composable
fun DollLimitReachedDialog(
    currentCount: Int,
    maxCount: Int,
    isMember: Boolean = false,
    currentLevel: Int = 0,
    onBecomeMember: () -> Unit,
    onDismiss: () -> Unit
) {
    // Three cases come from isMember and currentLevel. A member below level 6 sees the next level
    // and an upgrade button. A member at level 6 or above gets no confirm button. A non-member
    // gets the join button. Example: isMember=true with currentLevel=3 shows Lv4 and the upgrade
    // button, while currentLevel=6 shows the top-level notice and only the dismiss button.
    AlertDialog(
        onDismissRequest = { },
        title = {
            Text("人偶数量已达上限")
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // maxCount appears only in the member sentence. The non-member sentence states a
                // cap of 1 written into the string, whatever maxCount holds.
                Text(
                    if (isMember) "您当前已创建 $currentCount 个人偶，已达到当前等级上限（$maxCount 个）。" 
                    else "您当前已创建 $currentCount 个人偶，普通用户上限为 1 个。",
                    style = MaterialTheme.typography.bodyLarge
                )
                Spacer(modifier = Modifier.height(16.dp))
                // These conditions must match the ones in confirmButton and dismissButton below;
                // otherwise the text and the buttons would describe different cases.
                if (isMember && currentLevel < 6) {
                    Text(
                        text = "正式会员可以通过与人偶聊天或者充值进行升级",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // currentLevel + 1 names the next level, e.g. currentLevel 2 gives Lv3. This
                    // branch runs only below 6, so the highest level it can name is Lv6.
                    Text(
                        text = "升级到Lv${currentLevel + 1}可享受：",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                } else if (isMember && currentLevel >= 6) {
                    Text(
                        text = "您已达到最高会员等级！",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                } else {
                    Text(
                        text = "成为会员可享受：",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                }
                // This sits outside the branches, so the benefits list shows in all three cases,
                // including for members at the top level.
                Text(
                    text = "• 解锁自制声音功能\n• 更多人偶上限\n• 全部AI模型\n• 深度思考功能\n• AI快速/优先响应队列\n• 亲密度增速加成",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        confirmButton = {
            if (isMember && currentLevel < 6) {
                // The upgrade button reuses onBecomeMember, since there is no separate upgrade
                // callback. The caller's handler therefore serves both joining and upgrading.
                Button(
                    onClick = onBecomeMember,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFF6B9D)
                    )
                ) {
                    Text("充值升级")
                }
            } else if (!isMember) {
                Button(
                    onClick = onBecomeMember,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFF6B9D)
                    )
                ) {
                    Text("成为会员")
                }
            }
        },
        dismissButton = {
            if (isMember && currentLevel >= 6) {
                // At the top level no confirm button is drawn, so dismiss becomes a filled Button
                // that stands as the only action. In the other cases it stays a TextButton beside
                // the confirm button.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("好的")
                }
            } else {
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("取消")
                }
            }
        }
    )
}

/**
 * 声音创建次数达到上限提示弹窗
 */
@Composable
fun VoiceCloneLimitReachedDialog(
    currentCount: Int,
    limit: Int,
    message: String = "",
    isMember: Boolean = false,
    currentLevel: Int = 0,
    onBecomeMember: () -> Unit,
    onDismiss: () -> Unit
) {
    // Same three-way layout as DollLimitReachedDialog, except that a non-blank message replaces
    // the generated first sentence.
    AlertDialog(
        onDismissRequest = { },
        title = {
            Text("声音创建次数已达上限")
        },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // isBlank treats the default empty string and whitespace-only text alike. Both
                // fall back to the sentence built from currentCount and limit.
                if (!message.isBlank()) {
                    Text(
                        text = message,
                        style = MaterialTheme.typography.bodyLarge
                    )
                } else {
                    // limit appears only in the member sentence; non-members are told they cannot
                    // create custom voices at all, whatever limit holds.
                    Text(
                        if (isMember) "您当前已创建 $currentCount 个声音，已达到当前等级上限（$limit 个）。" 
                        else "您当前已创建 $currentCount 个声音，普通用户不能创建自制声音。",
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
                Spacer(modifier = Modifier.height(16.dp))
                // The branch conditions here must match the ones in confirmButton and
                // dismissButton below, or the text and the buttons would disagree.
                if (isMember && currentLevel < 6) {
                    Text(
                        text = "正式会员可以通过与人偶聊天或者充值进行升级",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Example: currentLevel 5 gives Lv6. Since this branch runs only below level
                    // 6, the heading never names a level above 6.
                    Text(
                        text = "升级到Lv${currentLevel + 1}可享受：",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                } else if (isMember && currentLevel >= 6) {
                    Text(
                        text = "您已达到最高会员等级！",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                } else {
                    Text(
                        text = "成为会员可享受：",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                }
                // The benefits list follows in every case, for non-members and for members at any
                // level.
                Text(
                    text = "• 解锁自制声音功能\n• 更多人偶上限\n• 全部AI模型\n• 深度思考功能\n• AI快速/优先响应队列\n• 亲密度增速加成",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        confirmButton = {
            if (isMember && currentLevel < 6) {
                // As in the doll dialog, the upgrade button calls onBecomeMember, so the caller
                // cannot tell an upgrade tap from a join tap by callback alone.
                Button(
                    onClick = onBecomeMember,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFF6B9D)
                    )
                ) {
                    Text("充值升级")
                }
            } else if (!isMember) {
                Button(
                    onClick = onBecomeMember,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFFFF6B9D)
                    )
                ) {
                    Text("成为会员")
                }
            }
        },
        dismissButton = {
            if (isMember && currentLevel >= 6) {
                // When no confirm button is drawn, the dismiss action is a filled Button instead
                // of a TextButton so that the dialog still has a main action.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("好的")
                }
            } else {
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("取消")
                }
            }
        }
    )
}
