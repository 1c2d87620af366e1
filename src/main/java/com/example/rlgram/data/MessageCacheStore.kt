/*
 * Caches each conversation's messages as a separate JSON file, keyed by conversation id. load
 * yields an empty list for a missing, unreadable or null file. save discards any error, so a
 * failed write just leaves the old file in place.
 */
package com.example.rlgram.data

import android.content.Context
import com.example.rlgram.network.MessageDto
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

object MessageCacheStore {
    private val gson = Gson()
    private val listType = object : TypeToken<List<MessageDto>>() {}.type

    private fun cacheFile(context: Context, conversationId: Int): File {
        val dir = File(context.filesDir, "message_cache")
        dir.mkdirs()
        // Conversation 42 maps to conv_42.json, and a negative id such as -1 gives conv_-1.json.
        return File(dir, "conv_$conversationId.json")
    }

    fun load(context: Context, conversationId: Int): List<MessageDto> {
        val file = cacheFile(context, conversationId)
        if (!file.exists()) return emptyList()
        return runCatching {
            gson.fromJson<List<MessageDto>>(file.readText(), listType) ?: emptyList()
        }.getOrDefault(emptyList())
    }

    fun save(context: Context, conversationId: Int, messages: List<MessageDto>) {
        runCatching {
            val file = cacheFile(context, conversationId)
            file.writeText(gson.toJson(messages))
        }
    }
}
