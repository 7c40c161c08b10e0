/*
 * Defines the models kept by the state holder. CameraState holds the facing, flash mode and output
 * file, and its notify calls reach the holder's listeners as "CameraState." events. The Settings
 * subclasses form the part a settings list dump carries: camera behaviour, the loaded source, the
 * chosen filter and the shipped filter assets.
 */
package ly.img.android.pesdk.backend.model.state

import android.Manifest
import android.app.Activity
import android.net.Uri
import android.os.Build
import android.os.Environment
import java.io.File
import ly.img.android.PESDK
import ly.img.android.acs.GPSLocationProvider
import ly.img.android.acs.constants.CameraFacing
import ly.img.android.acs.constants.FlashMode
import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.ui.utils.PermissionRequest

class CameraState : StateObservable() {
    var cameraFacing = CameraFacing.BACK
        private set
    var flashMode = FlashMode.OFF
        private set
    var outputUri: Uri? = null
        private set

    fun setCameraFacing(facing: CameraFacing) {
        cameraFacing = facing
    }

    fun setFlashMode(mode: FlashMode) {
        flashMode = mode
    }

    fun notifyPictureTake() = dispatchEvent("CameraState.PICTURE_TAKE")
    fun notifyPictureTaken() = dispatchEvent("CameraState.PICTURE_TAKEN")
    fun notifyPhotoRollOpen() = dispatchEvent("CameraState.PHOTO_ROLL_OPEN")
    fun notifyPhotoRollCanceled() = dispatchEvent("CameraState.PHOTO_ROLL_CANCELED")
    fun notifyFilterPanelOpen() = dispatchEvent("CameraState.FILTER_PANEL_OPEN")
    fun notifyFilterPanelClose() = dispatchEvent("CameraState.FILTER_PANEL_CLOSE")

    /** Makes outputUri a new JPEG file in DCIM/Camera, with the write permission where Android needs it. */
    fun prepareOutputUri(activity: Activity, onError: () -> Unit, onSuccess: () -> Unit) {
        // Makes the folder when needed and names the file IMG_ followed by the current time in
        // milliseconds.
        val create = {
            val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
            if (folder.isDirectory || folder.mkdirs()) {
                outputUri = Uri.fromFile(File(folder, "IMG_${System.currentTimeMillis()}.jpg"))
                onSuccess()
            } else {
                onError()
            }
        }
        // From Android 10 (Q) on, the file is set up at once, without asking for the write
        // permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return create()
        // Below Q, create runs only once the permission is granted, either at once or after the
        // request; a refusal calls onError.
        PermissionRequest.getPermission(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), object : PermissionRequest.Response {
            override fun permissionGranted() = create()
            override fun permissionDenied() = onError()
        })
    }
}

class ProgressState : StateObservable() {
    fun notifyExportFinish() = dispatchEvent("ProgressState.EXPORT_FINISH")
}

class CameraSettings : Settings() {
    var doOpenEditorAfterCapture = false

    /**
     * Transient, so a serialized copy drops the provider, and the getter builds a fresh one from
     * the app context on next use.
     */
    @Transient
    private var provider: GPSLocationProvider? = null

    val locationProvider: GPSLocationProvider
        get() = provider ?: GPSLocationProvider(PESDK.getAppContext()).also { provider = it }
}

class LoadSettings : Settings() {
    /**
     * Kept as a String so the model serializes with the list; android.net.Uri is Parcelable but
     * not Serializable.
     */
    private var source: String? = null

    fun getSource(): Uri? = source?.let(Uri::parse)

    fun setSource(uri: Uri?) {
        source = uri?.toString()
    }
}

class FilterSettings : Settings() {
    var filter = FilterAsset.NONE
        private set
    /**
     * Starts at the NONE filter's default of 1. Neither setter clamps the intensity or ties it to
     * the filter.
     */
    var intensity = filter.defaultIntensityValue
        private set

    fun setFilter(filter: FilterAsset) {
        this.filter = filter
    }

    fun setIntensity(intensity: Float) {
        this.intensity = intensity
    }
}

/** The assets that ship with the SDK, by type and id. */
class AssetConfig : Settings() {
    private val assets = hashMapOf<Class<*>, Map<String, Any>>(
        FilterAsset::class.java to listOf(
            FilterAsset.NONE,
            FilterAsset("imgly_filter_bw", 1f, 0.5f, true),
            FilterAsset("imgly_filter_soft", 0.75f, 0f, true)
        ).associateBy { it.id }
    )

    /**
     * An unknown type gives an empty map rather than null.
     */
    fun getAssetMap(type: Class<*>): Map<String, Any> = assets[type].orEmpty()
}
