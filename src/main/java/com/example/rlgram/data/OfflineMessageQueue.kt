/*
 * Keeps outgoing messages that are waiting to be sent in a single JSON file. Every operation
 * rereads the whole file, and every change rewrites it whole. Entries are identified by clientId,
 * and a broken or absent file reads as an empty queue.
 */
package com.example.rlgram.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

object OfflineMessageQueue {
    private val gson = Gson()
    private val listType = object : TypeToken<List<QueuedMessage>>() {}.type

    private fun queueFile(context: Context): File {
        val dir = File(context.filesDir, "offline_queue")
        dir.mkdirs()
        return File(dir, "pending.json")
    }

    fun loadAll(context: Context): List<QueuedMessage> {
        val file = queueFile(context)
        if (!file.exists()) return emptyList()
        return runCatching {
            gson.fromJson<List<QueuedMessage>>(file.readText(), listType) ?: emptyList()
        }.getOrDefault(emptyList())
    }

    /**
     * Keeps file order, so messages come back in the order they were enqueued.
     */
    fun loadForConversation(context: Context, conversationId: Int): List<QueuedMessage> {
        return loadAll(context).filter { it.conversationId == conversationId }
    }

    fun enqueue(context: Context, message: QueuedMessage) {
        // An entry with the same clientId is replaced and moves to the end. For example, enqueuing
        // A, B and then A again leaves the order B, A.
        val items = loadAll(context).filterNot { it.clientId == message.clientId }
        saveAll(context, items + message)
    }

    /**
     * Removing an unknown clientId still rewrites the file with unchanged contents.
     */
    fun remove(context: Context, clientId: String) {
        val items = loadAll(context).filterNot { it.clientId == clientId }
        saveAll(context, items)
    }

    /**
     * Errors are ignored, so a failed write silently keeps the previous queue.
     */
    private fun saveAll(context: Context, messages: List<QueuedMessage>) {
        runCatching {
            val file = queueFile(context)
            file.writeText(gson.toJson(messages))
        }
    }
}
