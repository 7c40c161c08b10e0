// Stand-in for the photo editor, a larger program that is not part of this project: it loads the
// source from its settings list and answers EXPORT_DONE with the photo unchanged.
package ly.img.android.pesdk.ui.activity

import android.os.Bundle
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.EditorSDKResult
import ly.img.android.pesdk.backend.model.state.LoadSettings

class PhotoEditorActivity : ImgLyActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source = stateHandler[LoadSettings::class].getSource()
        val result = EditorSDKResult.Builder(EditorSDKResult.Status.EXPORT_DONE).setProduct(IMGLYProduct.PESDK)
            .setSettingsList(stateHandler.createSettingsListDump()).setSourceUri(source).setResultUri(source)
        setResult(RESULT_OK, result.getIntent())
        finish()
    }
}
