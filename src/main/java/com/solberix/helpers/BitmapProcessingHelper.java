/*
 * Loads an image file into a bitmap no larger than 800 pixels on its longer side, turned upright
 * by the rotation recorded in its EXIF orientation tag. createBitmap decodes the file and hands
 * the bitmap to scaleBitmap, which shrinks it and then asks getExifRotation for the angle to
 * apply. Out-of-memory errors are caught at each stage, and callers receive null when decoding or
 * scaling fails. The Context for the EXIF lookup comes from PreferenceHelper, so that must be
 * ready before use.
 */
package com.solberix.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

public class BitmapProcessingHelper {

    /**
     * When isScused is true the file is always decoded at half size in each dimension. A failed
     * decode, or a null bitmap from the scaling step, makes the result null.
     */
    public static Bitmap createBitmap(String imagePath, boolean isScused) {
        Bitmap tempBitmap = null, scaledBitmap = null;

        try {

            if (isScused) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 2 decodes a 4000x3000 file as 2000x1500, using about a quarter
                // of the memory.
                options.inSampleSize = 2;
                tempBitmap = BitmapFactory.decodeFile(imagePath, options);
            } else {
                tempBitmap = BitmapFactory.decodeFile(imagePath);
            }
        } catch (OutOfMemoryError e) {
            // The retry after an out-of-memory error uses the half-size decode. Any error it
            // throws itself is not caught here.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            tempBitmap = BitmapFactory.decodeFile(imagePath, options);
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (tempBitmap != null) {
            // Height is passed before width to match the parameter order of scaleBitmap.
            scaledBitmap = BitmapProcessingHelper.scaleBitmap(tempBitmap, tempBitmap.getHeight(), tempBitmap.getWidth(), imagePath);
        }

        return scaledBitmap;
    }

    /**
     * The path is used only to read the EXIF rotation. If an out-of-memory error escapes the inner
     * retry, the result stays null.
     */
    public static Bitmap scaleBitmap(Bitmap inputBitmap, final int originalHeight, final int originalWidth, final String path) {
        Bitmap finalBitMap = null;
        int finalWidth = 0;
        int finalHeight = 0;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        try {
            // Scaling keeps the aspect ratio and truncates the shorter side. A 1200x1600 portrait
            // becomes 600x800, a 3000x2000 landscape becomes 800x533, and a 2000x2000 square
            // becomes 800x800. Images at or below 800 on both sides keep their size.
            if (originalHeight > originalWidth && originalHeight > 800) {
                finalWidth = (int) (((double) originalWidth / (double) originalHeight) * 800);
                finalHeight = 800;
            } else if (originalWidth > originalHeight && originalWidth > 800) {
                finalWidth = 800;
                finalHeight = (int) (((double) originalHeight / (double) originalWidth) * 800);
            } else if (originalWidth == originalHeight && originalHeight > 800) {
                finalWidth = 800;
                finalHeight = 800;
            } else {
                finalWidth = originalWidth;
                finalHeight = originalHeight;
            }

            Bitmap rawScaledBitmap = Bitmap.createScaledBitmap(inputBitmap, finalWidth, finalHeight, true);

            if (rawScaledBitmap != null) {
                Matrix mtx = new Matrix();
                // The angle is 0, 90, 180 or 270, so the resulting bitmap's width and height swap
                // for 90 and 270.
                int degree = getExifRotation(PreferenceHelper.getContext(), Uri.parse(path), path);
                mtx.postRotate(degree);


                try {
                    finalBitMap = Bitmap.createBitmap(rawScaledBitmap, 0, 0,
                            rawScaledBitmap.getWidth(), rawScaledBitmap
                                    .getHeight(), mtx, true);

                } catch (OutOfMemoryError e) {
                    finalBitMap = Bitmap.createBitmap(rawScaledBitmap, 0, 0,
                            rawScaledBitmap.getWidth() / 2, rawScaledBitmap
                                    .getHeight() / 2, mtx, true);
                }

            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return finalBitMap;
    }

    /**
     * Any failure to read the file or its tags gives 0, as does a null Uri or an empty path. Then
     * the image is left unrotated.
     */
    private static int getExifRotation(final Context c, final Uri selectedImage, final String picturePath) {

        int degree = 0;

        if (selectedImage != null && !TextUtils.isEmpty(picturePath)) {
            try {
                c.getContentResolver().notifyChange(selectedImage, null);
                File image = new File(picturePath);

                ExifInterface exif = new ExifInterface(image.getAbsolutePath());

                // Only the three plain rotation values map to an angle. Normal, missing, mirrored
                // and transposed orientations all give 0.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                float rotationAngle = 0;
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotationAngle = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotationAngle = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotationAngle = 270;
                        break;
                }
                degree = (int) rotationAngle;

            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

        return degree;
    }
}
