/*
 * Thin views for showing an image, toggling a panel, scrolling a list to an item and asking for
 * confirmation. Each does its work directly when called, with no animation or saved state.
 */
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter

class ImageSourceView(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs) {
    /**
     * Shows only the resource id, so a source made from a Uri passes 0.
     */
    fun setImageSource(source: ImageSource) = setImageResource(source.resourceId)
}

class ExpandableView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun expand() {
        visibility = VISIBLE
    }

    fun collapse() {
        visibility = GONE
    }
}

class HorizontalListView(context: Context, attrs: AttributeSet?) : RecyclerView(context, attrs) {
    init {
        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
    }

    fun scrollItemToVisibleArea(item: Any?) {
        // Gives -1 when the adapter is not a DataSourceListAdapter or lacks the item, and then
        // nothing scrolls.
        val position = (adapter as? DataSourceListAdapter<*>)?.indexOf(item) ?: -1
        if (position >= 0) smoothScrollToPosition(position)
    }
}

class ConfirmPopupView(context: Context) : LinearLayout(context) {
    private var listener: ((Boolean) -> Unit)? = null

    fun setListener(listener: (isPositive: Boolean) -> Unit) = apply { this.listener = listener }

    fun show(parent: View, title: String, message: String, ok: String, cancel: String) {
        orientation = VERTICAL
        setBackgroundColor(Color.WHITE)
        setPadding(48, 48, 48, 48)
        // Children go in the order title, message, ok, cancel, so index 2 is the positive button.
        listOf(title, message).forEach { addView(TextView(context).apply { text = it }) }
        listOf(ok to true, cancel to false).forEach { (label, isPositive) ->
            addView(Button(context).apply {
                text = label
                setOnClickListener {
                    (parent as ViewGroup).removeView(this@ConfirmPopupView)
                    listener?.invoke(isPositive)
                }
            })
        }
        (parent as ViewGroup).addView(this)
    }
}
