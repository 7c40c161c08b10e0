/*
 * Camera sides, and flash modes that each carry the CameraX ImageCapture flash constant they map
 * to.
 */
package ly.img.android.acs.constants

import androidx.camera.core.ImageCapture

enum class CameraFacing { FRONT, BACK }

enum class FlashMode(internal val imageCaptureMode: Int) {
    OFF(ImageCapture.FLASH_MODE_OFF),
    ON(ImageCapture.FLASH_MODE_ON),
    AUTO(ImageCapture.FLASH_MODE_AUTO)
}
