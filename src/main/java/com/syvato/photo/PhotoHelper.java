/*
 * Runs the photo flow in three steps that must happen in order. First, captureImage or selectFoto
 * starts another app for a result; next, the activity passes that result to
 * onActivityResultImageHandler to get a Uri; last, getCompressedImage or previewCapturedImage
 * decodes it. The camera path keeps its target file in the static sCapturedImageUri between the
 * first two steps, so a second captureImage replaces the pending one. Decoding always reads the
 * stream twice, once for the size only and once with a power-of-two sample size, so a large photo
 * is never loaded at full resolution. getCroppedBitmap and drawableToBitmap are standalone bitmap
 * helpers.
 */
package com.syvato.photo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.ImageView;

import com.syvato.Const;
import com.syvato.PhotoEditorActivity;
import com.syvato.R;
import com.syvato.YgSettings;
import com.syvato.utilities.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;

/**
 * Getting a photo from the camera or the gallery and preparing bitmaps of it.
 */
public class PhotoHelper {

    private static final String TAG = "PhotoHelper";
    /**
     * The two request codes let onActivityResultImageHandler tell a camera result from a gallery
     * result; any other code is reported as a PhotoCaptureException.
     */
    public static final int CAPTURE_IMAGE_REQUEST = 100;
    public static final int SELECT_IMAGE_REQUEST = 200;
    /**
     * Longest side of the preview on the upload screen.
     */
    private static final int PREVIEW_MAX_SIDE = 800;

    /**
     * Where the camera writes the photo; kept until its result arrives.
     */
    private static Uri sCapturedImageUri;

    /**
     * Thrown when the camera or the gallery returned without an image.
     */
    public static class PhotoCaptureException extends Exception {
        public PhotoCaptureException(String message) {
            super(message);
        }
    }

