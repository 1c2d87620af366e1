package com.example.rlgram

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.example.rlgram.ui.ProfileSectionDivider
import com.example.rlgram.ui.ProfileSectionRow

// Rows of the group info screen and their click handling.

@Composable
private fun commonMediaRow(onClick: () -> Unit) {
    ProfileSectionRow(label = "Общие медиа", onClick = onClick)
}

/**
 * Rows only set flags and drafts here; nothing is saved.
 */
@Composable
private fun groupActionRows(
    editMode: MutableState<Boolean>,
    addMemberMode: MutableState<Boolean>,
    shortLinkSeed: MutableState<String?>,
    shortLinkDraft: MutableState<String>,
    shortLinkError: MutableState<String?>,
    shortLinkOpen: MutableState<Boolean>,
) {
    // These remembered lambdas have no keys, so they keep the state objects from the first
    // composition. Callers must pass the same MutableState instances on every recomposition.
    ProfileSectionRow(label = "Переименовать", onClick = remember { { editMode.value = true } })
    ProfileSectionDivider()
    ProfileSectionRow(label = "Добавить по тегу", onClick = remember { { addMemberMode.value = true } })
    ProfileSectionDivider()
    ProfileSectionRow(
        label = "Короткая ссылка",
        onClick = remember {
            {
                // Prefill the short link editor from the current value and open it with no error shown.
                val seed = shortLinkSeed.value
                // A missing link opens the editor with an empty draft instead of null.
                shortLinkDraft.value = seed ?: ""
                shortLinkError.value = null
                shortLinkOpen.value = true
            }
        },
    )
}
