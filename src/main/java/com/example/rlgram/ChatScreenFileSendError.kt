/*
 * Sets a fixed send-failure message on the shared error state.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableState

internal fun showFileSendError(errorMessage: MutableState<String?>) {
    errorMessage.value = "Не удалось отправить файл"
}
