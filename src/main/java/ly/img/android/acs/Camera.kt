/*
 * Binds a camera preview and a still capture through CameraX, and saves pictures to files.
 * inCameraContext fetches the camera provider asynchronously and stores it before running its
 * block on the main thread. startPreview needs that stored provider and does nothing before then.
 * The one ImageCapture is rebound with every preview, so its flash setting carries across camera
 * switches. setFlashMode applies a mode, tells the state listener and falls back to OFF when the
 * bound camera has no flash.
 */
package ly.img.android.acs

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File
import ly.img.android.acs.constants.FlashMode
import ly.img.android.pesdk.backend.model.state.CameraSettings
import ly.img.android.pesdk.ui.activity.ImgLyActivity

/** The camera of an activity, through CameraX: preview, flash and picture capture. */
class Camera private constructor(private val activity: ImgLyActivity) {
    var flashMode = FlashMode.OFF
        private set

    private val imageCapture = ImageCapture.Builder().build()
    private var provider: ProcessCameraProvider? = null
    private var device: androidx.camera.core.Camera? = null
    private var listener: OnStateChangeListener? = null

    fun inCameraContext(block: (ProcessCameraProvider) -> Unit) {
        val future = ProcessCameraProvider.getInstance(activity)
        future.addListener({ block(future.get().also { provider = it }) }, ContextCompat.getMainExecutor(activity))
    }

    fun startPreview(owner: LifecycleOwner, preview: Preview, cameraSelector: CameraSelector) {
        val provider = provider ?: return
        // Unbinding first leaves only the newly selected camera bound, as when switching between
        // the front and back cameras.
        provider.unbindAll()
        device = provider.bindToLifecycle(owner, cameraSelector, preview, imageCapture)
    }

    /** Returns the mode now in force, or null where the bound camera has no flash unit. */
    fun setFlashMode(mode: FlashMode): FlashMode? {
        // Before any camera is bound, device is null, the comparison with false fails, and the
        // requested mode is kept.
        val result = if (device?.cameraInfo?.hasFlashUnit() == false) null else mode
        flashMode = result ?: FlashMode.OFF
        imageCapture.flashMode = flashMode.imageCaptureMode
        listener?.onCamViewStateChange(this)
        return result
    }

    /** Off the main thread: asks the callback for the output, then captures into it. */
    fun takePicture(context: Context, callback: CameraView.CaptureCallback) = Thread {
        // Without an output Uri nothing is captured, and the callback gets an error with a null
        // exception.
        val outputUri = callback.outputUri ?: return@Thread callback.onImageCaptureError(null)
        val metadata = ImageCapture.Metadata().apply {
            // Any exception while reading the location leaves the metadata without one.
            location = runCatching { activity.stateHandler[CameraSettings::class].locationProvider.location }.getOrNull()
        }
        val options = ImageCapture.OutputFileOptions.Builder(File(outputUri.path!!)).setMetadata(metadata).build()
        imageCapture.takePicture(options, ContextCompat.getMainExecutor(context), object : ImageCapture.OnImageSavedCallback {
            // Falls back to the requested Uri when CameraX reports no saved Uri.
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) =
                callback.onImageCaptured(outputFileResults.savedUri ?: outputUri)

            override fun onError(exception: ImageCaptureException) = callback.onImageCaptureError(exception)
        })
    }.start()

    fun setOnStateChangeListener(listener: OnStateChangeListener?) {
        this.listener = listener
    }

    interface OnStateChangeListener {
        fun onCamViewStateChange(camera: Camera)
    }

    companion object {
        /**
         * Each call builds a new Camera for the activity.
         */
        fun getInstance(activity: ImgLyActivity) = Camera(activity)
    }
}
