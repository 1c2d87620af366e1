package com.example.rlgram.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val webLoginConfirmButtonText: @Composable (RowScope.() -> Unit) = {
            Text(
                "Подтвердить"
            )
        }
internal val webLoginCancelButtonText: @Composable (RowScope.() -> Unit) = {
            Text(
                "Отмена"
            )
        }
internal val webLoginTitle: @Composable (() -> Unit) = {
    Text(
        "Вход в веб-версию"
    )
}
/**
 * The text asks the user to confirm only a site they opened themselves. Keep that condition in any
 * rewording.
 */
internal val webLoginWarningText: @Composable (() -> Unit) = {
    Text(
        "Вы входите в веб-версию RLGram на другом устройстве. Подтверждайте только если это вы сами открыли сайт."
    )
}
