// Stand-in for the GL renderer of the camera stream (a renderer is not rebuilt here): it takes
// the Preview's surface request and shows a plain frame of the stream's size.
package ly.img.android.acs

import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.util.Size
import android.view.Surface
import android.view.View
import androidx.camera.core.Preview
import androidx.camera.core.SurfaceRequest
import androidx.core.content.ContextCompat

class GlCameraPreview(context: Context) : View(context), Preview.SurfaceProvider {
    var resolution: Size? = null
        private set

    fun resume(preview: Preview) = preview.setSurfaceProvider(this)

    override fun onSurfaceRequested(request: SurfaceRequest) {
        resolution = request.resolution
        request.provideSurface(Surface(SurfaceTexture(false)), ContextCompat.getMainExecutor(context)) { }
        setBackgroundColor(Color.DKGRAY)
    }
}
