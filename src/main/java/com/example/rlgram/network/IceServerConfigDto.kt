package com.example.rlgram.network

/** Описание ICE-сервера: адреса и необязательные учётные данные. */
data class IceServerConfigDto(
    val urls: List<String>,
    val username: String? = null,
    val credential: String? = null,
)
