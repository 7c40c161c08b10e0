/*
 * Chooses the theme and lists the filter items in the order None, B&W, Soft. Their ids are the
 * keys of AssetConfig's filter assets, so each item finds its asset.
 */
package ly.img.android.pesdk.ui.model.state

import ly.img.android.pesdk.backend.model.state.Settings
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.panels.item.FilterItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

class UiConfigTheme : Settings() {
    fun getTheme() = R.style.Imgly_Theme
}

class UiConfigFilter : Settings() {
    val filterList = DataSourceIdItemList().apply {
        add(FilterItem("imgly_filter_none", "None"))
        add(FilterItem("imgly_filter_bw", "B&W"))
        add(FilterItem("imgly_filter_soft", "Soft"))
    }
}
