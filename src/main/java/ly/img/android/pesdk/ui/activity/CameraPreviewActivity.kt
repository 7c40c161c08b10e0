/*
 * Shows a live camera preview with a shutter, a front/back camera switch, a flash mode cycle, a
 * gallery picker and a filter list with an intensity slider. onResume creates a fresh
 * GlCameraPreview and reposts a check until the camera view has a width, then startCamera binds a
 * 16:9 CameraX Preview through the shared Camera instance. A shutter press calls
 * camera.takePicture, which reads the blocking outputUri getter and reports back through
 * onImageCaptured; that result, like a picked gallery image, goes to openEditorOrSave.
 * openEditorOrSave either launches the photo editor, whose result is passed through, or calls
 * onImageReady, which builds an EXPORT_DONE result and finishes. Filter picks and slider moves
 * write to FilterSettings, and each of them calls timeOut.setTimeOut; the timeOut callback hides
 * the slider.
 */
package ly.img.android.pesdk.ui.activity

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.util.Size
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.activity.OnBackPressedCallback
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.camera.core.AspectRatio
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ActivityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.PESDK
import ly.img.android.acs.Camera
import ly.img.android.acs.CameraView
import ly.img.android.acs.GPSLocationProvider
import ly.img.android.acs.GlCameraPreview
import ly.img.android.acs.constants.CameraFacing
import ly.img.android.acs.constants.FlashMode
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.CameraSettings
import ly.img.android.pesdk.backend.model.state.CameraState
import ly.img.android.pesdk.backend.model.state.FilterSettings
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.ui.activity.widgets.buttons.ExpandToggleButton
import ly.img.android.pesdk.ui.activity.widgets.buttons.GalleryButton
import ly.img.android.pesdk.ui.activity.widgets.buttons.ShutterButton
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.camera.R
import ly.img.android.pesdk.ui.model.state.UiConfigFilter
import ly.img.android.pesdk.ui.model.state.UiConfigTheme
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.ui.utils.PermissionRequest
import ly.img.android.pesdk.ui.utils.SetVisibilityAfterAnimation
import ly.img.android.pesdk.ui.widgets.ConfirmPopupView
import ly.img.android.pesdk.ui.widgets.ExpandableView
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.ui.widgets.ImageSourceView
import ly.img.android.pesdk.ui.widgets.SeekSlider
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TimeOut

/**
 * The camera Preview.
 */
