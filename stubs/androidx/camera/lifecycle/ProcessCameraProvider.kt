// Stand-in for CameraX's ProcessCameraProvider (see androidx/camera/core/UseCase.kt): binds use
// cases to a camera for a selector until they are unbound or the lifecycle ends.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = ArrayList<UseCase>()
    private val unbindOnDestroy = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_DESTROY) unbindAll() }

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        val camera = object : Camera {
            override val cameraInfo = object : CameraInfo {
                // This stub reports a flash unit for the back camera only and decides from the
                // selector alone. CameraX reports what the device's camera has.
                override fun hasFlashUnit() = cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA
            }
        }
        lifecycleOwner.lifecycle.addObserver(unbindOnDestroy)
        useCases.forEach { it.bind(camera) }
        bound += useCases
        return camera
    }

    fun unbindAll() {
        bound.forEach { it.bind(null) }
        bound.clear()
    }

    companion object {
        private val instance = ProcessCameraProvider()

        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
