/*
 * Caches dialog lists as JSON in the app's files directory, in one file for archived dialogs and
 * one for active ones. load returns an empty list when the file is missing, unparsable or holds
 * JSON null. save swallows any failure, so neither call throws to the caller.
 */
package com.example.rlgram.data

import android.content.Context
import com.example.rlgram.network.DialogItemDto
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

object DialogCacheStore {
    private val gson = Gson()
    private val listType = object : TypeToken<List<DialogItemDto>>() {}.type

    private fun cacheFile(context: Context, archived: Boolean): File {
        val dir = File(context.filesDir, "dialog_cache")
        // The mkdirs result is ignored; it only ensures the folder exists before a write.
        dir.mkdirs()
        return File(dir, if (archived) "archived.json" else "active.json")
    }

    fun load(context: Context, archived: Boolean): List<DialogItemDto> {
        val file = cacheFile(context, archived)
        if (!file.exists()) return emptyList()
        return runCatching {
            gson.fromJson<List<DialogItemDto>>(file.readText(), listType) ?: emptyList()
        }.getOrDefault(emptyList())
    }

    fun save(context: Context, archived: Boolean, dialogs: List<DialogItemDto>) {
        runCatching {
            val file = cacheFile(context, archived)
            file.writeText(gson.toJson(dialogs))
        }
    }
}
