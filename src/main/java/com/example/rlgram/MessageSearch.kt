package com.example.rlgram

import androidx.compose.runtime.MutableState
import com.example.rlgram.network.MessageDto
import com.example.rlgram.network.RetrofitClient
import com.example.rlgram.network.userVisibleHttpError
import kotlinx.coroutines.CancellationException

suspend fun searchMessages(
    authToken: String,
    conversationId: Int,
    searchBusy: MutableState<Boolean>,
    searchError: MutableState<String?>,
    searchQuery: MutableState<String>,
    searchResults: MutableState<List<MessageDto>>,
) {
    // Busy is cleared after the try, since every Exception but a cancellation is caught there; a
    // cancelled search ends here, and the search that replaces it sets busy again.
    searchBusy.value = true
    searchError.value = null
    try {
        val response = RetrofitClient.api.searchConversationMessages(
            authToken,
            conversationId,
            searchQuery.value.trim()
        )
        if (response.isSuccessful) {
            // A null body counts as no results, so it also sets the not-found message.
            searchResults.value = response.body()?.messages ?: emptyList()
            if (searchResults.value.isEmpty()) {
                searchError.value = "Ничего не найдено"
            }
        } else {
            searchError.value = userVisibleHttpError(response.code(), "Ошибка поиска")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        searchError.value = "Нет соединения"
    }
    searchBusy.value = false
}
