package com.solvilin.fastapplocker.prefs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmaps for the lock background: decoding within a size, EXIF rotation, saving, and the small
 * capture that the blur background starts from.
 */
public class BitmapUtils {
    /** Each pixel of pixelate()'s bitmap stands for a block of this many pixels square of the view. */
    private static final int PIXEL_BLOCK = 16;
    /** The longer side of a thumbnail, in pixels. */
    private static final int THUMBNAIL_SIZE = 48;

    /**
     * Decodes the picture no larger than bound: sampled down by powers of two while it still
     * covers the bound, then scaled to fit inside it. Null when the file holds no picture.
     */
    public static Bitmap decodeSampledBitmap(File file, Point bound) {
        int width = Math.max(1, bound.x);
        int height = Math.max(1, bound.y);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return bitmap == null ? null : scaleToFit(bitmap, width, height);
    }

    public static Point getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return SystemUtils.getScreenSize(windowManager.getDefaultDisplay());
    }

    /** The EXIF orientation tag of the picture (ExifInterface.ORIENTATION_*). */
    public static int getExifOrientation(File file) throws IOException {
        return new ExifInterface(file.getAbsolutePath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    }

    /** Turns the bitmap upright for an EXIF orientation that rotates it by 90, 180 or 270 degrees. */
    public static Bitmap applyOrientation(Bitmap bitmap, int exifOrientation) {
        int degrees;
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Writes the bitmap as PNG. */
    public static void saveBitmap(Bitmap bitmap, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }

    /**
     * Draws the drawable over the view's whole area into a bitmap with one pixel per block of
     * the view, so it shows pixelated in the view. The drawable's bounds are kept.
     */
    public static Bitmap pixelate(View view, Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth() / PIXEL_BLOCK),
                Math.max(1, view.getHeight() / PIXEL_BLOCK), Bitmap.Config.ARGB_8888);
        Rect bounds = drawable.copyBounds();
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        drawable.setBounds(bounds);
        return bitmap;
    }

    /** The bitmap scaled down to at most THUMBNAIL_SIZE pixels on its longer side. */
    public static Bitmap createThumbnail(Bitmap bitmap) {
        return scaleToFit(bitmap, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    }

    /** Scales the bitmap down, keeping its aspect ratio, until it fits width x height. */
    private static Bitmap scaleToFit(Bitmap bitmap, int width, int height) {
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale >= 1f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
