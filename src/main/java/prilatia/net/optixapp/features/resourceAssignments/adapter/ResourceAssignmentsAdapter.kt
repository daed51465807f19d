/*
 * Turns a list of Items into RecyclerView rows of two kinds, assignment rows and a footer. Each
 * item's type code is used as the view type, so onCreateViewHolder and onBindViewHolder agree on
 * the holder. The list is kept by reference, so its owner changes it in place and then notifies
 * the adapter; the adapter itself never changes it. Tapping an assignment row reports that row's
 * id to the listener.
 */
package prilatia.net.optixapp.features.resourceAssignments.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.isHttpUrl
import prilatia.net.optixapp.utilities.loadImage

/**
 * Shows assignment rows followed by a footer that says whether more pages are being loaded.
 */
class ResourceAssignmentsAdapter(
    context: Context,
    private val items: List<Item>,
    private val listener: ResourceAssignmentsAdapterListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    fun interface ResourceAssignmentsAdapterListener {
        fun assignmentSelected(id: String)
    }

    /**
     * type is the integer handed to RecyclerView as the view type, so the two values must stay
     * distinct.
     */
    enum class ResourceAssignmentsAdapterItemType(val type: Int) {
        ASSIGNMENT(1),
        SECTION_FOOTER(2)
    }

    /**
     * Base of every row; the subclass fixes both the view type and how the row is bound.
     */
    abstract class Item(val type: ResourceAssignmentsAdapterItemType)

    /**
     * When days is null, the detail line is hidden. imageUrl is loaded only when it is an http
     * URL.
     */
    class AssignmentItem(
        val id: String,
        val title: String,
        val date: String,
        val days: String?,
        val imageUrl: String
    ) : Item(ResourceAssignmentsAdapterItemType.ASSIGNMENT)

    /**
     * canLoadMore switches the footer between a spinner with the load-more text and the all-loaded
     * text.
     */
    class SectionFooterItem(val canLoadMore: Boolean) : Item(ResourceAssignmentsAdapterItemType.SECTION_FOOTER)

    private val inflater = LayoutInflater.from(context)

    override fun getItemCount(): Int = items.size

    /**
     * Returns the type code of the item at this position, for example 1 for an assignment and 2
     * for the footer.
     */
    override fun getItemViewType(position: Int): Int = items[position].type.type

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        if (viewType == ResourceAssignmentsAdapterItemType.ASSIGNMENT.type) {
            AssignmentViewHolder(inflater.inflate(R.layout.list_item_resource_assignment, parent, false))
        } else {
            FooterViewHolder(inflater.inflate(R.layout.list_item_section_footer, parent, false))
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is AssignmentItem -> {
                val h = holder as AssignmentViewHolder
                h.titleTextView.text = item.title
                h.subtitleTextView.text = item.date
                // Rows are recycled, so both the text and the visibility are set on every bind;
                // otherwise a row without days could show the previous row's text.
                h.detailTextView.text = item.days ?: ""
                h.detailTextView.visibility = if (item.days == null) View.GONE else View.VISIBLE
                // A non-http URL clears the image rather than keeping a recycled row's picture.
                // feed_top_gradient is passed to loadImage together with the URL.
                if (item.imageUrl.isHttpUrl()) {
                    h.mainImageView.loadImage(item.imageUrl, R.drawable.feed_top_gradient)
                } else {
                    h.mainImageView.setImageDrawable(null)
                }
                // The listener is replaced on each bind, so it always reports the id of the item
                // now shown.
                h.itemView.setOnClickListener { listener.assignmentSelected(item.id) }
            }
            is SectionFooterItem -> {
                val h = holder as FooterViewHolder
                // The spinner and the text both follow canLoadMore, so a spinner never appears
                // next to the all-loaded text.
                h.loadingProgressBar.visibility = if (item.canLoadMore) View.VISIBLE else View.GONE
                h.titleTextView.setText(
                    if (item.canLoadMore) R.string.resource_assignments_load_more
                    else R.string.resource_assignments_all_loaded
                )
            }
        }
    }

    /**
     * Looks up the row's views once, when the holder is created, so binding doesn't search the
     * layout again.
     */
    private class AssignmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val mainImageView: ImageView = itemView.findViewById(R.id.mainImageView)
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
        val subtitleTextView: TextView = itemView.findViewById(R.id.subtitleTextView)
        val detailTextView: TextView = itemView.findViewById(R.id.detailTextView)
    }

    private class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val loadingProgressBar: ProgressBar = itemView.findViewById(R.id.loadingProgressBar)
        val titleTextView: TextView = itemView.findViewById(R.id.titleTextView)
    }
}
