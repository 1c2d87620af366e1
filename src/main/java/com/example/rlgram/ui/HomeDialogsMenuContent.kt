package com.example.rlgram.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.example.rlgram.network.DialogItemDto

import kotlinx.coroutines.CoroutineScope

/**
 * Menu content with three items: the first differs by showArchived, the last is shown in both
 * states.
 */
internal class HomeDialogsMenuContent(
    private val showMenu: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val authToken: String,
    private val dialog: DialogItemDto,
    private val showArchived: MutableState<Boolean>,
    private val refreshGeneration: MutableIntState,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(menuScope: ColumnScope, composer: Composer, changed: Int) {
        sourceInformation(composer, "C547@26531L656,545@26411L807:HomeDialogsScreen.kt#8krbkw")
        // Skips the body when the parameters are unchanged
        if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1540967224,
                    changed,
                    -1,
                    "com.example.rlgram.ui.HomeDialogsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeDialogsScreen.kt:516)",
                )
            }
            // Each branch has its own replace group with a distinct key, so its remembered action
            // is stored separately. Flipping showArchived builds the other branch's action instead
            // of reusing this one.
            if (showArchived.value) {
                composer.startReplaceGroup(1950928496)
                sourceInformation(composer, "519@24984L551,517@24856L714")
                val composable = `ComposableSingletons$HomeDialogsScreenKt`.`lambda$342121459$app`
                sourceInformationMarkerStart(composer, 894222127, "CC(remember):HomeDialogsScreen.kt#9igjgp")
                // The click action is rebuilt when showMenu, scope, authToken or dialog changes.
                // refreshGeneration is not among the compared values.
                val invalid =
                    (composer.changed(showMenu) or composer.changedInstance(scope)) or composer.changed(authToken) or composer.changed(dialog)
                var rememberedValue = composer.rememberedValue()
                // Composer.Empty marks a slot with nothing stored yet, as on first composition.
                if (invalid || (rememberedValue == Composer.Empty)) {
                    rememberedValue =
                        HomeDialogsMenuAction1(scope, showMenu, authToken, dialog, refreshGeneration)
                    composer.updateRememberedValue(rememberedValue)
                }
                sourceInformationMarkerEnd(composer)
                DropdownMenuItem(
                    composable,
                    (rememberedValue as Function0<Unit>),
                    null,
                    null,
                    null,
                    false,
                    null,
                    null,
                    null,
                    composer,
                    6,
                    508,
                )
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(1951706162)
                sourceInformation(composer, "533@25768L549,531@25640L712")
                val composable = `ComposableSingletons$HomeDialogsScreenKt`.`lambda$1359861052$app`
                sourceInformationMarkerStart(composer, 894247213, "CC(remember):HomeDialogsScreen.kt#9igjgp")
                val invalid =
                    (composer.changed(showMenu) or composer.changedInstance(scope)) or composer.changed(authToken) or composer.changed(dialog)
                var rememberedValue = composer.rememberedValue()
                if (invalid || (rememberedValue == Composer.Empty)) {
                    rememberedValue =
                        HomeDialogsMenuAction2(scope, showMenu, authToken, dialog, refreshGeneration)
                    composer.updateRememberedValue(rememberedValue)
                }
                sourceInformationMarkerEnd(composer)
                DropdownMenuItem(
                    composable,
                    (rememberedValue as Function0<Unit>),
                    null,
                    null,
                    null,
                    false,
                    null,
                    null,
                    null,
                    composer,
                    6,
                    508,
                )
                composer.endReplaceGroup()
            }
            // Shown in both states, so it sits outside the replace groups. Its check compares
            // dialog before authToken, which gives the same result.
            val composable = `ComposableSingletons$HomeDialogsScreenKt`.`lambda$1722903704$app`
            sourceInformationMarkerStart(composer, 894271736, "CC(remember):HomeDialogsScreen.kt#9igjgp")
            val invalid =
                (composer.changed(showMenu) or composer.changedInstance(scope)) or composer.changed(dialog) or composer.changed(authToken)
            var rememberedValue = composer.rememberedValue()
            if (invalid || (rememberedValue == Composer.Empty)) {
                rememberedValue =
                    HomeDialogsMenuAction3(scope, showMenu, dialog, authToken, refreshGeneration)
                composer.updateRememberedValue(rememberedValue)
            }
            sourceInformationMarkerEnd(composer)
            DropdownMenuItem(
                composable,
                (rememberedValue as Function0<Unit>),
                null,
                null,
                null,
                false,
                null,
                null,
                null,
                composer,
                6,
                508,
            )
            // Closes the trace section opened above, and only while tracing is active.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // With nothing changed, the previous menu items are kept and the body is not run
            // again.
            composer.skipToGroupEnd()
        }
    }
}
