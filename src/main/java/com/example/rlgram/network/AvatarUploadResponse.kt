package com.example.rlgram.network

import com.google.gson.annotations.SerializedName

// DTO ответа после загрузки аватара.
// Сервер возвращает URL загруженной картинки.
data class AvatarUploadResponse(
    @SerializedName("avatar_url")
    val avatarUrl: String?
)
