/*
 * Sets a fixed file-size error message on the shared error state.
 */
package com.example.rlgram

import androidx.compose.runtime.MutableState

internal fun showFileTooLargeError(errorMessage: MutableState<String?>) {
    errorMessage.value = "Файл слишком большой (макс. 24 МБ)"
}
