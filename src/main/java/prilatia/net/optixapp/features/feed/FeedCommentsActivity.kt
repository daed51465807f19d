/*
 * Shows and edits the comments of the post whose id comes in POST_ID. Every change, adding or
 * deleting, is followed by loadComments, which fetches the first LIMIT comments again and rebuilds
 * the whole list. The screen therefore mirrors the server rather than local edits. All requests
 * are held in one CompositeDisposable, cleared in onDestroy.
 */
package prilatia.net.optixapp.features.feed

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import io.reactivex.rxjava3.disposables.CompositeDisposable

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.feedRepository.FeedAPI
import prilatia.net.optixapp.features.feed.model.FeedComment
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.errorHandling.ErrorHandling
import prilatia.net.optixapp.utilities.errorHandling.ErrorInfoDialogUtil

/**
 * The comments of one post, oldest first, with an input to write one; the member's own comments
 * have a delete button.
 */
class FeedCommentsActivity : GenericActivity() {
    companion object {
        const val POST_ID = "post_id"
        /**
         * Only one page is requested, from offset 0, so comments past the first 100 are not shown.
         */
        private const val LIMIT = 100
    }

    private val disposable = CompositeDisposable()
    private lateinit var feedApi: FeedAPI
    private var postId = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reuses the chat layout, whose input, send button and message container ids this screen
        // uses.
        setContentView(R.layout.activity_chat)
        setupDefaultToolbar(R.string.feed_comments_title)

        feedApi = FeedAPI(getAppComponent().authManager(), getAppComponent().retrofit())
        // A missing extra gives -1, which is still sent with every request.
        postId = intent.getIntExtra(POST_ID, -1)
        val input: EditText = findViewById(R.id.chatMessageEditText)
        findViewById<TextView>(R.id.chatSendButton).setOnClickListener {
            val message = input.text.toString().trim()
            // Empty or whitespace-only text is ignored; the input is cleared only after the server
            // accepts the comment.
            if (message.isNotEmpty()) {
                disposable.add(feedApi.createComment(postId, message).subscribe({
                    input.setText("")
                    loadComments()
                }, { showError(it) }))
            }
        }
        loadComments()
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    private fun loadComments() {
        disposable.add(feedApi.listComments(postId, 0, LIMIT, true).subscribe({ showComments(it) }, { showError(it) }))
    }

    private fun showError(error: Throwable) {
        ErrorInfoDialogUtil(this, ErrorHandling.parseError(error), ErrorInfoDialogUtil.Ok(), null, null)
    }

    private fun showComments(comments: List<FeedComment>) {
        val container: LinearLayout = findViewById(R.id.chatMessagesContainer)
        // Cleared first so a reload replaces the rows instead of appending duplicates.
        container.removeAllViews()
        val userId = getAppComponent().authManager().userId()
        comments.forEach { comment ->
            val row = TextView(this)
            // A comment without an author shows an empty name, e.g. ": hello".
            row.text = "${comment.author?.let { AppUtil.formatUserName(it.name, it.surname) } ?: ""}: ${comment.message}"
            val padding = AppUtil.dpToPixel(8f)
            row.setPadding(0, padding, 0, padding)
            container.addView(row)
            // A null author compares unequal to the member's id, so the comment gets no delete
            // button.
            if (comment.author?.userId == userId) {
                val delete = Button(this)
                delete.setText(R.string.feed_delete)
                delete.setOnClickListener { confirmDelete(comment) }
                container.addView(delete)
            }
        }
    }

    /**
     * Deletion runs only after the dialog is confirmed, and a success reloads the list.
     */
    private fun confirmDelete(comment: FeedComment) {
        AlertDialog.Builder(this)
            .setMessage(R.string.feed_delete_comment_confirm)
            .setPositiveButton(R.string.feed_delete) { _, _ -> disposable.add(feedApi.deleteComment(comment.commentId).subscribe({ loadComments() }, { showError(it) })) }
            .setNegativeButton(R.string.profile_cancel, null)
            .show()
    }
}
