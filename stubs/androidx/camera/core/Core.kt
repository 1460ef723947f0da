/*
 * Stand-in for CameraX (androidx.camera.core), a device library that is not served here: only the
 * members CameraCaptureActivity calls. There is no camera: a photo writes a plain placeholder
 * image into the file it is given and reports it saved, on the executor given.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor

abstract class UseCase

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
    }

    class Builder {
        fun build() = Preview()
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) :
    Exception(message, cause)

class ImageCapture private constructor() : UseCase() {

    class Builder {
        /**
         * The mode is ignored here, whereas CameraX keeps it for the capture.
         */
        fun setCaptureMode(mode: Int) = this
        fun build() = ImageCapture()
    }

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    /**
     * CameraX reports an error when the use case is not bound to a camera. Here the file is
     * written whether or not bindToLifecycle ran.
     */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        executor.execute {
            try {
                val image = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
                image.eraseColor(Color.DKGRAY)
                options.file.outputStream().use { image.compress(Bitmap.CompressFormat.JPEG, 80, it) }
            } catch (e: IOException) {
                callback.onError(ImageCaptureException(ERROR_FILE_IO, e.message ?: "write failed", e))
                return@execute
            }
            callback.onImageSaved(OutputFileResults(Uri.fromFile(options.file)))
        }
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
        const val ERROR_FILE_IO = 1
    }
}
