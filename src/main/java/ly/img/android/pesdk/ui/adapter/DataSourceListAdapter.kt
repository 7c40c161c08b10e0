/*
 * Shows items as a row of text cells and tracks one selected item. A click first sets the
 * selection and rebinds every cell, and only then tells the listener. Cells match the selection by
 * equals, and AbstractIdItem keeps Object's identity equality.
 */
package ly.img.android.pesdk.ui.adapter

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem

class DataSourceListAdapter<T : AbstractIdItem?> : RecyclerView.Adapter<DataSourceListAdapter.ViewHolder>() {
    private var data: List<T> = emptyList()
    private var selection: T? = null
    private var listener: OnItemClickListener<T>? = null

    fun setData(data: MutableList<T>, notify: Boolean) {
        // Keeps the caller's list itself. With notify false, the view catches up only at the next
        // notify call.
        this.data = data
        if (notify) notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener<T>) {
        this.listener = listener
    }

    fun setSelection(item: T?) {
        selection = item
        notifyDataSetChanged()
    }

    /**
     * Returns -1 when the item is absent; HorizontalListView uses this to decide whether to
     * scroll.
     */
    fun indexOf(item: Any?) = data.indexOf(item)

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(TextView(parent.context).apply {
            setPadding(40, 30, 40, 30)
            setTextColor(Color.WHITE)
        })

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        (holder.itemView as TextView).apply {
            text = item?.name
            // Selected cells are opaque blue, and the others are half-transparent black.
            setBackgroundColor(if (item == selection) 0xFF1E88E5.toInt() else 0x80000000.toInt())
            setOnClickListener {
                setSelection(item)
                listener?.onItemClick(item)
            }
        }
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    interface OnItemClickListener<T> {
        fun onItemClick(item: T)
    }
}
