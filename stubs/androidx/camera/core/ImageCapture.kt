// Stand-in for CameraX's ImageCapture (see UseCase.kt): a capture writes a plain grey frame as a
// real JPEG to the output file, tagged with the metadata's location as EXIF GPS.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor

class ImageCapture private constructor() : UseCase() {
    var flashMode = FLASH_MODE_OFF

    fun takePicture(outputFileOptions: OutputFileOptions, executor: Executor, imageSavedCallback: OnImageSavedCallback) {
        if (camera == null) {
            return executor.execute {
                imageSavedCallback.onError(ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera", null))
            }
        }
        // In this stub the frame is written on the calling thread before takePicture returns, and
        // only the callback goes through the executor. CameraX captures and saves in the
        // background.
        try {
            val file = outputFileOptions.file
            val frame = Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
            file.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            outputFileOptions.metadata.location?.let { ExifInterface(file).apply { setGpsInfo(it) }.saveAttributes() }
            executor.execute { imageSavedCallback.onImageSaved(OutputFileResults(Uri.fromFile(file))) }
        } catch (e: IOException) {
            executor.execute { imageSavedCallback.onError(ImageCaptureException(ERROR_FILE_IO, e.message, e)) }
        }
    }

    class Builder {
        fun build() = ImageCapture()
    }

    class Metadata {
        var location: Location? = null
    }

    class OutputFileOptions private constructor(internal val file: File, internal val metadata: Metadata) {
        class Builder(private val file: File) {
            private var metadata = Metadata()

            fun setMetadata(metadata: Metadata) = apply { this.metadata = metadata }

            fun build() = OutputFileOptions(file, metadata)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)
        fun onError(exception: ImageCaptureException)
    }

    companion object {
        const val FLASH_MODE_AUTO = 0
        const val FLASH_MODE_ON = 1
        const val FLASH_MODE_OFF = 2
        const val ERROR_FILE_IO = 1
        const val ERROR_INVALID_CAMERA = 4
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String?, cause: Throwable?) : Exception(message, cause)
