/*
 * An image button that shows a preview of the newest photo in the device gallery. Unless the
 * shared flag below is set, construction posts a permission check to the UI queue. If the
 * image-read permission chosen by SDK level is already granted, it posts the loading task. That
 * task runs in the background, reads the view width from the main thread, and queries the media
 * store newest first by date taken. It decodes the first existing DCIM file at that width, then
 * applies the bitmap and rotation back on the main thread.
 */
package ly.img.android.pesdk.ui.activity.widgets.buttons

import android.Manifest
import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.os.Build
import android.provider.MediaStore
import android.util.AttributeSet
import androidx.annotation.WorkerThread
import androidx.appcompat.widget.AppCompatImageButton
import java.io.File
import ly.img.android.PESDK
import ly.img.android.pesdk.ui.utils.PermissionRequest
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.ExifUtils
import ly.img.android.pesdk.utils.ThreadUtils

class GalleryButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatImageButton(context, attrs, defStyle), PermissionRequest.Response {

    init {
        // The flag lives in the companion and is shared by every instance; it is read only here,
        // so it must be set before a button is constructed.
        if (!showDummyImageOnly) {
            /*
                 Load the image after posting for a fast UI startup.
                 */
            post { setLatestImagePreview() }
        }
    }

    /**
     * Loads the most recently taken image of the devices image gallery
     */
    val loadLastImage: ThreadUtils.ReplaceThreadRunnable =
        // The replace key for the background task
        object : ThreadUtils.ReplaceThreadRunnable("LoadLastImage" + System.identityHashCode(this@GalleryButton)) {
            @WorkerThread
            override fun run() {
                var bitmap: Bitmap? = null
                var rotation = 0
                // The current view width becomes the decode size for the preview bitmap.
                val previewSize: Int = ThreadUtils.syncWithMainThread {
                    width
                }
                // Look up the DB for the last taken Image.
                val projection: Array<String> = arrayOf(
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATA,
                        DATE_TAKEN
                )
                val cursor: Cursor? =
                    PESDK.getAppContext().contentResolver.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        null,
                        null,
                        DATE_TAKEN + " DESC"
                    )

                // If the query returns null, nothing is read, and the button's image is cleared
                // with a null bitmap.
                cursor?.use { cur ->
                    if (cur.count > 0) {
                        cur.moveToFirst()
                        /*
                  Iterate the DB because the file could have been deleted.
                  */
                        do {
                            // Index 1 is DATA in the projection order above, the file path.
                            val imageLocation: String = cur.getString(1)

                            // The angle is taken before the DCIM and existence checks. If no row
                            // qualifies, the angle of the last row visited is still applied.
                            rotation = ExifUtils.getAngle(imageLocation)

                            // Only paths containing DCIM are used, so a newer image stored
                            // elsewhere is skipped.
                            if (imageLocation.contains("DCIM")) {
                                val imageFile = File(imageLocation)
                                if (imageFile.exists()) {
                                    // Image exist
                                    bitmap = BitmapFactoryUtils.decodeFile(
                                            imageLocation,
                                            previewSize, true
                                    )
                                    // Rows are sorted newest first, so the first match is the
                                    // latest usable image.
                                    break
                                }
                            }
                        } while (cur.moveToNext())
                    }
                }

                ThreadUtils.syncWithMainThread {
                    setImageBitmap(bitmap)
                    this@GalleryButton.rotation = rotation.toFloat()
                }
            }
        }

    private fun setLatestImagePreview() {
        val permissions: Array<String> =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // ANDROID 13 PERMISSION
                    arrayOf(Manifest.permission.READ_MEDIA_IMAGES)
                } else {
                    // LEGACY PERMISSION
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                }
        // Check if we have the permission
        if (PermissionRequest.hasAllPermission(context, *permissions)) {
            // Without the permission nothing happens; no request is made here.
            permissionGranted()
        }
    }

    override fun permissionGranted() {
        // This is also the permission-response callback, so loading can start later.
        post { loadLastImage.invoke() }
    }

    override fun permissionDenied() {
        // To generate a Preview image a read permission is needed
    }

    companion object {
        /**
         * Exposed as a plain static field for Java callers.
         */
        @JvmField
        var showDummyImageOnly: Boolean = false

        /**
         * The column of the date an image was taken
         */
        internal val DATE_TAKEN: String =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    "datetaken"
                } else {
                    MediaStore.Images.Media.DATE_TAKEN
                }
    }
}