open class CameraPreviewActivity : ImgLyActivity(),
    DataSourceListAdapter.OnItemClickListener<AbstractIdItem?>,
    CameraView.CaptureCallback,
    Camera.OnStateChangeListener,
    SeekSlider.OnSeekBarChangeListener {
    /**
     * Replaced in every onResume; startCamera returns without starting anything while this is
     * still null.
     */
    private var previewTexture: GlCameraPreview? = null

    private var cameraView: CameraView? = null

    private var flashButton: View? = null
    private var flashButtonLabel: TextView? = null
    private var flashButtonIcon: ImageSourceView? = null

    private var hdrToggleButton: ToggleButton? = null

    private var filterListView: HorizontalListView? = null
    private var expandableView: ExpandableView? = null
    private var seekBar: SeekSlider? = null

    /**
     * Both state models are looked up on first use, which happens in onCreate after super.onCreate
     * has run.
     */
    private val cameraState: CameraState by lazy { stateHandler[CameraState::class] }
    private val filterSettings: FilterSettings by lazy { stateHandler[FilterSettings::class] }
    /**
     * Only read in onPause, where it restores the current thread's priority.
     */
    private var normalPriority = Thread.NORM_PRIORITY
    private var gpsLocationProvider: GPSLocationProvider? = null
    private lateinit var camera: Camera

    /**
     * Set true by startCamera and false by onPause; the timeOut callback hides the slider only
     * while this is true.
     */
    private var isSliderVisible = false

    /**
     * Callbacks are registered in onCreate; setTimeOut is called with SLIDER_VISIBLE_DURATION each
     * time the slider is shown or moved.
     */
    var timeOut = TimeOut<Enum<*>>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Bind theme
        setTheme(stateHandler.getSettingsModel(UiConfigTheme::class.java).getTheme())
        setContentView(R.layout.imgly_activity_camera_preview)

        // Pads only the bottom edge by the system bar inset and consumes the insets, so child
        // views do not apply them again.
        findViewById<View>(R.id.rootView).also {
            ViewCompat.setOnApplyWindowInsetsListener(it) { view, insets ->
                val systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.setPadding(0, 0, 0, systemBarInsets.bottom)
                WindowInsetsCompat.CONSUMED
            }
        }

        // Back press always leaves with RESULT_CANCELED and no data.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                setResult(RESULT_CANCELED)
                finish()
            }
        })

        // camera is lateinit and is assigned before initViews wires the listeners that call it.
        camera = Camera.getInstance(this)

        initViews()

        // Hides the slider immediately, with no start delay, and only while the preview is
        // running.
        timeOut.addCallback {
            if (isSliderVisible) {
                setSeekBarVisibility(barVisible = false, delay = false)
            }
        }

        // The slider spans 0 to 1. Its value and snap point start at the current filter's default
        // intensity, not at the stored intensity.
        seekBar = findViewById<SeekSlider?>(R.id.seekBar)?.also {
            it.setAbsoluteMinMaxValue(0f, 1f)
            it.setSteps(INTENSITY_VALUE_STEPS)
            val filterDefaultIntensity: Float = filterSettings.filter.defaultIntensityValue
            it.setValue(filterDefaultIntensity)
            it.setSnapValue(filterDefaultIntensity)
            it.neutralStartPoint = filterSettings.filter.neutralStartPoint
            it.setOnSeekBarChangeListener(this)
        }

        // Bind filterList view
        if (!IMGLYProduct.PESDK.hasFeature(Feature.FILTER)) {
            // filterListView was found in initViews, so this block must run after initViews.
            filterListView?.visibility = View.GONE
        } else {
            val filterListAdapter = DataSourceListAdapter<AbstractIdItem?>()
            val filterList: DataSourceIdItemList = config.getSettingsModel(UiConfigFilter::class.java).filterList
            // The configured list is handed to the adapter as a mutable list of items.
            filterListAdapter.setData(filterList as MutableList<AbstractIdItem?>, true)
            filterListAdapter.setOnItemClickListener(this)
            // Preselects the list entry whose id matches the filter currently in FilterSettings.
            filterListAdapter.setSelection(filterList.findById(filterSettings.filter.id))

            filterListView?.adapter = filterListAdapter
        }

        // If the lookup throws, the stack trace is printed and gpsLocationProvider stays null, so
        // onStart and onStop skip it.
        try {
            gpsLocationProvider = stateHandler.getStateModel(CameraSettings::class.java).locationProvider
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Finds the views, keeps the ones other methods need in fields, and routes each button to its
     * open handler so subclasses can override the behaviour.
     */
    private fun initViews() {
        val shootButton: ShutterButton = findViewById(R.id.shutterButton)
        val galleryButton: GalleryButton = findViewById(R.id.galleryButton)
        val cameraSwitchButton: ImageSourceView = findViewById(R.id.switchCameraButton)
        cameraView = findViewById(R.id.cameraView)
        flashButton = findViewById(R.id.flashButton)
        flashButtonIcon = findViewById(R.id.flashButtonIcon)
        flashButtonLabel = findViewById(R.id.flashButtonLabel)
        // The safe cast gives null if the view is missing or not a ToggleButton; otherwise the
        // button is INVISIBLE, so it keeps its layout space.
        hdrToggleButton = (findViewById<View>(R.id.hdrButton) as? ToggleButton)?.also {
            it.visibility = View.INVISIBLE
        }

        filterListView = findViewById(R.id.filterList)
        expandableView = findViewById(R.id.expandableView)
        val showFilterButton: ExpandToggleButton = findViewById(R.id.show_filter_button)

        shootButton.setOnClickListener { view: View? -> this.onTakePicture(view) }
        cameraSwitchButton.setOnClickListener { view: View? -> this.onSwitchCamera(view) }
        flashButton?.setOnClickListener { view: View? -> this.onToggleFlashLight(view) }
        galleryButton.setOnClickListener { view: View? -> this.onOpenGallery(view as GalleryButton) }
        showFilterButton.setOnCheckedChangeListener { view: CompoundButton, isChecked: Boolean ->
            this.onClickFilterButton(
                view as ExpandToggleButton,
                isChecked
            )
            // The slider appears only when the panel is being opened and the current filter has an
            // intensity config; closing the panel always hides it.
            setSeekBarVisibility(filterSettings.filter.hasIntensityConfig() && isChecked, false)
        }

        cameraSwitchButton.setImageSource(ImageSource.create(R.drawable.imgly_icon_camera_switch))
        flashButtonIcon?.setImageSource(ImageSource.create(R.drawable.imgly_icon_camera_flash))
    }

    /**
     * Returns the mode the camera reports back, which may be null; callers supply their own
     * fallback.
     */
    private fun setFlashMode(newMode: FlashMode): FlashMode? {
        return camera.setFlashMode(newMode)
    }

    /**
     * Press the shutter button to take picture.
     *
     * @param button called view.
     */
    open fun onTakePicture(button: View?) {
        // Notifies the state before the capture starts; the activity is passed for both arguments
        // of takePicture.
        cameraState.notifyPictureTake()
        camera.takePicture(this, this)
    }

    /**
     * Switch between front- and back-facing cameras.
     *
     * @param switchButton called view.
     */
    open fun onSwitchCamera(switchButton: View?) {
        // Flips the facing; any value other than FRONT or BACK becomes FRONT. For example, BACK
        // becomes FRONT, and the camera is then restarted with DEFAULT_FRONT_CAMERA.
        cameraState.setCameraFacing(
            when (cameraState.cameraFacing) {
                CameraFacing.FRONT -> CameraFacing.BACK
                CameraFacing.BACK -> CameraFacing.FRONT
                else -> CameraFacing.FRONT
            })

        when (cameraState.cameraFacing) {
            CameraFacing.FRONT -> startCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
            CameraFacing.BACK -> startCamera(CameraSelector.DEFAULT_BACK_CAMERA)
            else -> startCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
        }
    }

    /**
     * Toggle flash level to the next state.
     *
     * @param flashButton called view.
     */
    open fun onToggleFlashLight(flashButton: View?) {
        // Cycles OFF to ON, ON to AUTO, and AUTO to OFF; an unknown mode goes to ON. If the camera
        // returns null, OFF is recorded in the state.
        val mode: FlashMode = when (camera.flashMode) {
            FlashMode.AUTO -> setFlashMode(FlashMode.OFF)
            FlashMode.ON -> setFlashMode(FlashMode.AUTO)
            FlashMode.OFF -> setFlashMode(FlashMode.ON)
            else -> setFlashMode(FlashMode.ON)
        } ?: FlashMode.OFF

        cameraState.setFlashMode(mode)
    }

    /**
     * Open the gallery to pick an image.
     *
     * @param button called view.
     */
    open fun onOpenGallery(button: GalleryButton?) {
        // Picks images only, through both the data type and the MIME type extra.
        val intent = Intent(Intent.ACTION_PICK)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*"))

        try {
            startActivityForResult(intent, RESULT_LOAD_IMAGE)
            // The photo roll is reported as open only after the picker actually started; with no
            // picker app the user gets a toast instead.
            cameraState.notifyPhotoRollOpen()
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(PESDK.getAppContext(), R.string.pesdk_issue_gallery_not_found, Toast.LENGTH_LONG)
                .show()
        }
    }

    override fun onStart() {
        // The location provider starts before super.onStart and stops before super.onStop.
        gpsLocationProvider?.onStart()

        super.onStart()
    }

    override fun onStop() {
        gpsLocationProvider?.onStop()

        super.onStop()
    }

    @AnyThread
    private fun openEditorOrSave(sourceUri: Uri?) {
        // The source is stored before the settings dump is taken, so the editor receives the
        // captured or picked URI.
        stateHandler[LoadSettings::class].setSource(sourceUri)

        if (stateHandler[CameraSettings::class].doOpenEditorAfterCapture) {
            val settingsList = stateHandler.createSettingsListDump()
            val editorBuilder = PhotoEditorBuilder(this)
            editorBuilder.setSettingsList(settingsList)
            editorBuilder.startActivityForResult(this, RESULT_EDITOR_DONE)
        } else {
            // Without the editor, the same URI is reported as both the input and the result.
            onImageReady(sourceUri, sourceUri)
        }
    }

    @MainThread
    protected open fun exportUriError() {
        // If a rationale should be shown, a toast explains the denied write permission. Otherwise
        // a popup offers to open this app's system settings page; the negative choice does
        // nothing.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) {
            Toast.makeText(
                this,
                getString(ly.img.android.pesdk.ui.R.string.pesdk_editor_write_permission_denied),
                Toast.LENGTH_LONG
            )
                .show()
        } else {
            ConfirmPopupView(this).setListener { isPositive ->
                if (isPositive) {
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    intent.data = Uri.fromParts("package", packageName, null)
                    startActivity(intent)
                }
            }.show(
                findViewById(R.id.rootView), getString(
                    ly.img.android.pesdk.ui.R.string.pesdk_editor_goto_settings_title
                ),
                getString(ly.img.android.pesdk.ui.R.string.pesdk_editor_goto_settings_message),
                getString(ly.img.android.pesdk.ui.R.string.pesdk_editor_goto_settings_ok),
                getString(ly.img.android.pesdk.ui.R.string.pesdk_editor_goto_settings_cancel)
            )
        }
    }

    /**
     * The open event is sent after expanding, and the close event is sent before collapsing.
     */
    open fun onClickFilterButton(showFilterButton: ExpandToggleButton?, isChecked: Boolean) {
        if (isChecked) {
            expandableView?.expand()
            cameraState.notifyFilterPanelOpen()
        } else {
            cameraState.notifyFilterPanelClose()
            expandableView?.collapse()
        }
    }

    override fun onImageCaptured(outputUri: Uri?) {
        cameraState.notifyPictureTaken()
        openEditorOrSave(outputUri)
    }

    /**
     * Blocks the calling thread until prepareOutputUri calls one of its two callbacks. On failure
     * the first lambda shows the error UI on the main thread and the getter returns null. On
     * success the trailing lambda makes it return cameraState.outputUri.
     */
    override val outputUri: Uri?
        get() {
            val mainJob = ThreadUtils.ThreadSync()
            mainJob.startJob()
            cameraState.prepareOutputUri(
                this,
                {
                    ThreadUtils.runOnMainThread {
                        exportUriError()
                    }
                    mainJob.jobDone(null)
                }
            ) {
                mainJob.jobDone(cameraState.outputUri)
            }
            return mainJob.waitForJob() as Uri?
        }

    /**
     * Capture failures are only printed; no state notification or UI follows.
     */
    override fun onImageCaptureError(exception: Exception?) {
        exception?.printStackTrace()
    }

    /**
     * Animates both properties together from their current values through ObjectAnimator, which
     * reaches them by name through SeekSlider's setNeutralStartPoint and setValue.
     */
    private fun updateSeekBarValues(intensityValue: Float, neutralStartValue: Float) {
        val seekBar = seekBar ?: return
        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(
                    seekBar, "neutralStartPoint",
                    seekBar.neutralStartPoint, neutralStartValue
                ),
                ObjectAnimator.ofFloat(
                    seekBar, "value",
                    seekBar.value, intensityValue
                )
            )
            start()
        }
    }

    /**
     * A null item is ignored, and so is an item whose data is not found in the FilterAsset map.
     */
    override fun onItemClick(item: AbstractIdItem?) {
        if (item != null) {
            val filterAsset = item.getData(
                stateHandler.getSettingsModel(AssetConfig::class.java)
                    .getAssetMap(FilterAsset::class.java)
            ) as FilterAsset? ?: return

            val currentFilter = filterSettings.filter
            val selectedFilterDefaultIntensity = filterAsset.defaultIntensityValue
            seekBar?.setSnapValue(selectedFilterDefaultIntensity)
            // Compares default intensities. If current and new are both 0.75, only the neutral
            // start point changes and the user's intensity is kept. If the new default is 1.0, the
            // intensity is reset to 1.0 and the slider animates there.
            when (selectedFilterDefaultIntensity) {
                currentFilter.defaultIntensityValue -> {
                    seekBar?.setNeutralStartPoint(filterAsset.neutralStartPoint)
                }
                else -> {
                    seekBar?.setSnapValue(selectedFilterDefaultIntensity)
                    filterSettings.setIntensity(selectedFilterDefaultIntensity)
                    updateSeekBarValues(selectedFilterDefaultIntensity, filterAsset.neutralStartPoint)
                }
            }

            // The filter is stored after the intensity handling; the slider then shows only for
            // filters with an intensity config.
            filterSettings.setFilter(filterAsset)
            filterListView?.scrollItemToVisibleArea(item)
            setSeekBarVisibility(filterAsset.hasIntensityConfig(), false)
            timeOut.setTimeOut(SLIDER_VISIBLE_DURATION)
        }
    }

    /**
     * Needs a preview texture and a laid-out camera view. previewSize is only logged.
     */
    fun startCamera(cameraSelector: CameraSelector) {
        val texture = previewTexture ?: return
        val cameraView = cameraView ?: return
        val previewSize = Size(cameraView.width, cameraView.height)

        Log.i("CameraActivity", "onResume: $previewSize")

        // Inside the camera context a 16:9 Preview is built, the texture is resumed with it, and
        // the selected camera is started for this activity.
        camera.inCameraContext { provider: ProcessCameraProvider ->
            val preview: Preview = Preview.Builder()
                .setTargetAspectRatio(AspectRatio.RATIO_16_9).build()

            texture.resume(preview)
            camera.startPreview(this, preview, cameraSelector)
        }

        cameraView.setPreview(texture)
        // Reapplies the flash mode saved in CameraState to the restarted camera.
        setFlashMode(cameraState.flashMode)
        isSliderVisible = true
        // The listener keeps the flash label in sync; onPause removes it again.
        camera.setOnStateChangeListener(this)
        cameraView.onResume()
    }

    override fun onResume() {
        super.onResume()
        // A new GlCameraPreview is made on every resume, before the camera view is checked.
        previewTexture = GlCameraPreview(this)
        val cameraView = this.cameraView ?: return

        cameraView.post(object : Runnable {
            override fun run() {
                // A width of 0 means layout has not happened yet, so the same runnable is posted
                // again until it has. BACK uses the back camera; FRONT and any other value use the
                // front camera.
                if (cameraView.width <= 0) {
                    // Wait until the view has been laid out
                    cameraView.post(this)
                } else {
                    when (cameraState.cameraFacing) {
                        CameraFacing.BACK -> startCamera(CameraSelector.DEFAULT_BACK_CAMERA)
                        else -> startCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
                    }
                }
            }
        })
    }

    override fun onPause() {
        // Stops timeout hiding, pauses the view and detaches the state listener, so state changes
        // after the pause do not touch the flash label.
        isSliderVisible = false
        if (cameraView != null) {
            cameraView?.onPause()
            camera.setOnStateChangeListener(null)
        }
        Thread.currentThread().priority = normalPriority
        super.onPause()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        cameraView?.invalidate()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Reapplies the fullscreen layout flags whenever the window regains focus.
            cameraView?.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN
            )
        }
    }

    public override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result to PermissionRequest after the base class has handled it.
        PermissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A canceled or empty gallery result counts as a canceled photo roll, and so does an
        // unsupported image, after a toast.
        if (requestCode == RESULT_LOAD_IMAGE) {
            if (resultCode != RESULT_OK || data == null) {
                cameraState.notifyPhotoRollCanceled()
                return
            }
            // Supported gallery images take the same path as a captured photo.
            if (ImageSource.create(data.data).isSupportedImage) {
                openEditorOrSave(data.data)
            } else {
                Toast.makeText(PESDK.getAppContext(), ly.img.android.R.string.imgly_unknown_source_from_gallery, Toast.LENGTH_LONG)
                    .show()
                cameraState.notifyPhotoRollCanceled()
            }
        } else if (requestCode == RESULT_EDITOR_DONE) {
            // The editor's result code and data are passed through unchanged, and this activity
            // closes.
            setResult(resultCode, data)
            this.finish()
        }
    }

    open fun onImageReady(input: Uri?, output: Uri?) {
        // Tasks that share resultSavingTaskID run on the worker thread; there the settings are
        // dumped into an EXPORT_DONE result.
        ThreadUtils.getWorker().addTask(object : ThreadUtils.SequencedThreadRunnable(
            resultSavingTaskID
        ) {
            override fun run() {
                val builder: EditorSDKResult.Builder = EditorSDKResult.Builder(EditorSDKResult.Status.EXPORT_DONE)
                builder.setProduct(IMGLYProduct.PESDK)
                builder.setSettingsList(stateHandler.createSettingsListDump())
                builder.setSourceUri(input)
                builder.setResultUri(output)
                // The export-finished notification, the RESULT_OK result and finish all run on the
                // UI thread.
                runOnUiThread(object : Runnable {
                    override fun run() {
                        stateHandler.getStateModel(ProgressState::class.java).notifyExportFinish()
                        setResult(RESULT_OK, builder.getIntent())
                        finish()
                    }
                })
            }
        })
    }

    override fun onCamViewStateChange(camera: Camera) {
        // Posting to the flash button runs the label update on the UI thread. The label reads the
        // activity's camera field, not the parameter, and any unknown mode shows the off text.
        flashButton?.post(object : Runnable {
            override fun run() {
                flashButtonLabel?.let {
                    it.text = when (this@CameraPreviewActivity.camera.flashMode) {
                        FlashMode.AUTO -> resources.getString(R.string.pesdk_camera_button_flashAuto)
                        FlashMode.ON -> resources.getString(R.string.pesdk_camera_button_flashOn)
                        FlashMode.OFF -> resources.getString(R.string.pesdk_camera_button_flashOff)
                        else -> resources.getString(R.string.pesdk_camera_button_flashOff)
                    }
                }
            }
        })
    }

    override fun onOnSeekBarValueChange(bar: SeekSlider, value: Float) {
        // Intensity is written live while dragging, and each change calls setTimeOut again,
        // keeping the slider on screen.
        filterSettings.setIntensity(value)
        timeOut.setTimeOut(SLIDER_VISIBLE_DURATION)
    }

    override fun onOnSeekBarThumbLeaved(bar: SeekSlider, value: Float) {}

    /**
     * Fades alpha from its current value to 1 or 0; SetVisibilityAfterAnimation is attached to the
     * fade. delay postpones the start by ANIMATION_DURATION milliseconds, and every call in this
     * class passes false.
     */
    private fun setSeekBarVisibility(barVisible: Boolean, delay: Boolean) {
        val seekBar = seekBar ?: return
        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(
                    seekBar, View.ALPHA, seekBar.alpha,
                    if (barVisible) 1f else 0f
                )
            )

            if (barVisible) {
                // Only showing calls setTimeOut; hiding leaves the timer alone.
                timeOut.setTimeOut(SLIDER_VISIBLE_DURATION)
            }
            addListener(SetVisibilityAfterAnimation(seekBar))
            if (delay) {
                startDelay = ANIMATION_DURATION.toLong()
            }
            start()
        }
    }

    companion object {
        /**
         * Sequence id that onImageReady uses for its worker task.
         */
        private const val resultSavingTaskID = "OnResultSaving"

        /**
         * Request codes that onActivityResult uses to tell a gallery pick from an editor result.
         */
        protected const val RESULT_LOAD_IMAGE: Int = 1
        protected const val RESULT_EDITOR_DONE: Int = 2

        /**
         * Milliseconds, used as the animation start delay.
         */
        private const val ANIMATION_DURATION = 300

        /**
         * Passed to timeOut.setTimeOut each time the slider is shown or moved.
         */
        private const val SLIDER_VISIBLE_DURATION = 3000

        /**
         * Passed to setSteps for the slider's 0 to 1 range.
         */
        private const val INTENSITY_VALUE_STEPS = 255
    }
}
