package com.example.rlgram.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.example.rlgram.ui.theme.RecordRed

internal object ComposableSingletonsChatMessageBubbleKt {
    @JvmField
    val lambdaNeg1756288701App: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "Сообщение",
        )
    }

    /**
     * The RowScope receiver fits slots typed as row content, such as Material3 button content. The
     * plain () -> Unit fields fit untyped slots like titles.
     */
    @JvmField
    val lambdaNeg967237050App: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Отмена")
    }

    /**
     * RecordRed sets the delete actions apart from the other actions, which use the default color.
     */
    @JvmField
    val lambdaNeg1285049590App: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Удалить", color = RecordRed)
    }

    @JvmField
    val lambdaNeg1244148597App: @Composable () -> Unit = {
        androidx.compose.material3.Text("Удалить сообщение?")
    }

    @JvmField
    val lambdaNeg461238775App: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Редактировать")
    }

    @JvmField
    val lambda135636716App: @Composable () -> Unit = {
        androidx.compose.material3.Text("Редактировать")
    }

    @JvmField
    val lambda54787268App: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Удалить", color = RecordRed)
    }

    @JvmField
    val lambda1645524938App: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Переслать")
    }

    @JvmField
    val lambda810423228App: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Закрыть")
    }

    @JvmField
    val lambda788599186App: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Копировать")
    }

    @JvmField
    val lambda412548263App: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Отмена")
    }

    @JvmField
    val lambda827629577App: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Ответить")
    }

    @JvmField
    val lambda1434572581App: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text("Сохранить")
    }
}
