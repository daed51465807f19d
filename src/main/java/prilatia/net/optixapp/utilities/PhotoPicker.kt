/*
 * Shows a two-item dialog and launches the gallery or the camera through the injected
 * startForResult. The screen must later pass its result to picked, which decodes the photo. The
 * camera path keeps its output file in cameraFile between the two calls, so the same PhotoPicker
 * instance must handle both.
 */
package prilatia.net.optixapp.utilities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore

import androidx.appcompat.app.AlertDialog

import java.io.File

import prilatia.net.optixapp.R

/**
 * The photo choice My profile and the feed's create-post row share: the gallery or the camera,
 * started through the screen's startForResult, then the picked photo at PHOTO_SIZE.
 */
class PhotoPicker(private val startForResult: (Intent, Int) -> Unit) {
    /**
     * Set only when a camera capture is launched. picked reads it for REQUEST_CAMERA, and it keeps
     * the file of the last capture.
     */
    private var cameraFile: File? = null

    fun choose(context: Context) {
        AlertDialog.Builder(context)
            .setItems(arrayOf(context.getString(R.string.profile_gallery), context.getString(R.string.profile_camera))) { _, which ->
                if (which == 0) {
                    // Item 0 is the gallery, matching the order of the items array.
                    startForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY)
                } else {
                    // If no file can be made, the dialog just closes and nothing is launched.
                    val file = PhotoUtil.createFileInExternalPictureFilesDir(context) ?: return@setItems
                    cameraFile = file
                    // The camera app writes into the file through a content URI, which is why the
                    // write grant is added.
                    startForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                        .putExtra(MediaStore.EXTRA_OUTPUT, PhotoUtil.contentUriFromFile(context, file))
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQUEST_CAMERA)
                }
            }
            .show()
    }

    /** The photo of a successful result; null for another request or when there is none. */
    fun picked(context: Context, requestCode: Int, data: Intent?): Bitmap? = when (requestCode) {
        REQUEST_GALLERY -> data?.data?.let { PhotoUtil.decodeSampledBitmapFromUri(context, it, PHOTO_SIZE, PHOTO_SIZE) }
        // The file is decoded, passed with its path to rotatePhoto, then sized by
        // createBitmapWithSizeAndBitmap at PHOTO_SIZE; a null at any step gives null.
        REQUEST_CAMERA -> cameraFile?.let { file ->
            PhotoUtil.rotatePhoto(BitmapFactory.decodeFile(file.path), file.path)
                ?.let { PhotoUtil.createBitmapWithSizeAndBitmap(PHOTO_SIZE, it) }
        }
        else -> null
    }

    private companion object {
        /**
         * The screen forwards these request codes to picked; any other code gives null.
         */
        const val REQUEST_GALLERY = 31
        const val REQUEST_CAMERA = 32
        const val PHOTO_SIZE = 1000
    }
}
