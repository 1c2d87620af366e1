package com.example.rlgram

import com.example.rlgram.network.RetrofitClient

/**
 * "Grubu sil": kullanıcı id'si geçerliyse önce kendini gruptan çıkarır,
 * ardından onDeleted çağrılır.
 */
internal suspend fun removeSelfAndDelete(
    currentUserId: Int,
    authToken: String,
    conversationId: Int,
    onDeleted: () -> Unit,
) {
    // Ids of zero or below skip the removal. onDeleted runs either way unless the removal throws.
    if (currentUserId > 0) {
        RetrofitClient.api.removeGroupMember(authToken, conversationId, currentUserId)
    }
    onDeleted()
}
