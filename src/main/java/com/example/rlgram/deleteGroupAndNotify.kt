/*
 * Deletes a group through the API, then calls onDeleted; if the request throws, the callback is
 * skipped.
 */
package com.example.rlgram

import com.example.rlgram.network.RetrofitClient

suspend fun deleteGroupAndNotify(
    authToken: String,
    conversationId: Int,
    onDeleted: () -> Unit,
) {
    RetrofitClient.api.deleteGroup(authToken, conversationId)
    onDeleted()
}
