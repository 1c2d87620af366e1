/*
 * Launches a system chooser to view the given content URI with its MIME type.
 */
package com.example.rlgram.chat

import android.content.Context
import android.content.Intent
import android.net.Uri

internal fun openAttachmentChooser(context: Context, uri: Uri, mime: String) {
    val viewIntent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, mime)
        // Grants the chosen app temporary read access to the URI.
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    context.startActivity(Intent.createChooser(viewIntent, "Открыть файл"))
}
