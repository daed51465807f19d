/*
 * Feeds a horizontal RecyclerView with one ChipView per ChipItem, drawing selected items filled
 * and the rest outlined. A tap on a chip passes this adapter and the chip's position to the
 * listener, which can then call setSelected on the same instance. The items list is the shared
 * state: item count, view types and bindings all read it directly.
 */
package prilatia.net.optixapp.fragments.horizontalChipsBar

import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import prilatia.net.optixapp.widgets.ChipView

class HorizontalChipsBarAdapter(
    val context: Context, var items: ArrayList<ChipItem>,
    val listener: HorizontalChipsBarActionListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    fun interface HorizontalChipsBarActionListener {
        fun chipSelected(adapterInstance: HorizontalChipsBarAdapter, position: Int)
    }

    open class ChipItem(val type: ChipItemType, val title: String, var selected: Boolean)

    enum class ChipItemType(val type: Int) {
        NORMAL(1)
    }

    private class ViewHolderChipItem(itemView: ChipView) : RecyclerView.ViewHolder(itemView) {
        var chipView: ChipView = itemView
    }

    /**
     * Changes only the stored flag, which shows on the next bind of that position; positions at or
     * past the end are ignored.
     */
    fun setSelected(position: Int, selected: Boolean) {
        if (position < this.items.size) {
            this.items[position].selected = selected
        }
    }

    /**
     * Returns the enum's number, so NORMAL items report view type 1.
     */
    override fun getItemViewType(position: Int): Int {
        return this.items[position].type.type
    }

    override fun getItemCount(): Int {
        return this.items.size
    }

    /**
     * Every holder gets a ChipView with an empty title, which is filled in at bind time; its width
     * wraps the text and its height fills the bar.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = ChipView(context, "")
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return ViewHolderChipItem(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (this.items[position].type) {
            ChipItemType.NORMAL -> {
                val vh = holder as ViewHolderChipItem
                val item = this.items[position]
                if (item.selected)
                    vh.chipView.setChip(
                        item.title,
                        chipType = ChipView.ChipType.CHIP_TYPE_NORMAL,
                        ChipView.ChipStyle.SELECTED
                    )
                else
                    vh.chipView.setChip(
                        item.title,
                        chipType = ChipView.ChipType.CHIP_TYPE_NORMAL,
                        ChipView.ChipStyle.OUTLINED
                    )

                vh.itemView.setOnClickListener {
                    this.listener.chipSelected(this, position)
                }
            }
        }
    }
}
