/*
 * Decodes an uploaded photo and scales it down so its longer side is at most MAX_SIDE, keeping the
 * aspect ratio. It then writes the photo as JPEG at quality 90.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Re-encodes uploaded photos as JPEG, so only decodable pixels and no metadata leave the device.
 */
public final class PhotoCodec {
    /**
     * The longer side of a photo is scaled down to at most this many pixels.
     */
    public static final int MAX_SIDE = 1600;

    /**
     * What the codec serves: its owner or a kind number. reencode needs neither.
     */
    public final Object owner;

    public PhotoCodec(Object owner) {
        this.owner = owner;
    }

    /**
     * Returns the photo as JPEG, or an empty array when the bytes do not decode as an image. The
     * same input always gives the same bytes.
     */
    public static byte[] reencode(byte[] photo) {
        // Bytes that are not an image make decodeByteArray return null, which leads to the empty
        // result below.
        Bitmap bitmap = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) return new byte[0];
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer > MAX_SIDE) {
            // For example, a 4000x3000 photo gives 4000*1600/4000 = 1600 by 3000*1600/4000 = 1200.
            // Math.max keeps a very thin side from rounding to 0, and true enables filtering while
            // scaling.
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * MAX_SIDE / longer), Math.max(1, bitmap.getHeight() * MAX_SIDE / longer), true);
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // A failed compress returns the same empty array as an input that does not decode.
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)) return new byte[0];
        return output.toByteArray();
    }
}
