/*
 * Image helpers built on Android's BitmapFactory, ExifInterface and FileProvider, all static and
 * stateless. decodeSampledBitmapFromUri decodes a content URI at reduced size using
 * calculateInSampleSize, then turns the result upright with rotatePhoto. Other helpers scale a
 * bitmap, JPEG-compress it to Base64, create or name files in the app's external Pictures
 * directory, and wrap a file in a content URI. The file helpers return null when external storage
 * is not mounted.
 */
package prilatia.net.optixapp.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PhotoUtil {

    /**
     * Only the exact MEDIA_MOUNTED state counts, so a read-only mount returns false.
     */
    public static boolean isExternalDirMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns null for a null photo. Only the 90, 180 and 270 EXIF orientations rotate; any other
     * value uses angle 0. If the EXIF data cannot be read, the IOException is caught and the input
     * bitmap is returned unrotated.
     */
    public static Bitmap rotatePhoto(Bitmap photo, String imagePath) {

        if (photo == null) return null;

        try {
            ExifInterface exif = new ExifInterface(imagePath);

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int angle = 0;

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    angle = 90;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    angle = 180;
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    angle = 270;
                    break;

                default:
                    break;

            }

            Matrix matrix = new Matrix();
            // Rotates around the center; createBitmap fits the output to the rotated bounds, so 90
            // and 270 swap width and height.
            matrix.setRotate(angle, (float) photo.getWidth() / 2, (float) photo.getHeight() / 2);

            photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return photo;
    }


    /**
     * Uses the ratio of the shorter side to its requested size. Example: a 4000x3000 landscape
     * image with request 800x600 gives round(3000/600) = 5; a 1000x2000 portrait with request
     * 500x500 gives round(1000/500) = 2. It returns 1 when neither side exceeds its request.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                // For landscape
                inSampleSize = Math.round((float) height / (float) reqHeight);

            } else {
                // For portrait
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
        }

        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromUri(Context context, Uri uri, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into options, without allocating pixels.
        options.inJustDecodeBounds = true;

        try {
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;

            Bitmap bitmap;
            // The stream is reopened because the bounds pass consumed the first one.
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }

            // The URI path is used as a file path for EXIF; if it cannot be opened, rotatePhoto
            // returns the bitmap unrotated. Any exception in this method yields null.
            return rotatePhoto(bitmap, uri.getPath());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    public static String bitmapToBase64(Bitmap bitmap) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // JPEG at quality 80; Base64.DEFAULT inserts line breaks in the output. Any exception,
            // such as a null bitmap, returns null.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
            String encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
            return  encodedImage;
        }catch (Exception ex){
            return null;
        }
    }


    // Scales the bitmap so that its shorter side equals maxDimension, keeping the aspect ratio
    public static Bitmap createBitmapWithSizeAndBitmap (int maxDimension, Bitmap sourceBitmap){
        int bmpWidth = 0;
        int bmpHeight = 0;

        // Example: a 400x800 source with maxDimension 200 gives 200x400; a square source takes the
        // else branch. Integer division truncates the longer side.
        if(sourceBitmap.getHeight() > sourceBitmap.getWidth()){
            bmpWidth = maxDimension;
            bmpHeight = sourceBitmap.getHeight() * maxDimension / sourceBitmap.getWidth();
        }else{
            bmpHeight = maxDimension;
            bmpWidth = sourceBitmap.getWidth() * maxDimension / sourceBitmap.getHeight();
        }

        Bitmap outputBitmap = Bitmap.createScaledBitmap(sourceBitmap, bmpWidth, bmpHeight, false);

        return outputBitmap;
    }




    /**
     * Creates the Pictures directory if it is missing. createTempFile appends a random part to the
     * timestamp prefix, so two calls in the same second still get distinct files.
     */
    public static File createFileInExternalPictureFilesDir(Context context) throws IOException {
        if (!isExternalDirMounted()) {
            return null;
        }

        File f = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if (!f.exists()) {
            f.mkdirs();
        }


        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", f);
    }

    // The name is not used; the temp file gets a generated name
    public static File createFileInExternalPictureFilesDir(Context context, String publicvenueImageName) throws IOException {

        if (!isExternalDirMounted()) {
            return null;
        }

        File f = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if (!f.exists()) {
            f.mkdirs();
        }

        // Every file gets the prefix fileName followed by a generated suffix.
        return File.createTempFile("fileName", ".jpg", f);
    }

    /**
     * Builds only a path ending in .png; it does not create the file or directory, and the file
     * may not exist.
     */
    public static File getPNGFileFromExternalDirectory(Context context, String fileName) throws IOException {
        if (!isExternalDirMounted()) {
            return null;
        }

        File f = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        return new File(f, fileName + ".png");
    }

    /**
     * The authority must match a FileProvider declared for the app, and the file must lie under
     * one of its configured paths, or getUriForFile throws IllegalArgumentException.
     */
    public static Uri contentUriFromFile(Context context, File file) {
        String authority = "prilatia.net.optixapp.violaworkspace.fileprovider";

        return FileProvider.getUriForFile(context, authority, file);
    }
}
