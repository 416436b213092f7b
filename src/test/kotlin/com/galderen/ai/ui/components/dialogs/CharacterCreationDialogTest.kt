/*
 * Drives CharacterCreationDialog inside a Robolectric ComponentActivity through six of its steps
 * and records every command passed to onStepAction. It moves between steps by changing Compose
 * state and clicks nodes found in the semantics tree. The private helpers form a small harness:
 * idle advances the main looper and lays out every Compose root, dialog windows included, found
 * through WindowManagerGlobal. allNodes walks the unmerged semantics of those roots, and click
 * finds a node by text or content description and invokes the nearest OnClick up its parent chain.
 * Each section clears or slices sent, so its assertion sees only its own commands.
 */
package com.galderen.ai.ui.components.dialogs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.galderen.ai.dnd.CharacterCreationStep
import com.galderen.ai.dnd.CharacterPreviewInfo
import com.galderen.ai.dnd.data.ClassData
import com.galderen.ai.dnd.data.FeatData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The character-creation dialog driven through its buttons: every step sends the commands
 * DndChatHandler accepts on that step, back buttons send prev_step (doll_preview_back on the doll
 * preview), and a step with nothing to pick sends its skip command once, not on every recomposition.
 */
@RunWith(RobolectricTestRunner::class)
class CharacterCreationDialogTest {

    @Test
    fun stepsSendTheHandlerCommands() {
        val sent = mutableListOf<String>()
        val names = mutableListOf<String>()
        val loaded = mutableListOf<CharacterCreationStep>()
        // Each of these state vars is read inside setContent, so assigning one and then calling
        // idle() recomposes the dialog with the new step or data.
        var step by mutableStateOf(CharacterCreationStep.SELECT_SUBCLASS)
        // An id that matches no class leaves the subclass step nothing to offer, which is the case
        // that must send skip_subclass by itself.
        var classId by mutableStateOf<String?>("no_such_class")
        var featId by mutableStateOf<String?>(null)
        var randomName by mutableStateOf<String?>(null)
        // dollPreview turns previewInfo off and the doll preview fields on, so only one preview
        // source is present at a time.
        var dollPreview by mutableStateOf(false)
        val preview = CharacterPreviewInfo(
            name = "艾琳", race = "人类", characterClass = "战士", background = "士兵",
            strength = 10, dexterity = 10, constitution = 10, intelligence = 10, wisdom = 10, charisma = 10,
            remainingPoints = 4, hp = 12, ac = 16, proficiencyBonus = 2
        )

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // onStepAction writes select_feat back into featId, so the feat step sees its own
            // selection before confirm_feat is clicked.
            CharacterCreationDialog(
                currentStep = step,
                generatedRandomName = randomName,
                previewInfo = if (dollPreview) null else preview,
                selectedRaceGroupId = null,
                selectedSubraceId = null,
                selectedClassId = classId,
                selectedSubclassId = null,
                selectedFeatId = featId,
                dollCharacterPreviewInfo = if (dollPreview) preview else null,
                isDollCharacterPreviewDetail = dollPreview,
                isCreatingDollCharacter = dollPreview,
                onDismiss = {},
                onStepAction = { command ->
                    sent += command
                    if (command.startsWith("select_feat:")) featId = command.removePrefix("select_feat:")
                },
                onRandomName = {},
                onNameChange = { names += it },
                onLoadInfo = { loaded += it }
            )
        }
        // The first composition happens on the subclass step, where skip_subclass is expected to
        // go out.
        idle()

        // A class without subclasses: skip_subclass goes out once, even across recompositions
        randomName = "a"; idle(); randomName = "b"; idle()
        // randomName changed twice forces two more recompositions, yet the list holds one
        // skip_subclass. This shows the command is sent once and not on every recomposition.
        assertEquals(listOf("skip_subclass"), sent)

        // Class step: pick the first class and confirm; back sends prev_step
        step = CharacterCreationStep.SELECT_CLASS
        idle()
        val fighter = ClassData.allClasses.first()
        click { it.text() == fighter.name }
        click { it.text() == "✅ 确认" }
        click { it.text() == "⬅️ 上一步" }
        // drop(1) removes the skip_subclass left over from the first section.
        assertEquals(listOf("confirm_class_${fighter.id}", "prev_step"), sent.drop(1))

        // Feat step: select, confirm, back
        sent.clear()
        // classId now names a real class before the feat step is shown.
        classId = fighter.id
        step = CharacterCreationStep.SELECT_FEAT
        idle()
        val feat = FeatData.allFeats.first()
        click { it.text() == feat.name }
        click { it.text() == "✅ 确认" }
        click { it.text() == "⬅️ 上一步" }
        assertEquals(listOf("select_feat:${feat.id}", "confirm_feat", "prev_step"), sent)

