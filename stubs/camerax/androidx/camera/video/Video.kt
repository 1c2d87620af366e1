// Stand-in for androidx.camera.video (see ../core/Core.kt). With no frames to encode, a recording
// that is stopped finalizes with the video file the stand-in was given (StandInCamera.recordedVideo)
// written to its output, or with ERROR_NO_VALID_DATA and no file when it was given none. As in
// CameraX, a recorder holds one unfinished recording at a time: starting another throws.
package androidx.camera.video

import androidx.camera.core.StandInCamera
import android.content.Context
import androidx.camera.core.UseCase
import androidx.core.util.Consumer
import java.io.File
import java.util.concurrent.Executor

class Quality private constructor() {
    companion object {
        val SD = Quality()
    }
}

class QualitySelector private constructor(private val quality: Quality) {
    companion object {
        fun from(quality: Quality) = QualitySelector(quality)
    }
}

class FileOutputOptions private constructor(internal val file: File) {
    class Builder(private val file: File) {
        fun build() = FileOutputOptions(file)
    }
}

sealed class VideoRecordEvent {
    class Start : VideoRecordEvent()

    class Finalize(val error: Int) : VideoRecordEvent() {
        fun hasError() = error != ERROR_NONE

        companion object {
            const val ERROR_NONE = 0
            const val ERROR_NO_VALID_DATA = 8
        }
    }
}

class Recording internal constructor(
    private val recorder: Recorder,
    private val executor: Executor,
    private val listener: Consumer<VideoRecordEvent>,
    private val output: File,
) {
    private var stopped = false

    fun stop() {
        if (stopped) return
        stopped = true
        val given = StandInCamera.recordedVideo
        given?.copyTo(output, overwrite = true)
        val error = if (given != null) VideoRecordEvent.Finalize.ERROR_NONE else VideoRecordEvent.Finalize.ERROR_NO_VALID_DATA
        executor.execute {
            recorder.active = null
            listener.accept(VideoRecordEvent.Finalize(error))
        }
    }
}

class PendingRecording internal constructor(private val recorder: Recorder, private val output: FileOutputOptions) {
    private var audioEnabled = false

    fun withAudioEnabled() = apply { audioEnabled = true }

    fun start(executor: Executor, listener: Consumer<VideoRecordEvent>): Recording {
        check(recorder.active == null) { "A recording is already in progress" }
        val recording = Recording(recorder, executor, listener, output.file)
        recorder.active = recording
        executor.execute { listener.accept(VideoRecordEvent.Start()) }
        return recording
    }
}

class Recorder private constructor(private val qualitySelector: QualitySelector?) {
    internal var active: Recording? = null

    fun prepareRecording(context: Context, options: FileOutputOptions) = PendingRecording(this, options)

    class Builder {
        private var selector: QualitySelector? = null
        fun setQualitySelector(selector: QualitySelector) = apply { this.selector = selector }
        fun build() = Recorder(selector)
    }
}

class VideoCapture<T> private constructor(val output: T) : UseCase() {
    companion object {
        fun <T> withOutput(output: T) = VideoCapture(output)
    }
}
