/*
 * Writes a request proto to a parcel. Either proto type writes a 1 and its bytes; any other
 * object, or a null byte array, writes only a 0.
 */
package app.events;

import android.os.Parcel;

import app.proto.ImageRecognitionProto;
import app.proto.PageInfoProto;

/**
 * Writes a request proto as a 0/1 presence flag followed by its bytes.
 */
public final class ParcelWriter {
    public static void write(Parcel parcel, Object proto) {
        // Only PageInfoProto and ImageRecognitionProto are recognized.
        byte[] bytes = proto instanceof PageInfoProto ? ((PageInfoProto) proto).bytes : proto instanceof ImageRecognitionProto ? ((ImageRecognitionProto) proto).bytes : null;
        if (bytes == null) {
            parcel.writeInt(0);
            return;
        }
        parcel.writeInt(1);
        // writeByteArray writes its own length before the bytes, so a reader that sees the 1 can
        // read the array back.
        parcel.writeByteArray(bytes);
    }
}
