/*
 * Builds the Intent that opens PhotoEditorActivity with a settings list, and starts that activity
 * for a result.
 */
package ly.img.android.pesdk.ui.activity

import android.app.Activity
import android.content.Intent
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.SettingsList

class PhotoEditorBuilder(activity: Activity) {
    private val intent = Intent(activity, PhotoEditorActivity::class.java)

    /**
     * Returns the builder so calls can chain; calling it again replaces the extra.
     */
    fun setSettingsList(settingsList: SettingsList) = apply { intent.putExtra(EditorSDKResult.SETTINGS_LIST, settingsList) }

    @Suppress("DEPRECATION")
    fun startActivityForResult(activity: Activity, requestCode: Int) = activity.startActivityForResult(intent, requestCode)
}
