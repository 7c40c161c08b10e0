/*
 * Drives the camera screen through Robolectric. It checks preview binding, flash and camera
 * switching, capture to a geotagged JPEG and permission handling. It also checks the result Intent
 * with and without the editor, picking from the gallery, and the filter panel with its slider. The
 * helpers start the activity and record state events with the "CameraState." prefix removed. They
 * also advance the main looper's clock so posted and delayed work runs, and poll for work that
 * finishes on other threads. Results are read back through Robolectric's shadows of the activity
 * and the application.
 */
package ly.img.android.pesdk.ui.activity

import android.Manifest.permission.*
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Looper.getMainLooper
import android.provider.MediaStore.Images.Media
import android.provider.Settings
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.time.Duration
import ly.img.android.IMGLYProduct
import ly.img.android.acs.CameraView
import ly.img.android.acs.GlCameraPreview
import ly.img.android.acs.constants.CameraFacing
import ly.img.android.acs.constants.FlashMode
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.*
import ly.img.android.pesdk.ui.activity.widgets.buttons.GalleryButton
import ly.img.android.pesdk.ui.camera.R
import ly.img.android.pesdk.ui.widgets.ConfirmPopupView
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.ui.widgets.SeekSlider
import ly.img.android.pesdk.utils.ExifUtils
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraPreviewActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = ArrayList<String>()
    private lateinit var controller: ActivityController<CameraPreviewActivity>
    private val activity get() = controller.get()
    private val cameraState get() = activity.stateHandler[CameraState::class]
    private val filterSettings get() = activity.stateHandler[FilterSettings::class]

    private fun start(intent: Intent? = null) {
        controller = Robolectric.buildActivity(CameraPreviewActivity::class.java, intent).setup()
        // Events from other models keep their full name, such as "ProgressState.EXPORT_FINISH".
        activity.stateHandler.addEventListener { events += it.substringAfter("CameraState.") }
        idle()
    }

    /**
     * Advances the main looper's clock by the given time and runs whatever falls due, so delays
     * and animations can finish.
     */
    private fun idle(milliseconds: Long = 0) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(milliseconds))

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds in all, for work that finishes
     * off the main thread, such as the capture thread.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun click(id: Int) {
        view<View>(id).performClick()
        // The 500 ms lets animations and short delays that follow the click run out.
        idle(500)
    }

    /**
     * Writes an 80×40 JPEG with the given EXIF orientation, where 1 means normal.
     */
    private fun jpeg(file: File, orientation: Int = 1) = file.apply {
        parentFile!!.mkdirs()
        outputStream().use { Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(this).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "$orientation") }.saveAttributes()
    }

    private fun pick(resultCode: Int, file: File = jpeg(File(app.cacheDir, "picked.jpg"))) {
        click(R.id.galleryButton)
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        // Only an OK result carries the picked file as data; any other code returns no Intent.
        shadowOf(activity).receiveResult(started, resultCode, Intent().setData(Uri.fromFile(file)).takeIf { resultCode == RESULT_OK })
        idle()
    }

    /**
     * Expects the HDR button invisible and a preview sized 1920×1080. After a pause, it expects no
     * preview child and a flash click that leaves the label at Off.
     */
    @Test
    fun opensWithViewsBoundAndPreviewsUntilPause() {
        start()
        assertEquals(View.INVISIBLE, view<View>(R.id.hdrButton).visibility)
        val cameraView = view<CameraView>(R.id.cameraView)
        assertEquals(Size(1920, 1080), (cameraView.getChildAt(0) as GlCameraPreview).resolution)
        controller.pause()
        click(R.id.flashButton)
        assertEquals(0, cameraView.childCount)
        assertEquals("Off", view<TextView>(R.id.flashButtonLabel).text)
    }

    // Camera

    @Test
    fun switchBindsTheOtherCamera() {
        // Switching back brings a camera with a flash, where the first click moves OFF to ON.
        start()
        click(R.id.switchCameraButton)
        click(R.id.flashButton) // the front camera has no flash unit
        assertEquals(CameraFacing.FRONT to FlashMode.OFF, cameraState.cameraFacing to cameraState.flashMode)
        click(R.id.switchCameraButton)
        click(R.id.flashButton)
        assertEquals(CameraFacing.BACK to FlashMode.ON, cameraState.cameraFacing to cameraState.flashMode)
    }

    /**
     * Each click steps OFF, ON, AUTO and back to OFF, and the label text follows.
     */
    @Test
    fun flashCyclesAndLabelFollows() {
        start()
        listOf(FlashMode.ON to "On", FlashMode.AUTO to "Auto", FlashMode.OFF to "Off").forEach {
            click(R.id.flashButton)
            assertEquals(it, cameraState.flashMode to view<TextView>(R.id.flashButtonLabel).text)
        }
    }

    /**
     * With location granted and a fix at latitude 52.5, a shot should send the take and taken
     * events, finish the export and return a file under DCIM. That file's EXIF should carry the
     * latitude to within 0.0001.
     */
    @Test
    fun shutterSavesGeotaggedJpegAndReturnsIt() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        start()
        shadowOf(app.getSystemService(LocationManager::class.java))
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 52.5 })
        click(R.id.shutterButton)
        waitFor { activity.isFinishing }
        assertEquals(listOf("PICTURE_TAKE", "PICTURE_TAKEN", "ProgressState.EXPORT_FINISH"), events)
        val path = shadowOf(activity).resultIntent.getParcelableExtra<Uri>(EditorSDKResult.RESULT_URI)!!.path!!
        assertTrue(path.contains("DCIM"))
        assertEquals(52.5, ExifInterface(path).latLong!![0], 1e-4)
    }

    @Test
    fun outputErrorOffersAppSettings() {
        // A plain file where the DCIM/Camera folder should be makes folder creation fail, which
        // leads to the error popup.
        File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").apply { parentFile!!.mkdirs() }.writeText("")
        start()
        click(R.id.shutterButton)
        val root = view<ViewGroup>(R.id.rootView)
        waitFor { root.getChildAt(root.childCount - 1) is ConfirmPopupView }
        val popup = root.getChildAt(root.childCount - 1) as ViewGroup
        assertEquals("Permission needed", (popup.getChildAt(0) as TextView).text)
        // Child 2 is the popup's positive button; clicking it should open the app's details
        // settings and remove the popup.
        popup.getChildAt(2).performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertNull(popup.parent)
    }

    @Test
    fun deniedWritePermissionWithRationaleToasts() {
        start()
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true)
        // Below Android 10 the write permission has to be requested. The finally block sets
        // SDK_INT back to 35 even when the wait fails.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            click(R.id.shutterButton)
            waitFor { shadowOf(activity).lastRequestedPermission != null }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
        val request = shadowOf(activity).lastRequestedPermission
        // -1 is PERMISSION_DENIED; with a rationale to show, a denial is expected to show a toast.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(-1))
        waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.pesdk_editor_write_permission_denied) }
    }

    // Result

    @Test
    fun resultWithoutEditorCarriesEveryPart() {
        // With the editor off, a picked image should finish the screen at once, with the source
        // and result Uris both equal to the LoadSettings source.
        start()
        pick(RESULT_OK)
        waitFor { activity.isFinishing }
        val result = shadowOf(activity).resultIntent
        val settings = result.getSerializableExtra(EditorSDKResult.SETTINGS_LIST) as SettingsList
        val source = settings[LoadSettings::class].getSource()
        assertEquals(listOf(RESULT_OK, EditorSDKResult.Status.EXPORT_DONE, IMGLYProduct.PESDK, source, source),
            listOf(shadowOf(activity).resultCode) + listOf(EditorSDKResult.STATUS, EditorSDKResult.PRODUCT).map { result.getSerializableExtra(it) } +
                listOf(EditorSDKResult.SOURCE_URI, EditorSDKResult.RESULT_URI).map { result.getParcelableExtra<Uri>(it) })
    }

    @Test
    fun editorRoundTrip() {
        // Turns on opening the editor after capture. The picked file should then go to
        // PhotoEditorActivity with request code 2, and the editor's result should be passed on
        // unchanged.
        val settings = SettingsList().apply { this[CameraSettings::class].doOpenEditorAfterCapture = true }
        start(Intent(app, CameraPreviewActivity::class.java).putExtra(EditorSDKResult.SETTINGS_LIST, settings))
        pick(RESULT_OK)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(2, started.requestCode)
        // Runs the editor in its own controller and reads back the result it set.
        val editor = shadowOf(Robolectric.buildActivity(PhotoEditorActivity::class.java, started.intent).setup().get())
        assertEquals(Uri.fromFile(File(app.cacheDir, "picked.jpg")), editor.resultIntent.getParcelableExtra<Uri>(EditorSDKResult.RESULT_URI))
        shadowOf(activity).receiveResult(started.intent, editor.resultCode, editor.resultIntent)
        assertTrue(activity.isFinishing)
        assertEquals(editor.resultIntent, shadowOf(activity).resultIntent)
    }

    /**
     * Back alone is expected to finish with RESULT_CANCELED.
     */
    @Test
    fun backCancels() {
        start()
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(RESULT_CANCELED, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    // Gallery

    @Test
    fun galleryOpensPickerOrToasts() {
        start()
        click(R.id.galleryButton)
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK to 1, started.intent.action to started.requestCode)
        // checkActivities(true) makes the pick Intent fail to resolve. The second click should
        // then show a toast and send no second PHOTO_ROLL_OPEN event.
        shadowOf(app).checkActivities(true)
        click(R.id.galleryButton)
        assertEquals(app.getString(R.string.pesdk_issue_gallery_not_found), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("PHOTO_ROLL_OPEN"), events)
    }

    @Test
    fun pickOfNoImageOrCanceledCancelsPhotoRoll() {
        start()
        // A text file is not an image, so this pick shows a toast. The canceled pick that follows
        // shows no toast but still cancels the photo roll.
        pick(RESULT_OK, File(app.cacheDir, "note.txt").apply { writeText("text") })
        assertEquals(app.getString(ly.img.android.R.string.imgly_unknown_source_from_gallery), ShadowToast.getTextOfLatestToast())
        pick(RESULT_CANCELED)
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(listOf("OPEN", "CANCELED", "OPEN", "CANCELED").map { "PHOTO_ROLL_$it" }, events)
    }

    @Test
    fun galleryButtonShowsNewestDcimPhotoTurned() {
        shadowOf(app).grantPermissions(READ_MEDIA_IMAGES)
        // Inserts media rows taken at 0, 1 and 2 in DCIM, DCIM/Camera and Pictures, then reads
        // back each row's file path.
        val files = listOf("DCIM/", "DCIM/Camera/", "Pictures/").mapIndexed { taken, folder ->
            val uri = app.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(Media.DISPLAY_NAME, "$taken.jpg")
                put(Media.RELATIVE_PATH, folder)
                put(Media.DATE_TAKEN, taken)
            })!!
            app.contentResolver.query(uri, arrayOf(Media.DATA), null, null, null)!!.use { it.moveToFirst(); File(it.getString(0)) }
        }
        jpeg(files[0], ExifInterface.ORIENTATION_ROTATE_90) // the newer DCIM file is gone, the newest is not in DCIM
        jpeg(files[2])
        start()
        val button = view<ImageView>(R.id.galleryButton)
        waitFor { button.drawable != null }
        // The rotation comes from the EXIF orientation written into the oldest file.
        assertEquals(90f, button.rotation)
        // Three more buttons loading at the same time should each get an image.
        val more = List(3) { GalleryButton(activity).also { view<ViewGroup>(R.id.rootView).addView(it) } }
        waitFor { more.all { it.drawable != null } }
    }

    @Test
    fun imageChecksReadRealFiles() {
        start()
        val files = listOf(jpeg(File(app.cacheDir, "a.jpg")), jpeg(File(app.cacheDir, "b.jpg"), ExifInterface.ORIENTATION_ROTATE_270),
            File(app.cacheDir, "c.jpg").apply { writeText("no image") })
        // The two real JPEGs decode and the text file doesn't. The angles read 0, 270 and 0, with
        // the text file counting as unrotated.
        assertEquals(listOf(true, true, false), files.map { ImageSource.create(Uri.fromFile(it)).isSupportedImage })
        assertEquals(listOf(0, 270, 0), files.map { ExifUtils.getAngle(it.path) })
    }

    // Filter

    private fun chooseFilter(position: Int) {
        // Clicks the list cell at an adapter position: 0 is None, 1 is B&W and 2 is Soft, as in
        // UiConfigFilter.
        view<HorizontalListView>(R.id.filterList).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle(500)
    }

    @Test
    fun filterPanelOpensAndCloses() {
        start()
        val panel = view<View>(R.id.expandableView)
        val slider = view<View>(R.id.seekBar)
        click(R.id.show_filter_button)
        // None has no intensity setting, so the panel opens with the slider gone.
        assertEquals(View.VISIBLE to View.GONE, panel.visibility to slider.visibility)
        chooseFilter(1)
        click(R.id.show_filter_button)
        assertEquals(View.GONE to View.GONE, panel.visibility to slider.visibility)
        click(R.id.show_filter_button)
        // Reopened with B&W chosen, which has an intensity setting, the panel shows the slider.
        assertEquals(View.VISIBLE, slider.visibility)
        assertEquals(listOf("OPEN", "CLOSE", "OPEN").map { "FILTER_PANEL_$it" }, events)
    }

    @Test
    fun choosingFilterKeepsOrResetsIntensity() {
        start()
        click(R.id.show_filter_button)
        val slider = view<SeekSlider>(R.id.seekBar)
        filterSettings.setIntensity(0.4f)
        chooseFilter(1) // B&W has the default intensity of None
        // The neutral point of 0.5 comes from the B&W asset.
        assertEquals(0.4f to 0.5f, filterSettings.intensity to slider.neutralStartPoint)
        chooseFilter(2) // Soft has another
        assertEquals("imgly_filter_soft", filterSettings.filter.id)
        // Soft's default of 0.75 differs from the previous filter's 1, so the intensity resets to
        // 0.75 and the slider shows it.
        assertEquals(0.75f to 0.75f, filterSettings.intensity to slider.value)
    }

    @Test
    fun sliderStepsSnapsAndFadesAfterLastUse() {
        start()
        click(R.id.show_filter_button)
        chooseFilter(2)
        val slider = view<SeekSlider>(R.id.seekBar)
        // Moves the finger to a fraction of the slider's width.
        val drag = { x: Float -> slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x * slider.width, 1f, 0)) }
        drag(0.5f)
        // 128/255 fits 255 steps: 0.5 × 255 = 127.5, which rounds to 128.
        assertEquals(128 / 255f, filterSettings.intensity)
        idle(2000)
        drag(0.73f)
        // 0.73 × 255 = 186.15 rounds to 186, and 186/255 ≈ 0.7294 lies within 0.03 of 0.75, so the
        // value snaps to 0.75.
        assertEquals(0.75f, filterSettings.intensity)
        idle(2500)
        // The slider is still shown 2.5 s after the last drag and gone a second later. Since 4.5 s
        // had already passed since the first drag, the fade waits from the last touch.
        assertEquals(View.VISIBLE, slider.visibility)
        idle(1000)
        assertEquals(View.GONE, slider.visibility)
    }
}
