package ly.img.android.pesdk.backend.decoder

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.annotation.DrawableRes
import ly.img.android.PESDK

/** An image, from a drawable resource or a Uri. */
class ImageSource private constructor(@DrawableRes val resourceId: Int, private val uri: Uri?) {
    /** Whether the Uri's content decodes as an image. */
    val isSupportedImage: Boolean
        get() = try {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            PESDK.getAppContext().contentResolver.openInputStream(uri!!)!!.use { BitmapFactory.decodeStream(it, null, options) }
            options.outWidth > 0
        } catch (e: Exception) {
            false
        }

    companion object {
        @JvmStatic
        fun create(@DrawableRes resourceId: Int) = ImageSource(resourceId, null)

        @JvmStatic
        fun create(uri: Uri?) = ImageSource(0, uri)
    }
}