    /**
     * Asks whether to take a photo or pick one, then opens the editor, which requests it.
     */
    public static void onMakePhotoClick(final Activity activity) {
        // Both arrays are indexed by the dialog's which, so the type at each index must match the
        // label at the same index: 0 is the camera and 1 is the gallery.
        final String[] resources = {PhotoEditorActivity.CAMERA_TYPE, PhotoEditorActivity.GALLERY_TYPE};
        String[] items = {activity.getString(R.string.phCamera), activity.getString(R.string.phGallery)};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.phAddPhoto)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, PhotoEditorActivity.class);
                        intent.putExtra(PhotoEditorActivity.EXTRA_WITH_RESOURCE, resources[which]);
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public static void captureImage(Activity activity) {
        // This is null when shared storage is not available, and the app's internal files
        // directory is used instead.
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = activity.getFilesDir();
        }
        dir.mkdirs();
        File photo = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        // The Uri is kept as a file Uri so the result can later be checked as a plain File.
        sCapturedImageUri = Uri.fromFile(photo);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera gets a content Uri: Android 7 and later refuse to hand another app a file Uri.
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                FileProvider.getUriForFile(activity, "com.syvato.fileprovider", photo));
        // Lets the camera app write to the content Uri for the duration of the request.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, CAPTURE_IMAGE_REQUEST);
    }

    public static void selectFoto(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        activity.startActivityForResult(intent, SELECT_IMAGE_REQUEST);
    }

    /**
     * The URI of the image that captureImage or selectFoto brought back.
     *
     * @throws CancellationException when the member cancelled.
     * @throws PhotoCaptureException when no image came back.
     */
    public static Uri onActivityResultImageHandler(Activity activity, int requestCode, int resultCode, Intent data)
            throws PhotoCaptureException {
        // RESULT_CANCELED is tested first and raised as the unchecked CancellationException, so
        // callers can handle a cancel apart from a failure. Any other non-OK code becomes a
        // PhotoCaptureException.
        if (resultCode == Activity.RESULT_CANCELED) {
            throw new CancellationException("The member cancelled");
        }
        if (resultCode != Activity.RESULT_OK) {
            throw new PhotoCaptureException("Result code " + resultCode);
        }
        switch (requestCode) {
            case CAPTURE_IMAGE_REQUEST:
                // A missing file also has length 0, so this rejects both a camera that wrote an
                // empty file and one that returned OK without saving anything.
                if (sCapturedImageUri == null || new File(sCapturedImageUri.getPath()).length() == 0) {
                    throw new PhotoCaptureException("The camera wrote no photo");
                }
                return sCapturedImageUri;
            case SELECT_IMAGE_REQUEST:
                if (data == null || data.getData() == null) {
                    throw new PhotoCaptureException("No photo was picked");
                }
                return data.getData();
            default:
                throw new PhotoCaptureException("Unknown request " + requestCode);
        }
    }

    /**
     * The image scaled so its longer side fits the photo quality chosen in the settings, turned
     * upright by its EXIF orientation. RGB_565 with an even width, as FaceDetector requires.
     */
    public static Bitmap getCompressedImage(Context context, Uri uri) throws PhotoCaptureException {
        int maxSide = getMaxSide(YgSettings.getInstance(context).getPhotoQuality());
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // With inJustDecodeBounds set, the call decodes no pixels and returns null; it only
            // fills outWidth and outHeight, which stay negative when the stream is not an image.
            decode(context, uri, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw new PhotoCaptureException("Not an image: " + uri);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Example at HIGH: a 4000x3000 photo gets sample size 2 and decodes to 2000x1500. The
            // scale below is then 1280 / 2000 = 0.64, giving 1280x960.
            options.inSampleSize = getSampleSize(bounds.outWidth, bounds.outHeight, maxSide);
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap decoded = decode(context, uri, options);
            if (decoded == null) {
                throw new PhotoCaptureException("Can't decode " + uri);
            }

            // The scale is capped at 1, so a photo already smaller than maxSide is never enlarged.
            float scale = Math.min(1f, (float) maxSide / Math.max(decoded.getWidth(), decoded.getHeight()));
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            // The rotation is applied after the scale, so a 90 or 270 degree turn swaps the width
            // and height of the scaled bitmap.
            matrix.postRotate(getExifRotation(context, uri));
            Bitmap scaled = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
            Bitmap result = scaled;
            // The transformed bitmap may come back in another config or with an odd width, for
            // example 1279 pixels. It is then redrawn into an RGB_565 bitmap one column narrower,
            // 1278, which drops the rightmost column.
            if (scaled.getConfig() != Bitmap.Config.RGB_565 || scaled.getWidth() % 2 != 0) {
                result = Bitmap.createBitmap(scaled.getWidth() - scaled.getWidth() % 2, scaled.getHeight(),
                        Bitmap.Config.RGB_565);
                new Canvas(result).drawBitmap(scaled, 0, 0, null);
            }
            Log.d(TAG, "compressed " + bounds.outWidth + "x" + bounds.outHeight + " to "
                    + result.getWidth() + "x" + result.getHeight());
            return result;
        } catch (IOException ex) {
            throw new PhotoCaptureException("Can't read " + uri + ": " + ex.toString());
        }
    }

    /**
     * Gives the longest side in pixels for each quality setting; BEST and any value without a case
     * use 2048.
     */
    private static int getMaxSide(Const.Quality quality) {
        switch (quality) {
            case HIGH:
                return 1280;
            case MEDIUM:
                return 960;
            case LOW:
                return 640;
            case BEST:
            default:
                return 2048;
        }
    }

    /**
     * The largest power of two that still leaves the longer side at least maxSide.
     */
    private static int getSampleSize(int width, int height, int maxSide) {
        int sampleSize = 1;
        // Example with maxSide 1280 and a longer side of 6000: 6000/2 = 3000 and 6000/4 = 1500
        // pass, but 6000/8 = 750 does not. The result is 4, and the decoded side is 1500.
        while (Math.max(width, height) / (sampleSize * 2) >= maxSide) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        // The stream is opened anew for each decode because decoding consumes it, and it is closed
        // in finally even when decoding throws.
        InputStream input = context.getContentResolver().openInputStream(uri);
        if (input == null) {
            throw new IOException("No stream for " + uri);
        }
        try {
            return BitmapFactory.decodeStream(input, null, options);
        } finally {
            input.close();
        }
    }

    private static int getExifRotation(Context context, Uri uri) {
        // EXIF is read from a file path, so a Uri with no file behind it is treated as upright.
        String path = Utilities.getRealPathFromURI(uri, context);
        if (path == null) {
            return 0;
        }
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException ex) {
            Log.w(TAG, "No EXIF in " + path + ": " + ex.toString());
            return 0;
        }
    }

    /**
     * Shows the image file in the view, decoded no larger than the preview needs.
     */
    public static void previewCapturedImage(Context context, ImageView imageView, String path) {
        if (path == null) {
            Log.e(TAG, "No image to preview");
            return;
        }
        Uri uri = Uri.fromFile(new File(path));
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // If this bounds pass fails, outWidth and outHeight are -1 and getSampleSize returns
            // 1. The full decode below then reports the failure by returning null.
            decode(context, uri, bounds);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = getSampleSize(bounds.outWidth, bounds.outHeight, PREVIEW_MAX_SIDE);
            Bitmap preview = decode(context, uri, options);
            if (preview == null) {
                Log.e(TAG, "Can't decode " + path);
                return;
            }
            imageView.setImageBitmap(preview);
        } catch (IOException ex) {
            Log.e(TAG, "Can't read " + path + ": " + ex.toString());
        }
    }

    /**
     * The centre square of the bitmap cut to a circle, on a transparent background.
     */
    public static Bitmap getCroppedBitmap(Context context, Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Matrix matrix = new Matrix();
        // Shifts the source so its centre square lands on the output. For example, a 300x200
        // bitmap gives size 200, an offset of -50 on x and 0 on y.
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        // Only pixels inside the circle are painted, so the corners of the ARGB_8888 output stay
        // transparent; anti-aliasing smooths the edge.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // The drawable's own bitmap is returned as it is, not copied.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1, so at least a 1x1 bitmap is made.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
