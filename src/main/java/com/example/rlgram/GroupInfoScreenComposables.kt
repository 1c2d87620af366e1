/*
 * Supplies fixed Russian text for the group info screen as ready-made composable lambdas that
 * callers pass straight into slots. Lambdas with a RowScope receiver fit button content slots,
 * while the plain ones fit label, title or message slots.
 */
package com.example.rlgram

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each value is built once, when the object is first accessed, and the same lambda is reused on
 * every recomposition.
 */
internal object GroupInfoScreenComposables {
    val adminButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Админ")
    }

    val refreshButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Обновить")
    }

    val deleteGroupButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "Удалить группу")
    }

    val shortLinkLabel: @Composable () -> Unit = {
        Text(text = "Короткая ссылка")
    }

    val groupLinkLabel: @Composable () -> Unit = {
        Text(text = "Ссылка группы")
    }

    /**
     * Holds the same text as the other cancel lambdas, but each is a separate value, so editing
     * one leaves the others unchanged.
     */
    val linkCancelText: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    val groupNameLabel: @Composable () -> Unit = {
        Text(text = "Название группы")
    }

    val saveNameText: @Composable RowScope.() -> Unit = {
        Text(text = "Сохранить")
    }

    val renameCancelText: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    val addMemberTitle: @Composable () -> Unit = {
        Text(text = "Добавить участника")
    }

    val memberTagLabel: @Composable () -> Unit = {
        Text(text = "Тег (@username)")
    }

    val addMemberConfirmText: @Composable RowScope.() -> Unit = {
        Text(text = "Добавить")
    }

    val addMemberCancelText: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    val deleteGroupTitle: @Composable () -> Unit = {
        Text(text = "Удалить группу?")
    }

    val deleteGroupCancelText: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    /**
     * Message body for the delete confirmation, alongside deleteGroupTitle and
     * deleteGroupCancelText.
     */
    val deleteGroupMessage: @Composable () -> Unit = {
        Text(text = "Группа и история будут удалены для всех.")
    }

}
