/*
 * Holds the fixed Russian-language labels of the home dialogs screen as composable lambda values,
 * so screen code can pass them straight into composable slots. Values typed RowScope.() -> Unit
 * fit slots that take row content, such as Material3 buttons; plain () -> Unit values fit title,
 * label or menu text slots. None takes parameters or holds state: each one emits Text, and one
 * also emits an Icon.
 */
package com.example.rlgram.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.rlgram.ui.theme.AccentPurple

/**
 * The 13.sp size matches the text in newGroupButtonContent, so these two labels read at the same
 * size.
 */
internal val findButtonText: @Composable (RowScope.() -> Unit) = {
    Text(
                        "Найти",
                        fontSize = 13.sp
                    )
}
/**
 * The icon has no content description, so only the following text describes the content; the 4.dp
 * spacer keeps the 16.dp icon and the text from touching in the row.
 */
internal val newGroupButtonContent: @Composable (RowScope.() -> Unit) = {
    Icon(
        imageVector = Icons.Filled.GroupAdd,
        contentDescription = null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(4.dp))
    Text(
        "Группа",
        fontSize = 13.sp
    )
}
/**
 * Only this label is tinted with AccentPurple. The others take the color of their surrounding
 * scope.
 */
internal val retryButtonText: @Composable (RowScope.() -> Unit) = {
    Text(
                "Повторить",
                color = AccentPurple
            )
}
/**
 * This label and the two after it are plain lambdas without RowScope, so they fit slots that
 * expect () -> Unit rather than row content.
 */
internal val unarchiveMenuText: @Composable (() -> Unit) = {
            Text(
                "Вернуть"
            )
        }
internal val archiveMenuText: @Composable (() -> Unit) = {
            Text(
                "В архив"
            )
        }
internal val deleteMenuText: @Composable (() -> Unit) = {
            Text(
                "Удалить"
            )
        }
internal val closeButtonText: @Composable (RowScope.() -> Unit) = {
    Text(
                "Закрыть"
            )
}
internal val searchResultsTitle: @Composable (() -> Unit) = {
    Text(
        "Результаты поиска"
    )
}
internal val createButtonText: @Composable (RowScope.() -> Unit) = {
            Text(
                "Создать"
            )
        }
/**
 * This has the same text as joinCancelButtonText but is a separate value, so each cancel label can
 * change on its own.
 */
internal val createCancelButtonText: @Composable (RowScope.() -> Unit) = {
            Text(
                "Отмена"
            )
        }
internal val newGroupDialogTitle: @Composable (() -> Unit) = {
    Text(
        "Новая группа"
    )
}
internal val newGroupNameLabel: @Composable (() -> Unit) = {
    Text(
        "Название"
    )
}
internal val joinButtonText: @Composable (RowScope.() -> Unit) = {
            Text(
                "Вступить"
            )
        }
internal val joinCancelButtonText: @Composable (RowScope.() -> Unit) = {
            Text(
                "Отмена"
            )
        }
internal val joinGroupTitle: @Composable (() -> Unit) = {
    Text(
        "Вступить в группу"
    )
}
internal val inviteCodeLabel: @Composable (() -> Unit) = {
    Text(
        "Код приглашения"
    )
}
