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

import com.example.rlgram.ui.theme.AccentPurple as accentPurple

/**
 * Each value is a top-level val, so it is built once and every caller shares that one lambda
 * instance.
 */
internal val `lambda$1387410013`: @Composable (RowScope.() -> Unit) = {
    Text(
                        "Найти",
                        fontSize = 13.sp
                    )
}
/**
 * The 16dp icon and 4dp gap sit beside 13sp text. contentDescription is null because the label
 * that follows already names the action.
 */
internal val `lambda$-1952817259`: @Composable (RowScope.() -> Unit) = {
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
 * Only this label is tinted with accentPurple. The others take the color of their surrounding
 * scope.
 */
internal val `lambda$-1308550664`: @Composable (RowScope.() -> Unit) = {
    Text(
                "Повторить",
                color = accentPurple
            )
}
internal val `lambda$342121459`: @Composable (() -> Unit) = {
            Text(
                "Вернуть"
            )
        }
internal val `lambda$1359861052`: @Composable (() -> Unit) = {
            Text(
                "В архив"
            )
        }
internal val `lambda$1722903704`: @Composable (() -> Unit) = {
            Text(
                "Удалить"
            )
        }
/**
 * The RowScope receiver means this can only be invoked inside a row scope, such as a button's
 * content slot.
 */
internal val `lambda$1059627740`: @Composable (RowScope.() -> Unit) = {
    Text(
                "Закрыть"
            )
}
internal val `lambda$-1315034461`: @Composable (() -> Unit) = {
    Text(
        "Результаты поиска"
    )
}
internal val `lambda$1341585413`: @Composable (RowScope.() -> Unit) = {
            Text(
                "Создать"
            )
        }
/**
 * This has the same text as lambda$508528358 but is a separate value, so each cancel label can
 * change on its own.
 */
internal val `lambda$205640967`: @Composable (RowScope.() -> Unit) = {
            Text(
                "Отмена"
            )
        }
internal val `lambda$-81155572`: @Composable (() -> Unit) = {
    Text(
        "Новая группа"
    )
}
internal val `lambda$2027093287`: @Composable (() -> Unit) = {
    Text(
        "Название"
    )
}
internal val `lambda$1644472804`: @Composable (RowScope.() -> Unit) = {
            Text(
                "Вступить"
            )
        }
internal val `lambda$508528358`: @Composable (RowScope.() -> Unit) = {
            Text(
                "Отмена"
            )
        }
internal val `lambda$221731819`: @Composable (() -> Unit) = {
    Text(
        "Вступить в группу"
    )
}
internal val `lambda$-1964986618`: @Composable (() -> Unit) = {
    Text(
        "Код приглашения"
    )
}
