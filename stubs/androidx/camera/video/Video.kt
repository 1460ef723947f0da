/*
 * Stand-in for CameraX (androidx.camera.video), a device library that is not served here: only the
 * members CameraCaptureActivity calls. A recording reports Status on the executor given while it
 * runs (at once, then every second) and, once stopped, writes a plain placeholder into its file
 * and reports Finalize.
 */
package androidx.camera.video

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.camera.core.UseCase
import androidx.core.util.Consumer
import java.io.File
import java.util.concurrent.Executor

class Quality private constructor() {
    companion object {
        @JvmField val HD = Quality()
    }
}

class QualitySelector private constructor(val quality: Quality) {
    companion object {
        @JvmStatic fun from(quality: Quality) = QualitySelector(quality)
    }
}

class FileOutputOptions private constructor(val file: File) {
    class Builder(private val file: File) {
        fun build() = FileOutputOptions(file)
    }
}

class Recorder private constructor() {
    class Builder {
        fun setQualitySelector(selector: QualitySelector) = this
        fun build() = Recorder()
    }

    fun prepareRecording(context: Context, options: FileOutputOptions) = PendingRecording(options)
}

class VideoCapture<T> private constructor(val output: T) : UseCase() {
    companion object {
        @JvmStatic fun <T> withOutput(output: T) = VideoCapture(output)
    }
}

class PendingRecording internal constructor(private val options: FileOutputOptions) {
    /** The placeholder has no sound track either way. */
    fun withAudioEnabled(): PendingRecording = this

    fun start(executor: Executor, listener: Consumer<VideoRecordEvent>): Recording =
        Recording(options.file, executor, listener)
}

class Recording internal constructor(
    private val file: File,
    private val executor: Executor,
    private val listener: Consumer<VideoRecordEvent>,
) {
    private val handler = Handler(Looper.getMainLooper())
    private var stopped = false
    private val status = object : Runnable {
        override fun run() {
            if (stopped) return
            executor.execute { listener.accept(VideoRecordEvent.Status()) }
            handler.postDelayed(this, 1000)
        }
    }

    init {
        status.run()
    }

    fun stop() {
        if (stopped) return
        stopped = true
        handler.removeCallbacks(status)
        file.writeText("placeholder video")
        executor.execute { listener.accept(VideoRecordEvent.Finalize(VideoRecordEvent.Finalize.ERROR_NONE)) }
    }
}

sealed class VideoRecordEvent {
    class Status internal constructor() : VideoRecordEvent()

    class Finalize internal constructor(val error: Int) : VideoRecordEvent() {
        fun hasError() = error != ERROR_NONE

        companion object {
            const val ERROR_NONE = 0
        }
    }
}
