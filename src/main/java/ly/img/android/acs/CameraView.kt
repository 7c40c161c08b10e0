/*
 * Hosts the camera preview view and keeps the screen on from onResume to onPause, which also drops
 * the preview.
 */
package ly.img.android.acs

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.widget.FrameLayout

class CameraView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun setPreview(preview: GlCameraPreview) {
        // Re-adds only when the preview is not already the child, clearing other children first so
        // it stays the only one.
        if (preview.parent !== this) {
            removeAllViews()
            addView(preview)
        }
    }

    fun onResume() {
        keepScreenOn = true
    }

    fun onPause() {
        keepScreenOn = false
        removeAllViews()
    }

    interface CaptureCallback {
        fun onImageCaptured(outputUri: Uri?)
        val outputUri: Uri?
        fun onImageCaptureError(exception: Exception?)
    }
}
