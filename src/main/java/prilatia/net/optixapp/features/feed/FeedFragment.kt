/*
 * Renders the venue feed through a RecyclerView whose adapter list is the one copy of what is on
 * screen. FeedFragmentViewModel drives loading: it is attached in onResume and detached in
 * onPause. It calls back the View methods here for placeholders, posts, appended pages, removals
 * and errors, and these edit the adapter list and notify it. The fragment handles taps itself:
 * likes are applied to the list before the view model is told, posts are created through FeedAPI
 * with an optional picked photo, and scrolling to the last post asks the view model for older
 * ones, once per last item.
 */
package prilatia.net.optixapp.features.feed

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.reactivex.rxjava3.disposables.CompositeDisposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.feedRepository.FeedAPI
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.features.feed.model.CreatePostFeedItem
import prilatia.net.optixapp.features.feed.model.FeedItem
import prilatia.net.optixapp.features.feed.model.LoadingFeedItem
import prilatia.net.optixapp.features.feed.model.MessageFeedItem
import prilatia.net.optixapp.features.profile.UserProfileViewActivity
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.PhotoPicker
import prilatia.net.optixapp.utilities.PhotoUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil
import prilatia.net.optixapp.utilities.findImageView
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.utilities.isHttpUrl
import prilatia.net.optixapp.utilities.loadImage

/**
 * The venue feed of the selected location: placeholders while loading, the create-post header
 * (with an optional photo), posts with like, delete and their comments, and older posts once the
 * last one is on screen.
 */
class FeedFragment : Fragment(), FeedFragmentLifecycle.View {

