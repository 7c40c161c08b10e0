/*
 * Builds the result Intent of an export. The Builder puts in the status, then any product,
 * settings list, source Uri and result Uri, each under a fixed key from the companion. Readers of
 * the result use the same keys to get the values back.
 */
package ly.img.android.pesdk.backend.model

import android.content.Intent
import android.net.Uri
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.model.state.SettingsList

class EditorSDKResult {
    enum class Status { EXPORT_DONE }

    class Builder(status: Status) {
        private val intent = Intent().putExtra(STATUS, status)

        fun setProduct(product: IMGLYProduct) = apply { intent.putExtra(PRODUCT, product) }
        fun setSettingsList(settingsList: SettingsList) = apply { intent.putExtra(SETTINGS_LIST, settingsList) }
        fun setSourceUri(uri: Uri?) = apply { intent.putExtra(SOURCE_URI, uri) }
        fun setResultUri(uri: Uri?) = apply { intent.putExtra(RESULT_URI, uri) }
        /**
         * Returns the builder's own Intent, so setters called afterwards still change it.
         */
        fun getIntent() = intent
    }

    companion object {
        const val STATUS = "EditorSDKResult.STATUS"
        const val PRODUCT = "EditorSDKResult.PRODUCT"
        const val SETTINGS_LIST = "EditorSDKResult.SETTINGS_LIST"
        const val SOURCE_URI = "EditorSDKResult.SOURCE_URI"
        const val RESULT_URI = "EditorSDKResult.RESULT_URI"
    }
}