        // Name step: the generated random name fills the field; confirm sends name|gender|age
        sent.clear()
        step = CharacterCreationStep.ENTER_NAME
        // The random name is set together with the step change, and the name step passes it on
        // through onNameChange, which records it in names.
        randomName = "罗兰"
        idle()
        assertEquals("罗兰", names.last())
        click { it.text() == "男" }
        click { it.text() == "✅ 确认" }
        // No age was entered, so it goes out as 0, and gender is the value chosen by the 男 click.
        assertEquals(listOf("name:罗兰|gender:男|age:0"), sent)

        // Player preview: loads its info, point-buy sends inc_<attr>, confirm_character
        sent.clear()
        step = CharacterCreationStep.CHARACTER_PREVIEW
        idle()
        // Entering the preview step calls onLoadInfo once with that step.
        assertEquals(listOf(CharacterCreationStep.CHARACTER_PREVIEW), loaded)
        // The first node described as 增加 is the strength increase, as the expected inc_strength
        // shows.
        click { it.contentDescription() == "增加" }
        click { it.text() == "✅ 确认" }
        assertEquals(listOf("inc_strength", "confirm_character"), sent)

        // Doll preview: increase_doll_<attr>, and back is doll_preview_back
        sent.clear()
        dollPreview = true
        step = CharacterCreationStep.DOLL_CHARACTER_PREVIEW_DETAIL
        idle()
        click { it.contentDescription() == "增加" }
        click { it.text() == "⬅️ 上一步" }
        assertEquals(listOf("increase_doll_strength", "doll_preview_back"), sent)
        assertTrue(loaded.contains(CharacterCreationStep.DOLL_CHARACTER_PREVIEW_DETAIL))
    }

    // ---- a small reader of the Compose semantics tree (dialogs included) ----

    // Advances the main looper's clock so that Compose frames run, then lets every Compose root
    // (dialog windows included, which Robolectric does not draw) measure and lay out its content.
    @OptIn(ExperimentalComposeUiApi::class)
    private fun idle() = repeat(3) {
        // idleFor moves the paused main-looper clock 50 ms forward so that due frame callbacks
        // run. Three passes let a change caused by one pass be recomposed and laid out by the
        // next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        windowRoots().flatMap { composeRoots(it) }.forEach { it.measureAndLayoutForTest() }
    }

    @Suppress("UNCHECKED_CAST")
    private fun windowRoots(): List<View> {
        // WindowManagerGlobal is a hidden class reached by reflection. Its mViews list holds the
        // root view of every attached window, dialog windows included.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val field = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }
        // toList copies the list, so windows added or removed later do not disturb the caller's
        // iteration.
        return (field.get(global) as List<View>).toList()
    }

    /**
     * This is a depth-first search for Compose roots below a window's root view. The
     * ViewRootForTest case is checked first, so the search never descends into a Compose root's
     * own child views.
     */
    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun allNodes(): List<SemanticsNode> {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { walk(it) }
        // Unmerged semantics keep each text and button as its own node. A text predicate therefore
        // hits the exact node, and click can climb from it to the clickable ancestor.
        return windowRoots().flatMap { composeRoots(it) }.flatMap { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    /**
     * The Text property is a list of AnnotatedString. It is joined into one string, or becomes
     * empty when the node has no text.
     */
    private fun SemanticsNode.text(): String =
        config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it: AnnotatedString -> it.text }.orEmpty()

    private fun SemanticsNode.contentDescription(): String =
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString("").orEmpty()

    private fun click(predicate: (SemanticsNode) -> Boolean) {
        // The error lists text|description|bounds for every node. Nodes with neither text nor
        // description start with "||" and are left out.
        var current: SemanticsNode? = allNodes().firstOrNull(predicate)
            ?: error("not found among " + allNodes().map { it.text() + "|" + it.contentDescription() + "|" + it.boundsInRoot }.filter { !it.startsWith("||") })
        // The loop climbs parents because a text inside a button carries no OnClick itself. The
        // first ancestor that has one is invoked, and idle() then settles the UI.
        while (current != null) {
            val action = current.config.getOrNull(SemanticsActions.OnClick)?.action
            if (action != null) {
                action()
                idle()
                return
            }
            current = current.parent
        }
        // Reached only when neither the node nor any ancestor has a click action.
        error("no click action")
    }
}
