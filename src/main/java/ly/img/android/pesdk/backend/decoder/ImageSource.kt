/*
 * Refers to an image either by drawable resource or by Uri, and checks whether the content behind
 * a Uri decodes as an image.
 */
package ly.img.android.pesdk.backend.decoder

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.annotation.DrawableRes
import ly.img.android.PESDK

class ImageSource private constructor(@DrawableRes val resourceId: Int, private val uri: Uri?) {
    val isSupportedImage: Boolean
        get() = try {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // Reads only the header. A null Uri, a stream that can't be opened or an uninitialised
            // PESDK throws here, which gives false.
            PESDK.getAppContext().contentResolver.openInputStream(uri!!)!!.use { BitmapFactory.decodeStream(it, null, options) }
            options.outWidth > 0
        } catch (e: Exception) {
            false
        }

    companion object {
        fun create(@DrawableRes resourceId: Int) = ImageSource(resourceId, null)

        fun create(uri: Uri?) = ImageSource(0, uri)
    }
}
