/*
 * Shows decrypted chat media in a full-screen dialog. Each public viewer passes its content and a
 * close icon from FullScreenMediaViewerComposables to MediaViewerDialog, which draws a black
 * frame, centers the content and puts the close button in the top-end corner. The button and the
 * dialog's own dismiss request, such as a back press, both call the same onDismiss.
 */
package com.example.rlgram.chat

import android.graphics.Bitmap
import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.File

/** A decrypted chat photo over the whole screen. */
@Composable
fun FullScreenImageViewer(bitmap: Bitmap, onDismiss: () -> Unit) {
    MediaViewerDialog(onDismiss, FullScreenMediaViewerComposables.imageCloseIcon) {
        // ContentScale.Fit shows the whole bitmap at its own aspect ratio, leaving black bands
        // where the shapes differ. A null contentDescription makes screen readers skip the image.
        Image(bitmap.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
    }
}

/** A decrypted chat video, played from its start when the viewer opens. */
@Composable
fun FullScreenVideoViewer(videoFile: File, onDismiss: () -> Unit) {
    MediaViewerDialog(onDismiss, FullScreenMediaViewerComposables.videoCloseIcon) {
        // Playback starts only once the VideoView reports it is prepared. onRelease stops playback
        // when the view leaves composition, and runCatching keeps an exception there from
        // escaping.
        AndroidView(
            factory = { ctx -> VideoView(ctx).apply { setVideoURI(Uri.fromFile(videoFile)); setOnPreparedListener { start() } } },
            modifier = Modifier.fillMaxSize(),
            onRelease = { runCatching { it.stopPlayback() } },
        )
    }
}

/** A video note enlarged: the same round player, bigger, over a dark backdrop. */
@Composable
fun ExpandedVideoNoteViewer(file: File, onDismiss: () -> Unit) {
    MediaViewerDialog(onDismiss, FullScreenMediaViewerComposables.videoNoteCloseIcon) {
        Box(Modifier.size(320.dp)) { CircularVideoPlayer(videoFile = file) }
    }
}

@Composable
private fun MediaViewerDialog(onDismiss: () -> Unit, closeIcon: @Composable () -> Unit, content: @Composable BoxScope.() -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog span the full screen width instead of the
    // platform's narrower default.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            content()
            // The button is placed after the content, so it is drawn on top and stays tappable
            // over a full-size image or video.
            IconButton(onClick = onDismiss, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp), content = closeIcon)
        }
    }
}
