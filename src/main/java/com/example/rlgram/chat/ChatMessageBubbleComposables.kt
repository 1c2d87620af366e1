/*
 * Holds the fixed labels of the message menu and its edit and delete dialogs as composable lambdas
 * stored in fields. @JvmField makes each one a plain static field of the object, which callers
 * read directly. Labels for button slots carry a RowScope receiver, and labels for title slots are
 * plain lambdas.
 */
package com.example.rlgram.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.example.rlgram.ui.theme.RecordRed

/**
 * Internal, so only this module sees these labels.
 */
internal object ChatMessageBubbleComposables {
    @JvmField
    val messageMenuTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "Сообщение",
        )
    }

    /**
     * The RowScope receiver fits slots typed as row content, such as Material3 button content. The
     * plain () -> Unit fields fit untyped slots like titles.
     */
    @JvmField
    val deleteCancelButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Отмена")
    }

    /**
     * RecordRed sets the delete actions apart from the other actions, which use the default color.
     */
    @JvmField
    val deleteConfirmButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Удалить", color = RecordRed)
    }

    /**
     * The title of the delete confirmation, a plain lambda for the dialog's title slot.
     */
    @JvmField
    val deleteConfirmTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text("Удалить сообщение?")
    }

    @JvmField
    val editMenuButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Редактировать")
    }

    /**
     * Same text as editMenuButtonText, but without a RowScope receiver, so it fits a dialog title
     * slot.
     */
    @JvmField
    val editDialogTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text("Редактировать")
    }

    @JvmField
    val deleteMenuButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Удалить", color = RecordRed)
    }

    @JvmField
    val forwardMenuButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Переслать")
    }

    @JvmField
    val closeMenuButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Закрыть")
    }

    @JvmField
    val copyMenuButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Копировать")
    }

    /**
     * Same text as deleteCancelButtonText, kept as a separate field for the edit dialog.
     */
    @JvmField
    val editCancelButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Отмена")
    }

    @JvmField
    val replyMenuButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Ответить")
    }

    @JvmField
    val editSaveButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Сохранить")
    }
}