    private lateinit var viewModel: FeedFragmentLifecycle.ViewModel
    private lateinit var feedApi: FeedAPI
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var refreshProgressBar: ProgressBar
    private val adapter = FeedAdapter()
    private val disposable = CompositeDisposable()
    private var userId = -1
    /**
     * The last post for which older posts were requested; a scroll event while the same post is
     * still last requests nothing again.
     */
    private var loadMoreRequestedFor: FeedItem? = null
    /**
     * The picked photo, kept until a post succeeds and then sent base64-encoded with it.
     */
    private var photo: Bitmap? = null
    /**
     * Starts the picker from this fragment, so its result arrives in onActivityResult below.
     */
    private val photoPicker = PhotoPicker { intent, requestCode -> startActivityForResult(intent, requestCode) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = PrilatiaApplication.instance(requireContext())
        val component = PrilatiaApplication.appComponent(app)
        // Read once here; the delete buttons and author taps compare authors against this id.
        userId = component.authManager().userId()
        feedApi = FeedAPI(component.authManager(), component.retrofit())
        // The view model receives the venue, user and feed repositories and the application.
        viewModel = FeedFragmentViewModel(component.venueRepository(), component.userRepository(), component.feedRepository(), app, false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_feed, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        refreshProgressBar = view.findViewById(R.id.feedRefreshProgressBar)
        layoutManager = LinearLayoutManager(requireContext())
        val recyclerView: RecyclerView = view.findViewById(R.id.feedRecyclerView)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Returns unless the last row is a post, so placeholders at the end never trigger
                // a request.
                val last = adapter.items.lastOrNull() as? MessageFeedItem ?: return
                // With 21 rows, last visible position 20 and a new last post, older posts are
                // requested once for that post.
                if (layoutManager.findLastVisibleItemPosition() == adapter.itemCount - 1 && loadMoreRequestedFor != last) {
                    loadMoreRequestedFor = last
                    viewModel.loadMoreFeedItems(last)
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
    }

    override fun onPause() {
        // Detached first: detaching clears the view model's subscriptions, the cache write among them.
        viewModel.onViewDetached()
        // Saved only when no placeholder is shown, and as a copy, so later edits to the adapter
        // list don't change what was handed over.
        if (adapter.items.none { it is LoadingFeedItem }) {
            viewModel.saveCachedFeed(ArrayList(adapter.items))
        }
        super.onPause()
    }

    override fun onDestroy() {
        // Disposes post-creation requests still running so their callbacks don't touch a destroyed
        // view.
        disposable.clear()
        super.onDestroy()
    }

    /**
     * findFirstVisibleItemPosition is -1 before anything is laid out; that is reported as 0.
     */
    override val currentFeedPosition: Int
        get() = layoutManager.findFirstVisibleItemPosition().coerceAtLeast(0)

    override fun checkIfPostFeedIsVisible(): Boolean {
        val first = layoutManager.findFirstVisibleItemPosition()
        // False when nothing is laid out; otherwise true if any visible row is the create-post
        // item, e.g. the header at 0 with rows 0 to 3 visible.
        return first >= 0 && (first..layoutManager.findLastVisibleItemPosition()).any { adapter.items.getOrNull(it) is CreatePostFeedItem }
    }

    override fun showLoadingFeedItems(items: List<FeedItem>) {
        // Placeholders replace whatever was shown, with a full rebind.
        adapter.items.clear()
        adapter.items.addAll(items)
        adapter.notifyDataSetChanged()
    }

    override fun showFullScreenRefresh(show: Boolean) {
        refreshProgressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showFeedItems(items: List<FeedItem>, skipExtraRemovalAnimation: Boolean) {
        if (skipExtraRemovalAnimation) {
            // A full reset without animations, used when the caller asks to skip the removal step.
            adapter.items.clear()
            adapter.items.addAll(items)
            adapter.notifyDataSetChanged()
        } else {
            // The placeholders leave with the removal animation before the posts come in.
            val removed = adapter.items.size
            adapter.items.clear()
            adapter.notifyItemRangeRemoved(0, removed)
            adapter.items.addAll(items)
            adapter.notifyItemRangeInserted(0, items.size)
        }
    }

    /**
     * Errors are shown only when the host is a GenericActivity; otherwise nothing is shown.
     */
    override fun showError(error: Throwable) {
        (activity as? GenericActivity)?.let {
            ErrorInfoDialogUtil(it, ErrorHandling.parseError(error), ErrorInfoDialogUtil.Ok(), null, null)
        }
    }

    override fun addFeedItems(items: List<FeedItem>) {
        // Appends after the current rows: 21 rows plus 10 inserts positions 21 to 30, and the new
        // last post lets the scroll listener request again.
        val start = adapter.items.size
        adapter.items.addAll(items)
        adapter.notifyItemRangeInserted(start, items.size)
    }

    override fun onPostDeleted(position: Int) {
        // Positions can be stale after other removals, so out-of-range ones are ignored.
        if (position in adapter.items.indices) {
            adapter.items.removeAt(position)
            adapter.notifyItemRemoved(position)
        }
    }

    private fun createPost(input: EditText) {
        val message = input.text.toString().trim()
        // Whitespace-only text is refused with a toast and no request.
        if (message.isEmpty()) {
            Toast.makeText(requireContext(), R.string.feed_empty_post, Toast.LENGTH_SHORT).show()
            return
        }
        val component = PrilatiaApplication.appComponent(requireContext())
        val locationId = PersistenceUtil.getSelectedVenueLocationId(requireContext())
        showFullScreenRefresh(true)
        // The venue id comes from the venue repository and the single location id from the
        // persisted selection; null is passed when no photo was picked.
        disposable.add(feedApi.createPost(component.venueRepository().venueId, message, intArrayOf(locationId), photo?.let { PhotoUtil.bitmapToBase64(it) })
            .subscribe({
                input.setText("")
                photo = null
                // On success the input and photo are reset and the feed is refreshed; only the
                // error path hides the progress bar here.
                viewModel.refreshFeed()
            }, {
                showFullScreenRefresh(false)
                showError(it)
            }))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick leaves any earlier photo in place.
        if (resultCode == Activity.RESULT_OK) photo = photoPicker.picked(requireContext(), requestCode, data)
    }

    private fun toggleLike(position: Int) {
        // bindingAdapterPosition is -1 once the row is gone, and getOrNull then stops here.
        val item = adapter.items.getOrNull(position) as? MessageFeedItem ?: return
        // Optimistic update: a post not liked, with 4 likes, becomes liked with 5 and a rebound
        // row before the request is sent.
        item.liked = !item.liked
        item.likesCount += if (item.liked) 1 else -1
        adapter.notifyItemChanged(position)
        if (item.liked) {
            viewModel.likeFeed(position, item.postId)
        } else {
            viewModel.unlikeFeed(position, item.postId)
        }
    }

    private fun confirmDelete(position: Int) {
        val item = adapter.items.getOrNull(position) as? MessageFeedItem ?: return
        // The view model is given both the position and the item; the row goes only when
        // onPostDeleted is called back.
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.feed_delete_confirm)
            .setPositiveButton(R.string.feed_delete) { _, _ -> viewModel.deletePost(position, item) }
            .setNegativeButton(R.string.profile_cancel, null)
            .show()
    }

    private fun showAuthor(author: FeedItem.Author) {
        // Builds a User from the author's id, names and image, and a missing image becomes an
        // empty path.
        val user = User(author.userId).apply {
            firstname = author.name
            lastname = author.surname
            imageLgPath = author.image ?: ""
        }
        startActivity(Intent(requireContext(), UserProfileViewActivity::class.java).putExtra("User", user))
    }

    private inner class FeedAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        val items = ArrayList<FeedItem>()

        override fun getItemCount(): Int = items.size

        /**
         * Anything that is neither the create-post header nor a post, placeholders included, binds
         * as a loading row.
         */
        override fun getItemViewType(position: Int): Int = when (items[position]) {
            is CreatePostFeedItem -> TYPE_CREATE_POST
            is MessageFeedItem -> TYPE_POST
            else -> TYPE_LOADING
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = when (viewType) {
                TYPE_CREATE_POST -> inflater.inflate(R.layout.list_item_feed_create_post, parent, false)
                TYPE_POST -> inflater.inflate(R.layout.list_item_feed_post, parent, false)
                else -> TextView(parent.context).apply {
                    setText(R.string.feed_loading)
                    val padding = AppUtil.dpToPixel(16f)
                    setPadding(padding, padding, padding, padding)
                }
            }
            // A bare holder: binding looks each view up by id on every bind.
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val view = holder.itemView
            when (val item = items[position]) {
                is CreatePostFeedItem -> {
                    val photoPath = item.userPhotoPath
                    // Only an http URL is loaded into the header image.
                    if (photoPath.isHttpUrl() && photoPath != null) {
                        view.findImageView(R.id.createPostImageView).loadImage(photoPath, R.drawable.feed_top_gradient)
                    }
                    val input: EditText = view.findViewById(R.id.createPostEditText)
                    view.findViewById<Button>(R.id.createPostPhotoButton).setOnClickListener { photoPicker.choose(requireContext()) }
                    view.findViewById<Button>(R.id.createPostButton).setOnClickListener { createPost(input) }
                }
                is MessageFeedItem -> {
                    val author = item.author
                    val authorView = view.findTextView(R.id.postAuthorTextView)
                    authorView.text = author?.let { AppUtil.formatUserName(it.name, it.surname) } ?: ""
                    // Tapping one's own name, or the name on a post without an author, does
                    // nothing.
                    authorView.setOnClickListener { author?.takeIf { it.userId != userId }?.let { showAuthor(it) } }
                    view.findTextView(R.id.postMessageTextView).text = item.message
                    val imageView = view.findImageView(R.id.postImageView)
                    val imageUrl = item.images.firstOrNull()
                    // Only the first image is used; visibility is set on every bind because rows
                    // are recycled.
                    imageView.visibility = if (imageUrl == null) View.GONE else View.VISIBLE
                    if (imageUrl != null) {
                        imageView.setFeedBackground(view.context, imageUrl)
                    }
                    view.findTextView(R.id.postLikesTextView).text = getString(R.string.feed_likes, item.likesCount)
                    view.findTextView(R.id.postCommentsTextView).text = getString(R.string.feed_comments, item.commentCount)
                    view.findTextView(R.id.postCommentsTextView).setOnClickListener {
                        startActivity(Intent(requireContext(), FeedCommentsActivity::class.java).putExtra(FeedCommentsActivity.POST_ID, item.postId))
                    }
                    val likeButton: Button = view.findViewById(R.id.postLikeButton)
                    likeButton.setText(if (item.liked) R.string.feed_unlike else R.string.feed_like)
                    // The position is read at click time, so it stays right after rows above were
                    // inserted or removed.
                    likeButton.setOnClickListener { toggleLike(holder.bindingAdapterPosition) }
                    val deleteButton: Button = view.findViewById(R.id.postDeleteButton)
                    // The delete button shows only on the member's own posts.
                    deleteButton.visibility = if (author?.userId == userId) View.VISIBLE else View.GONE
                    deleteButton.setOnClickListener { confirmDelete(holder.bindingAdapterPosition) }
                }
            }
        }
    }

    /**
     * View type ids for the adapter; they only need to differ from each other.
     */
    private companion object {
        const val TYPE_LOADING = 0
        const val TYPE_CREATE_POST = 1
        const val TYPE_POST = 2
    }
}
