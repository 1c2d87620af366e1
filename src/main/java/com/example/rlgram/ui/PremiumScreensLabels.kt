package com.example.rlgram.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val confirmPaymentButtonText: @Composable (RowScope.() -> Unit) = {
            Text(
                "Подтвердить оплату"
            )
        }
internal val paymentCancelButtonText: @Composable (RowScope.() -> Unit) = {
            Text(
                "Отмена"
            )
        }
internal val paymentTitle: @Composable (() -> Unit) = {
    Text(
        "Оплата"
    )
}
/**
 * deletePinHint holds the same range hint as a separate value, so an edit must be made in both.
 */
internal val decoyPinHint: @Composable (() -> Unit) = {
    Text(
        "4–8 цифр"
    )
}
internal val saveDecoyPinButtonText: @Composable (RowScope.() -> Unit) = {
            Text(
                "Сохранить decoy-PIN"
            )
        }
internal val deletePinHint: @Composable (() -> Unit) = {
    Text(
        "4–8 цифр"
    )
}
internal val saveDeletePinButtonText: @Composable (RowScope.() -> Unit) = {
            Text(
                "Сохранить delete-PIN"
            )
        }
internal val deletePinCancelButtonText: @Composable (RowScope.() -> Unit) = {
            Text(
                "Отмена"
            )
        }
internal val deletePinTitle: @Composable (() -> Unit) = {
    Text(
        "Delete-PIN"
    )
}
/**
 * The text ends with a question, so it is what the user answers before saving. Keep the
 * irreversible-deletion meaning if reworded.
 */
internal val deletePinWarningText: @Composable (() -> Unit) = {
    Text(
        "Этот PIN безвозвратно удалит аккаунт при вводе на экране блокировки. Продолжить?"
    )
}
internal val deletePinConfirmButtonText: @Composable (RowScope.() -> Unit) = {
            Text(
                "Сохранить"
            )
        }
