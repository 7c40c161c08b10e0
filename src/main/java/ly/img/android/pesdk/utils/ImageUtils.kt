/*
 * Decodes image files at reduced size and reads their EXIF rotation.
 */
package ly.img.android.pesdk.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.exifinterface.media.ExifInterface
import java.io.IOException

object BitmapFactoryUtils {
    /** Decodes the file down by powers of two while its chosen side stays at least size. */
    fun decodeFile(path: String, size: Int, bySmallerSide: Boolean): Bitmap? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        val side = if (bySmallerSide) minOf(options.outWidth, options.outHeight) else maxOf(options.outWidth, options.outHeight)
        // When the bounds can't be read there is no positive side, so null is returned without a
        // full decode.
        if (side <= 0) return null
        options.inJustDecodeBounds = false
        options.inSampleSize = 1
        // Example: side 3000 and size 1000 give 3000/2 = 1500 ≥ 1000, so the sample size becomes
        // 2; 3000/4 = 750 < 1000 stops the loop, so the image decodes at half size. A size of 0 or
        // less keeps 1.
        while (size > 0 && side / (options.inSampleSize * 2) >= size) options.inSampleSize *= 2
        return BitmapFactory.decodeFile(path, options)
    }
}

object ExifUtils {
    fun getAngle(path: String): Int = try {
        ExifInterface(path).rotationDegrees
    } catch (e: IOException) {
        0
    }
}
