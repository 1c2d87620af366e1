package com.example.rlgram.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val `lambda$1592895875`: @Composable (RowScope.() -> Unit) = {
            Text(
                "Подтвердить оплату"
            )
        }
internal val `lambda$2003506241`: @Composable (RowScope.() -> Unit) = {
            Text(
                "Отмена"
            )
        }
internal val `lambda$-977116516`: @Composable (() -> Unit) = {
    Text(
        "Оплата"
    )
}
/**
 * lambda$641254881 holds the same range hint as a separate value, so an edit must be made in both.
 */
internal val `lambda$866408362`: @Composable (() -> Unit) = {
    Text(
        "4–8 цифр"
    )
}
internal val `lambda$-1838207468`: @Composable (RowScope.() -> Unit) = {
            Text(
                "Сохранить decoy-PIN"
            )
        }
internal val `lambda$641254881`: @Composable (() -> Unit) = {
    Text(
        "4–8 цифр"
    )
}
internal val `lambda$-39343669`: @Composable (RowScope.() -> Unit) = {
            Text(
                "Сохранить delete-PIN"
            )
        }
internal val `lambda$826553451`: @Composable (RowScope.() -> Unit) = {
            Text(
                "Отмена"
            )
        }
internal val `lambda$192937542`: @Composable (() -> Unit) = {
    Text(
        "Delete-PIN"
    )
}
/**
 * The text ends with a question, so it is what the user answers before saving. Keep the
 * irreversible-deletion meaning if reworded.
 */
internal val `lambda$1794103589`: @Composable (() -> Unit) = {
    Text(
        "Этот PIN безвозвратно удалит аккаунт при вводе на экране блокировки. Продолжить?"
    )
}
internal val `lambda$-1409671584`: @Composable (RowScope.() -> Unit) = {
            Text(
                "Сохранить"
            )
        }
