/*
 * Sets the shared error state to a fixed voice-send failure message.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableState

internal fun showVoiceSendError(errorMessage: MutableState<String?>) {
    errorMessage.value = "Не удалось отправить голос"
}
