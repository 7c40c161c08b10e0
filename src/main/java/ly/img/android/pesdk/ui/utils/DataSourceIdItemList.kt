/*
 * A list of id items that returns the first item with a given id, or null.
 */
package ly.img.android.pesdk.ui.utils

import ly.img.android.pesdk.ui.panels.item.AbstractIdItem

class DataSourceIdItemList : ArrayList<AbstractIdItem>() {
    fun findById(id: String) = firstOrNull { it.id == id }
}
