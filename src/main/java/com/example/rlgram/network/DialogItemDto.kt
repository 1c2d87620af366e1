/*
 * Describes one dialog entry, either a direct chat or a group, with snake_case JSON keys mapped by
 * Gson. Helpers derive the conversation id and display name from whichever fields are present.
 */
package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

data class DialogItemDto(
    val id: Int,
    @SerializedName("conversation_id") val conversation_id: Int? = null,
    val type: String? = "dm",
    val title: String? = null,
    @SerializedName("peer_id") val peer_id: Int? = null,
    val username: String? = null,
    val nickname: String? = null,
    val tag: String? = null,
    val login: String? = null,
    val last_message: String? = null,
    val created_at: String? = null,
    val unread_count: Int = 0,
    @SerializedName("avatar_path") val avatar_path: String? = null,
    @SerializedName("avatar_url") val avatar_url: String? = null,
    val muted: Boolean = false,
    val pinned: Boolean = false,
    @SerializedName("peer_is_premium") val peer_is_premium: Boolean = false,
    @SerializedName("peer_premium_badge_style") val peer_premium_badge_style: String? = null,
    @SerializedName("member_count") val member_count: Int = 0,
    @SerializedName("is_secret") val is_secret: Boolean = false,
    @SerializedName("disappear_seconds") val disappear_seconds: Int? = null,
) {
    /**
     * Uses id when conversation_id is null; for example, id 7 gives 7, but adding conversation_id
     * 12 gives 12.
     */
    fun conversationId(): Int = conversation_id ?: id
    /**
     * Only the exact string "group" counts, so a null type or "dm" means a direct chat.
     */
    val isGroup: Boolean get() = type == "group"

    fun displayName(): String = when {
        // Groups use a non-blank title, else a fixed placeholder. Chats skip a blank nickname or
        // username and fall back to login, even a blank one, then "". For example, nickname "  "
        // with username "bob" gives "bob".
        isGroup -> title?.takeIf { it.isNotBlank() } ?: "Группа"
        else -> nickname?.takeIf { it.isNotBlank() }
            ?: username?.takeIf { it.isNotBlank() }
            ?: login
            ?: ""
    }
}
