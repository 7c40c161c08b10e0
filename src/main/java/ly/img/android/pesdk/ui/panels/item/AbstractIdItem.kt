/*
 * Display items keyed by id; getData looks that id up in an asset map and gives null if it is
 * absent.
 */
package ly.img.android.pesdk.ui.panels.item

import java.io.Serializable

abstract class AbstractIdItem(val id: String, val name: String) : Serializable {
    fun getData(assetMap: Map<String, *>): Any? = assetMap[id]
}

class FilterItem(id: String, name: String) : AbstractIdItem(id, name)
