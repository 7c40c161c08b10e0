/*
 * Renders the camera preview screen under Robolectric with native graphics, opens the filter list,
 * picks the third filter and saves the whole window as a PNG. After each click the main looper is
 * idled so that posted work runs before the next step.
 */
package ly.img.android.pesdk.ui.activity

import android.Manifest.permission.*
import android.graphics.Bitmap
import android.os.Looper.getMainLooper
import java.io.File
import java.time.Duration
import ly.img.android.pesdk.ui.camera.R
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The README's start: writes target/camera-screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenExample {
    @Test
    fun writeScreenshot() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(CAMERA, ACCESS_FINE_LOCATION, READ_MEDIA_IMAGES)
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be found by id.
        val activity = Robolectric.buildActivity(CameraPreviewActivity::class.java).setup().get()
        activity.findViewById<android.view.View>(R.id.show_filter_button).performClick()
        shadowOf(getMainLooper()).idle()
        // Position 2 is the third item. The holder is null unless that item has been laid out,
        // which the idle above allows.
        activity.findViewById<HorizontalListView>(R.id.filterList).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1))
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(android.graphics.Canvas(bitmap))
        File("target/camera-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
