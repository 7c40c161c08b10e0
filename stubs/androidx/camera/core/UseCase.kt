// Stand-in for CameraX (androidx.camera), a device library that no registry here serves: the
// members that the camera layer calls, with no device behind them.
package androidx.camera.core

import android.util.Size

abstract class UseCase {
    var camera: Camera? = null
        private set

    internal open fun bind(camera: Camera?) {
        this.camera = camera
    }
}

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
        val DEFAULT_FRONT_CAMERA = CameraSelector()
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

class Preview private constructor(private val resolution: Size) : UseCase() {
    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) {
        surfaceProvider = provider
        requestSurface()
    }

    override fun bind(camera: Camera?) {
        super.bind(camera)
        requestSurface()
    }

    private fun requestSurface() {
        if (camera != null) surfaceProvider?.onSurfaceRequested(SurfaceRequest(resolution))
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

/** Asks for the surface that the camera fills; no device fills it here. */
class SurfaceRequest internal constructor(val resolution: Size) {
    fun provideSurface(surface: android.view.Surface, executor: java.util.concurrent.Executor, resultListener: androidx.core.util.Consumer<Result>) {}

    class Result
}
