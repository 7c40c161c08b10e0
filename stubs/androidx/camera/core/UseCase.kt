// Stand-in for CameraX (androidx.camera), a device library that no registry here serves: the
// members that the camera layer calls, with no device behind them.
package androidx.camera.core

import android.util.Size

/** A use case that ProcessCameraProvider binds to a camera. */
abstract class UseCase {
    var camera: Camera? = null
        private set

    internal open fun bind(camera: Camera?) {
        this.camera = camera
    }
}

/** A bound camera; the back camera has a flash unit, the front one has none. */
interface Camera {
    val cameraInfo: CameraInfo
}

interface CameraInfo {
    fun hasFlashUnit(): Boolean
}

object AspectRatio {
    const val RATIO_4_3 = 0
    const val RATIO_16_9 = 1
}

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector()
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

/** The preview stream: once bound, it asks its SurfaceProvider for a surface and keeps it. */
class Preview private constructor(private val resolution: Size) : UseCase() {
    private var surfaceProvider: SurfaceProvider? = null
    var surface: android.view.Surface? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
        requestSurface()
    }

    override fun bind(camera: Camera?) {
        super.bind(camera)
        requestSurface()
    }

    private fun requestSurface() {
        if (camera != null) surfaceProvider?.onSurfaceRequested(SurfaceRequest(resolution) { surface = it })
    }

    fun interface SurfaceProvider {
        fun onSurfaceRequested(request: SurfaceRequest)
    }

    class Builder {
        private var aspectRatio = AspectRatio.RATIO_4_3

        fun setTargetAspectRatio(aspectRatio: Int) = apply { this.aspectRatio = aspectRatio }

        fun build() = Preview(Size(if (aspectRatio == AspectRatio.RATIO_16_9) 1920 else 1440, 1080))
    }
}

class SurfaceRequest internal constructor(val resolution: Size, private val onSurface: (android.view.Surface) -> Unit) {
    fun provideSurface(surface: android.view.Surface, executor: java.util.concurrent.Executor, resultListener: androidx.core.util.Consumer<Result>) =
        onSurface(surface)

    class Result
}
