/*
 * Base activity that builds its state holder from the settings list passed in its Intent, and also
 * exposes that holder as config.
 */
package ly.img.android.pesdk.ui.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.SettingsList
import ly.img.android.pesdk.backend.model.state.StateHandler

/** Its state holder starts from the Intent's settings list, else from defaults. */
open class ImgLyActivity : AppCompatActivity() {
    lateinit var stateHandler: StateHandler
        private set

    val config: StateHandler
        get() = stateHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs first, so models created later, such as CameraSettings with its location provider,
        // can reach the app context.
        PESDK.init(this)
        @Suppress("DEPRECATION")
        stateHandler = StateHandler(intent.getSerializableExtra(EditorSDKResult.SETTINGS_LIST) as SettingsList?)
        super.onCreate(savedInstanceState)
    }
}
