/*
 * Holds two composable lambda instances, each created once when the object initializes and then
 * returned unchanged on every read. Each wraps a singleton function object.
 */
package com.galderen.ai.ui.components.dialogs.steps

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The casts turn the composableLambdaInstance result into plain function types. They are unchecked
 * because generic function types are erased at runtime.
 */
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$NameGenderStepKt` {
    /**
     * Takes no receiver and is invoked with a Composer and an Int.
     */
    internal val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(
        1475858341,
        false,
        `ComposableSingletons$NameGenderStepKt$1`.INSTANCE
    ) as Function2<Composer, Int, Unit>

    /**
     * The RowScope receiver lets this lambda fill a row-shaped content slot, such as a button's
     * content.
     */
    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1022987249,
        false,
        `ComposableSingletons$NameGenderStepKt$2`.INSTANCE
    ) as Function3<RowScope, Composer, Int, Unit>
}
